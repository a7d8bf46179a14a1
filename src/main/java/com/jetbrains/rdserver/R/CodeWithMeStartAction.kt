/*
 * Adds an IDE action that starts a Code With Me session for the current project. update() hides
 * the action once this project has a session URI and disables it while any open project has one.
 * actionPerformed() hands off to checkAndStart(), which checks the system setting, then EULA
 * acceptance, then a permissions dialog, and only then asks ConnectionService for a session. Every
 * log message, bundle key and fallback text comes from decrypt(), which reads a table unpacked
 * once when the companion initializes and caches each decoded entry by slot.
 */
package com.jetbrains.rdserver.R

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.internal.CwmEULA
import com.jetbrains.rdserver.permissions.ui.PermissionsDialog

class CodeWithMeStartAction : AnAction(), DumbAware {
  /**
   * update() runs on a background thread, so the ConnectionService lookups over all open projects
   * happen off the EDT.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Only the low 32 bits survive toInt(); decrypt() needs this same salt to map each index to
    // its slot.
    val salt = 87057443720135L.toInt()
    val project: Project? = e.project
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    // The text is replaced only when the event comes from one particular place; everywhere else
    // the default presentation text stays.
    if (e.place == decrypt(-1543349250 - 14372, -1543349250 - 21425, salt)) {
      e.presentation.text = CodeWithMePluginBundle.message(decrypt(-1543349250 - 14371, 1543349250 + 12025, salt))

    }
    val currentProjectUriIsNull = ConnectionService.getInstance(project).getSessionUri() == null
    val isAnyProjectDistributed = ProjectManager.getInstance().openProjects.any {
      ConnectionService.getInstance(it).getSessionUri() != null
    }

    // A project with its own session hides the action, while a project without one still shows it
    // disabled if another open project is already being shared.
    e.presentation.isVisible = currentProjectUriIsNull
    e.presentation.isEnabled = !isAnyProjectDistributed
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project: Project? = e.project
    if (project == null) return
    checkAndStart(project)
  }

  @RequiresEdt
  private fun checkAndStart(project: Project) {
    val salt = 33188289729229L.toInt()
    // A false value stops the flow before the EULA or permissions are asked for; osOriginLocation
    // names where the setting came from, with decoded fallback text when it is null.
    val codeWithMeStatus = CodeWithMeSystemSettings.isCodeWithMeEnabled()
    if (!codeWithMeStatus.value) {
      LOGGER.info(decrypt(1077395400 + 47884, -1077395400 - 42084, salt) + codeWithMeStatus.osOriginLocation)
      Messages.showErrorDialog(
        project,
        CodeWithMePluginBundle.message(
          decrypt(1077395400 + 47885, -1077395400 - 25856, salt),
          codeWithMeStatus.osOriginLocation ?: decrypt(1077395400 + 47886, 1077395400 + 18095, salt)
        ),
        CodeWithMePlatformBundle.message(decrypt(1077395400 + 47887, -1077395400 - 24317, salt))
      )
      return
    }

    // The EULA dialog appears only when the EULA is not yet accepted; declining it logs a warning
    // and starts nothing.
    if (!CwmEULA.isAccepted())
    {
      if (!CwmEULA.showEulaAcceptanceDialog())
      {
        Logger.getInstance(CodeWithMeStartAction::class.java).warn(decrypt(1077395400 + 47889, -1077395400 - 28436, salt))
        return
      }
    }

    // allow user to choose the permissions
    if (!PermissionsDialog(project, null, true).showAndGet()) {
      // Cancelling the permissions dialog returns before any session is requested.
      return
    }

    // The returned stage completes asynchronously; checkAndStart returns right away and the
    // callback only logs a failure, ignoring the value.
    val stage = ConnectionService.getInstance(project).getOrStartSessionUri()
    val onSessionStarted: (Any?, Throwable?) -> Unit = { _, error ->
      if (error != null) {
        LOGGER.warn(error)
      }
    }
    stage.handleAsync(onSessionStarted)
  }

  companion object {
    // per-position masks used when unpacking the string table
    private val UNPACK_MASKS = intArrayOf(83, 37, 50, 25, 67, 112, 120)

    // key shift chosen by the first character of a packed string
    private val SHIFTS = intArrayOf(
      16, 60, 248, 83, 14, 94, 249, 143, 19, 39,
      223, 199, 12, 165, 184, 230, 181, 169, 137, 64,
      114, 240, 34, 187, 78, 37, 244, 113, 102, 205,
      186, 103, 253, 95, 99, 97, 167, 125, 160, 126,
      176, 36, 196, 76, 219, 252, 35, 27, 67, 122,
      153, 75, 195, 166, 164, 208, 159, 217, 130, 250,
      4, 211, 88, 151, 40, 77, 70, 21, 155, 139,
      150, 50, 243, 61, 225, 57, 132, 46, 197, 98,
      79, 228, 255, 190, 111, 108, 226, 116, 236, 218,
      121, 18, 23, 251, 38, 87, 110, 49, 149, 54,
      238, 200, 96, 191, 52, 221, 41, 115, 43, 182,
      72, 144, 168, 68, 84, 53, 170, 173, 104, 112,
      90, 227, 220, 74, 128, 120, 105, 212, 80, 107,
      5, 142, 242, 124, 161, 106, 215, 92, 163, 136,
      231, 86, 81, 175, 241, 193, 10, 246, 118, 171,
      26, 109, 202, 146, 172, 235, 63, 229, 224, 204,
      154, 185, 247, 44, 1, 233, 42, 179, 17, 2,
      11, 129, 20, 162, 239, 134, 133, 22, 48, 6,
      123, 15, 89, 183, 234, 58, 245, 180, 119, 71,
      32, 45, 100, 189, 29, 55, 141, 30, 201, 85,
      147, 82, 0, 101, 56, 209, 254, 158, 3, 140,
      93, 138, 174, 192, 214, 178, 28, 127, 152, 25,
      198, 7, 145, 73, 213, 13, 232, 24, 66, 210,
      216, 51, 33, 131, 31, 91, 65, 188, 237, 157,
      59, 203, 222, 148, 206, 156, 47, 9, 69, 177,
      62, 194, 207, 117, 135, 8
    )

    /**
     * This must stay below UNPACK_MASKS, because companion properties initialize in declaration
     * order and unpackStrings() reads the masks.
     */
    private val PACKED_STRINGS: Array<String?> = unpackStrings()
    /**
     * Holds one decoded entry per slot of PACKED_STRINGS, and null means that slot has not been
     * decoded yet.
     */
    private val DECODED_STRINGS = arrayOfNulls<String>(12)

