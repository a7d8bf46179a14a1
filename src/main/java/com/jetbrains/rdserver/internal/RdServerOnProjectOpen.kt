/*
 * A project-open activity that runs its setup only once per process. It installs rd logging, the
 * coroutine host and an EDT invocation manager, then reads two system properties. With a port it
 * starts a connection listener bound to the project lifetime; with a file path it obtains a
 * session URI from ConnectionService and writes it to that file. Property names and log texts come
 * from a companion string table: unpackStrings fills encryptedStrings when the class initializes,
 * and decrypt turns one slot into plain text on first use and caches it.
 */
package com.jetbrains.rdserver.internal

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.ui.EdtInvocationManager
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.R.ConnectionService
import com.jetbrains.rdserver.certificate.ConnectionListener
import com.jetbrains.rdserver.certificate.ConfirmationHost
import com.jetbrains.rdserver.ui.RdServerEdtInvocationManager

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.text.toIntOrNull

// On the first opened project either starts listening on a port or writes a session join link to a file,
// depending on which system property is set
class RdServerOnProjectOpen : ProjectActivity {

  companion object {
    // Start offset per first character of an encrypted string
    private val offsetTable = intArrayOf(
      149, 97, 150, 147, 17, 114, 16, 99, 221, 112,
      105, 132, 25, 210, 248, 131, 137, 35, 66, 216,
      32, 81, 191, 117, 120, 29, 232, 239, 86, 113,
      59, 73, 84, 36, 220, 230, 82, 83, 5, 143,
      247, 243, 119, 205, 62, 104, 152, 72, 252, 135,
      116, 253, 204, 198, 68, 118, 31, 3, 138, 182,
      139, 26, 219, 14, 212, 9, 1, 246, 80, 155,
      30, 203, 231, 56, 92, 171, 229, 166, 202, 163,
      207, 133, 98, 190, 122, 129, 7, 159, 170, 95,
      224, 50, 4, 228, 162, 46, 67, 107, 22, 211,
      69, 47, 55, 75, 19, 161, 34, 10, 52, 87,
      123, 140, 108, 101, 179, 192, 109, 160, 90, 53,
      222, 145, 169, 154, 194, 94, 249, 13, 2, 124,
      71, 27, 110, 180, 244, 96, 245, 23, 144, 153,
      88, 218, 8, 44, 158, 225, 37, 106, 125, 136,
      41, 172, 130, 234, 20, 206, 42, 189, 146, 168,
      186, 74, 48, 102, 128, 70, 12, 58, 24, 184,
      164, 156, 193, 214, 49, 126, 195, 178, 134, 89,
      199, 51, 39, 18, 238, 183, 64, 208, 236, 217,
      28, 174, 111, 157, 43, 201, 0, 115, 233, 226,
      148, 76, 142, 251, 185, 188, 209, 11, 21, 141,
      200, 45, 65, 241, 196, 255, 6, 63, 177, 61,
      54, 235, 165, 213, 175, 57, 91, 237, 127, 187,
      77, 223, 33, 121, 254, 85, 38, 240, 227, 78,
      176, 93, 173, 40, 79, 181, 103, 15, 242, 151,
      197, 215, 250, 167, 60, 100
    )

    /**
     * These two arrays must stay declared above the properties at 72 and 76, because companion
     * initializers run in source order and those properties already call decrypt.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings: Array<String?> = arrayOfNulls(24)

    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    /**
     * Lives in the companion, so all projects and instances share one flag; getAndSet lets exactly
     * one execute call proceed even when projects open concurrently.
     */
    private val initiatedListening = AtomicBoolean(false)

    @Suppress("MemberVisibilityCanBePrivate")
    @JvmField
    val listenOnProjectOpenPortProperty = decrypt(1334295063, -1334281149, 30291070039365L.toInt())

    private val createSessionJoinLinkFileOnProjectOpenProperty = decrypt(1334295062, -1334293394, 30291070039365L.toInt())

    // Splits the packed blobs into length-prefixed chunks and removes their first XOR layer
    private fun unpackStrings(): Array<String?> {
      // Capacity 24 matches decryptedStrings; each chunk fills the next slot in order across both
      // blobs.
      val strings = arrayOfNulls<String>(24)
      var count = 0
      val blobs = arrayOf("", "")
      val keys = intArrayOf(28, 101)
      for (part in blobs.indices) {
        val blob = blobs[part]
        // The first chunk length is the code of '+', 43. Each later length is read from the
        // character just after the previous chunk, and position is then stepped past it: chunk
        // [0,43), length at 43, next chunk starts at 44.
        var chunkLength = '+'.code
        var position = -1
        while (true) {
          position++
          val chars = blob.substring(position, position + chunkLength).toCharArray()
          var index = 0
          do {
            // The mask repeats every 7 characters and is combined with the per-blob key. For
            // example, index 8 in blob 0 uses 94, and 28 xor 94 gives 66.
            val mask = when (index % 7) {
              0 -> 54
              1 -> 94
              2 -> 50
              3 -> 104
              4 -> 121
              5 -> 66
              else -> 97
            }
            chars[index] = (chars[index].code xor (keys[part] xor mask)).toChar()
            index++
          } while (index < chars.size)
          strings[count++] = String(chars).intern()
          position += chunkLength
          if (position >= blob.length) {
            break
          }
          chunkLength = blob[position].code
        }
      }
      return strings
    }

    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // Keeps only the low 16 bits of the mixed value, and that result is used directly as the
      // array slot.
      val slot = (id xor key xor 0xffff8f44.toInt()) and 0xffff
      // Decoding happens once per slot; later calls return the cached interned string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first encrypted character's low byte selects the start offset from offsetTable.
        val offset = offsetTable[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenMask = (mixed and 0xff) - offset
        // Wraps the subtraction into 0..255. A low byte of 10 with offset 200 gives -190, which
        // becomes 66.
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - offset
        if (oddMask < 0) {
          oddMask += 256
        }
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenMask).toChar()
            // The mask is rotated right by 3 within 8 bits and then mixed with the just-decoded
            // character. Each character therefore depends on the earlier ones of the same parity,
            // so decoding must run from index 0 upward.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[index].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  override suspend fun execute(project: Project) {
    // Keeps the low 32 bits of the literal; every decrypt call in execute passes this same key.
    val stringKey = 135187558252166L.toInt()
    // The flag is set before the try, so a failed run is never retried for later projects.
    if (initiatedListening.getAndSet(true)) {
      // Listening should be initiated only once
      return
    }
    try {
      // Registers IdeaRdLoggerFactor as the current ILoggerFactory in Statics, so rd logging goes
      // through it.
      Statics.of(ILoggerFactory::class).push(IdeaRdLoggerFactor)
      RdCoroutineHost.initAsync()
      EdtInvocationManager.setEdtInvocationManager(RdServerEdtInvocationManager())
      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // A value that is not an integer becomes null and is treated like an unset property.
      val port = System.getProperty(decrypt(832352706, 832369251, stringKey))?.toIntOrNull()
      // A relative path is resolved against the process working directory.
      val sessionJoinLinkFilePath = System.getProperty(decrypt(832352707, 832341479, stringKey))?.let { Path.of(it).toAbsolutePath() }
      // The two properties must not be set together
      if (port != null && sessionJoinLinkFilePath != null) {
        // error throws IllegalStateException, which the catch at 206 logs; neither the listener
        // nor the file is set up.
        error(decrypt(832352704, -832361508, stringKey))
      }
      if (port != null) {
        logger.info(decrypt(832352705, -832348635, stringKey) + port)

        // Stopping is tied to project.lifetime. The listener is asked to accept connections
        // automatically and to accept any session.
        ConnectionListener.getInstance().listen(
          lifetime = project.lifetime,
          connectionManager = project.service<ConfirmationHost>(),
          port = port,
          autoAcceptConnection = true,
          acceptAnySession = true
        )
      }
      // Reached with only a port set, or with neither property; nothing more to do.
      if (sessionJoinLinkFilePath == null) {
        return
      }
      logger.info(decrypt(832352710, -832349011, stringKey) + sessionJoinLinkFilePath)
      if (sessionJoinLinkFilePath.exists()) {
        logger.info(sessionJoinLinkFilePath.toString() + decrypt(832352711, -832363731, stringKey))

        // Move the existing file aside to a temporary file, then delete it
        val tmpFile = Files.createTempFile(sessionJoinLinkFilePath.parent, "", decrypt(832352708, -832365402, stringKey)).toAbsolutePath()
        Files.move(sessionJoinLinkFilePath, tmpFile)
        logger.info(decrypt(832352715, -832356193, stringKey) + sessionJoinLinkFilePath + decrypt(832352712, 832363301, stringKey) + tmpFile)
        Files.delete(tmpFile)
        logger.info(decrypt(832352713, 832340730, stringKey) + tmpFile)
      }

      val lobbyServiceUrl = CodeWithMeSystemSettings.getLobbyUrl()
      // The default lobby URL is replaced only when the setting is editable; the new URI is stored
      // through the properties component.
      if (lobbyServiceUrl.isEditable) {
        if (lobbyServiceUrl.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
          logger.error(decrypt(832352718, 832367821, stringKey))
          CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(URI(decrypt(832352719, -832360391, stringKey)))
        }
      }
      val lobbyServerUrl = lobbyServiceUrl.serverURL
      logger.info(decrypt(832352716, -832351910, stringKey) + lobbyServerUrl)
      // Blocks for up to one minute; a timeout or failed future throws, and the catch below logs
      // it.
      val serverUrl = ConnectionService.getInstance(project).getOrStartSessionUri().toCompletableFuture().get(1, TimeUnit.MINUTES)

      logger.info(decrypt(832352717, -832342816, stringKey) + serverUrl + decrypt(832352722, -832361977, stringKey) + sessionJoinLinkFilePath)
      // Creates the file or overwrites it with the URI text, using Kotlin's default UTF-8
      // encoding.
      sessionJoinLinkFilePath.writeText(serverUrl.toString())
      logger.info(decrypt(832352720, -832340820, stringKey) + serverUrl + decrypt(832352721, 832362138, stringKey) + sessionJoinLinkFilePath)
    }
    catch (e: Throwable) {
      // Catches Throwable, so errors too are logged here instead of reaching the startup
      // machinery.
      Logger.getInstance(javaClass).error(decrypt(832352726, -832341474, stringKey) + e.message, e)
    }
  }
}
