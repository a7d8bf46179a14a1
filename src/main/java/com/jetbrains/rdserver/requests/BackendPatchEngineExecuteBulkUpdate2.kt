/*
 * Runs a suspending block as one bulk update for a single editor while a backend patch is being
 * built. invoke() resolves the editor's synchronizer, project, remote project session and backend
 * document synchronizer, then pushes a selection hint carrying both the editor and backend
 * versions into the engine's current patch builder. Only after that does it run the block, and
 * then it waits for the project's asynchronous modifications. Error and trace messages come from a
 * private string table that the companion decodes on demand and caches per index.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.getSynchronizer

/**
 * Every invoke() call pushes a fresh version hint into the builder that is current at that moment,
 * so calls are not tied to a single patch.
 */
internal class BackendPatchEngineExecuteBulkUpdate2(
  private val editor: Editor,
  private val engine: BackendPatchEngine,
  private val block: suspend () -> Unit)  {
  private companion object {
    // Encoded string table: two blobs of length-prefixed chunks, each char masked with the blob key and a 7-step pattern
    private val strings: Array<String?> = run {
      val table = arrayOfNulls<String>(7)
      val mask = intArrayOf(92, 89, 121, 85, 82, 92, 91)
      var count = 0
      // Each blob gives its first chunk length and its own key, and fills consecutive slots of the
      // seven-entry table.
      for ((blob, firstLength, blobKey) in listOf(Triple("", 18, 60), Triple("", 32, 86))) {
        var length = firstLength
        var pos = -1
        while (true) {
          // The increment skips the character that held the length of the current chunk.
          pos++
          val chars = blob.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            // The key restarts at mask[0] for each chunk and cycles every seven characters.
            chars[j] = (chars[j].code xor (blobKey xor mask[j % 7])).toChar()
          }
          table[count++] = String(chars).intern()
          pos += length
          if (pos >= blob.length) break
          // The character right after a chunk gives the length of the next chunk.
          length = blob[pos].code
        }
      }
      table
    }
    
    private val decodeCache: Array<String?> = 
      arrayOfNulls(7)
    
    /**
     * Indexed by the low byte of a string's first character to get the shift taken from both
     * stream keys.
     */
    private val transformTable = intArrayOf(
      252, 86, 82, 20, 97, 67, 228, 176, 183, 152, 51, 148, 128, 50, 193, 131,
      36, 134, 91, 48, 166, 30, 165, 142, 198, 160, 90, 205, 150, 66, 70, 17,
      13, 147, 99, 100, 146, 71, 18, 210, 65, 35, 42, 244, 170, 31, 39, 151,
      3, 185, 41, 101, 189, 138, 233, 84, 11, 194, 192, 250, 184, 83, 73, 227,
      215, 229, 21, 202, 16, 58, 124, 85, 168, 172, 173, 186, 111, 169, 182, 130,
      162, 15, 143, 255, 5, 213, 63, 155, 114, 237, 6, 122, 69, 26, 53, 157,
      117, 174, 60, 167, 81, 218, 112, 88, 238, 188, 217, 137, 102, 156, 93, 139,
      247, 119, 27, 109, 240, 140, 74, 253, 14, 38, 212, 153, 231, 181, 220, 96,
      234, 242, 254, 197, 126, 161, 178, 141, 118, 94, 49, 245, 24, 55, 224, 125,
      89, 175, 135, 177, 7, 62, 37, 154, 29, 204, 80, 159, 77, 203, 179, 180,
      106, 136, 34, 103, 4, 209, 75, 171, 0, 33, 132, 43, 149, 22, 230, 246,
      121, 195, 115, 144, 47, 191, 216, 127, 12, 45, 123, 145, 116, 104, 222, 239,
      208, 57, 52, 243, 223, 79, 107, 105, 251, 201, 221, 59, 133, 10, 78, 235,
      241, 226, 2, 120, 248, 110, 164, 214, 113, 206, 211, 19, 236, 225, 249, 28,
      44, 232, 68, 46, 87, 8, 199, 61, 200, 72, 108, 163, 56, 9, 64, 76,
      40, 23, 187, 54, 1, 25, 98, 129, 95, 32, 196, 219, 190, 92, 158, 207)
    
    // Decodes the string selected by id and key, caching the result
    operator fun invoke(id: Int, salt: Int, key: Int): String {
      // The result must fall in 0..6, or strings and decodeCache throw on access.
      val index = (id xor key xor 0x4f70) and 0xFFFF
      
      if (decodeCache[index] == null) {
        val chars = strings[index]!!.toCharArray()
        
        val tableIndex = 0xff and chars[0].code
        val shift = transformTable[tableIndex]
        
        // The low byte of salt xor key, minus shift, wrapped into 0..255; for example 10 - 20
        // gives 246.
        var even = ((salt xor key) and 0xFF) - shift
        if (even < 0) even += 256
        
        // The odd stream works the same way, using the second byte of salt xor key.
        var odd = (((salt xor key) and 0xFFFF) ushr 8) - shift
        if (odd < 0) odd += 256
        for (pos in 0 until chars.size) {
          val c = chars[pos]
          if (pos % 2 == 0) {
            chars[pos] = (c.toInt() xor even).toChar()
            // Rotates right by 3 within eight bits, then mixes in the decoded character, so each
            // key depends on earlier output of the same parity.
            even = (even ushr 3 or (even shl 5)) and 0xFF
            even = (even xor chars[pos].toInt()) and 0xFF
          }
          else {
            chars[pos] = (c.toInt() xor odd).toChar()
            odd = (odd ushr 3 or (odd shl 5)) and 0xFF
            odd = (odd xor chars[pos].toInt()) and 0xFF
          }
        }
        val result = String(chars).intern()
        decodeCache[index] = result
      }
      
      return decodeCache[index]!!
    }
    
  }
  suspend operator fun invoke() {
    val stringKey = 62107705290712L
    val synchronizer = editor.getSynchronizer() ?: throw IllegalStateException(invoke(-1816761270 - 2978, 1816761270 - 2939, stringKey.toInt()))
    val controlId = synchronizer.textControlId
    val project = editor.project ?: throw IllegalStateException(invoke(-1816761270 - 2977, -1816761270 - 7564, stringKey.toInt()) + editor)
    // The cast throws if the session is not a RemoteProjectSession.
    val session = ClientSessionsManager.getProjectSession(project, engine.session.clientId) as RemoteProjectSession
    val documentHost = BackendDocumentHost.getInstance(session)
    val backendSynchronizer = documentHost.tryGetSynchronizer(controlId.documentId) ?: error(invoke(-1816761270 - 2975, 1816761270 + 15961, stringKey.toInt()))
    // Requires the engine to have an active patch builder.
    val patchBuilder = engine.currentPatchBuilder!!
    // This must run before block so the patch opens with the pre-edit selection and both versions.
    patchBuilder.pushInitialSelectionHintAndEditorVersion(controlId, editor, synchronizer.version, backendSynchronizer.version) 
    
    block()
    if (BackendPatchEngine.logger.isEnabled(LogLevel.Trace)) BackendPatchEngine.logger.log(LogLevel.Trace, invoke(-1816761270 - 2974, -1816761270 - 15010, stringKey.toInt()), null)
    // The call returns only after the project's pending asynchronous modifications finish, and the
    // trace lines bracket this wait.
    BackendIdeGatewayHelper.getInstance().awaitAsyncModifications(project)
    if (BackendPatchEngine.logger.isEnabled(LogLevel.Trace)) BackendPatchEngine.logger.log(LogLevel.Trace, invoke(-1816761270 - 2973, -1816761270 - 2869, stringKey.toInt()), null)
  }
}