    private val LOGGER = Logger.getInstance(CodeWithMeStartAction::class.java)

    // each packed block starts with a 5-char chunk; every later chunk is preceded by its length
    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(12)
      var count = 0
      // Both blocks fill one table, so count carries on from the first block into the second.
      for ((data, key) in listOf("" to 61, "" to 37)) {
        var pos = 0
        var chunkLength = 5
        while (true) {
          val chunk = data.substring(pos, pos + chunkLength).toCharArray()
          for (j in chunk.indices) {
            // The mask index restarts at every chunk; with key 61 and j = 8, mask 37 applies, so
            // the char is xored with 61 xor 37 = 24.
            chunk[j] = (chunk[j].code xor (key xor UNPACK_MASKS[j % 7])).toChar()
          }
          table[count++] = String(chunk).intern()
          pos += chunkLength
          if (pos >= data.length) break
          // The char after a chunk gives the next chunk's length by its code, and pos++ then skips
          // it.
          chunkLength = data[pos].code
          pos++
        }
      }
      return table
    }

    // decodes a packed string once and caches the result
    private fun decrypt(index: Int, seed: Int, salt: Int): String {
      // Callers must pass an index that, combined with their salt, lands on a slot from 0 to 11.
      val slot = (index xor salt xor 0x281d) and 0xffff
      DECODED_STRINGS[slot]?.let { return it }
      val chars = PACKED_STRINGS[slot]!!.toCharArray()
      // The shift is picked by the low byte of the first packed char.
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Negative keys wrap into 0..255; a low byte of 10 with shift 16 gives -6, stored as 250.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key starts from the second byte of mixed.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and xored with the char just decoded, so
          // each char depends on all earlier chars of its parity and decoding must go in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        }
        else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      DECODED_STRINGS[slot] = decoded
      return decoded
    }
  }
}
