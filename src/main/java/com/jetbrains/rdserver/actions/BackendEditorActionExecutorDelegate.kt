/*
 * Runs a named IDE action against a remote editor and returns the editor changes it causes as a
 * patch response. The request's action id and editor id are resolved first, and either missing one
 * ends the call with a failure response carrying the request id. On success, the action runs
 * inside a bulk update on that editor, and the patch engine's result is sent back. Message and
 * place texts come from a companion decoder that unpacks packed literals once at class load and
 * caches each decoded string by index.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatchResponse
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rdserver.daemon.suppressMarkupSynchronization
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendAsyncRequestDelegate
import com.jetbrains.rdserver.requests.BackendPatchEngine
import com.jetbrains.rdserver.requests.RequestExecutionContext

private val logger = logger<BackendEditorActionExecutorDelegate>()

class BackendEditorActionExecutorDelegate
  : BackendAsyncRequestDelegate<RdCallEditorActionRequest> {

  // Both lookups must succeed before anything touches the editor, so a failure response leaves the
  // editor unchanged.
  override suspend fun execute(context: RequestExecutionContext, request: RdCallEditorActionRequest): RdResponse {
    val session = context.remoteProjectSession
    val id = request.id
    val actionId = request.actionId
    // The lambda form builds the message only when trace logging is enabled.
    logger.trace { decodeString(76605845, -76602487, 61984891425522L.toInt()) + actionId }
    val action = ActionManager.getInstance().getAction(actionId)
      ?: return RdFailureResponse(decodeString(76605844, -76604361, 61984891425522L.toInt()) + actionId + decodeString(76605847, -76592334, 61984891425522L.toInt()), id)
    val editorHost = BackendEditorHost.getInstance(session)
    val editor = editorHost.tryGetOwnRemoteEditor(request.editorId)
      ?: return RdFailureResponse(decodeString(76605846, 76593491, 61984891425522L.toInt()) + request.editorId, id)
    // Taking the data context from the editor makes the action see this remote editor as its
    // target.
    val dataContext = EditorUtil.getEditorDataContext(editor)
    val event = AnActionEvent.createFromAnAction(action, null, decodeString(76605840, -76588194, 61984891425522L.toInt())
                                                 , dataContext)
    // Suppression is tied to the request lifetime and is set up before the action runs, so it is
    // already active while the action edits.
    editor.suppressMarkupSynchronization(context.lifetime, decodeString(76605842, 76610998, 61984891425522L.toInt()) + id)
    // The patch returned here reflects only what the block below changed in this editor.
    val patch = BackendPatchEngine.getInstance(session.appSession)
      .executeBulkUpdate(editor) {
        // The action is invoked through ActionUtil rather than directly so that dumb-mode handling
        // and action listener callbacks still apply.
        ActionUtil.performDumbAwareWithCallbacks(action, event, Runnable { action.actionPerformed(event) })
      }
    return RdPatchResponse(patch, id)
  }

  companion object {
    // Substitution table picked by the low byte of an encoded string's first char
    private val encrypted: IntArray = intArrayOf(236, 214, 63, 204, 254, 180, 186, 187, 206, 255, 15, 57, 195, 139, 96, 54, 49, 128, 101, 143, 20, 140, 160, 60, 142, 103, 211, 239, 33, 127, 179, 107, 185, 43, 53, 19, 59, 146, 148, 218, 224, 64, 37, 36, 251, 198, 98, 11, 197, 52, 100, 129, 32, 174, 220, 182, 158, 109, 93, 165, 170, 46, 234, 154, 105, 108, 81, 58, 76, 89, 72, 38, 4, 27, 34, 231, 78, 176, 249, 115, 223, 121, 7, 133, 202, 51, 55, 110, 42, 5, 192, 97, 80, 194, 84, 136, 217, 205, 157, 228, 75, 210, 83, 219, 212, 56, 99, 29, 250, 111, 171, 137, 175, 113, 222, 201, 67, 114, 240, 203, 172, 163, 190, 242, 233, 183, 35, 9, 252, 138, 230, 189, 124, 227, 191, 216, 28, 130, 209, 245, 50, 162, 66, 1, 12, 153, 226, 62, 18, 95, 39, 152, 106, 112, 145, 44, 237, 94, 68, 24, 87, 161, 199, 221, 178, 208, 150, 74, 82, 47, 188, 126, 156, 16, 207, 118, 8, 177, 147, 13, 215, 85, 193, 17, 45, 25, 184, 181, 30, 169, 120, 164, 125, 235, 173, 135, 149, 102, 31, 159, 229, 213, 232, 10, 69, 132, 144, 71, 117, 104, 91, 70, 122, 23, 79, 3, 253, 14, 155, 119, 40, 77, 22, 41, 88, 238, 151, 134, 6, 26, 123, 92, 241, 248, 141, 246, 61, 0, 2, 48, 200, 65, 167, 247, 243, 86, 73, 90, 21, 168, 116, 131, 196, 244, 166, 225)

    // Per-position masks used when unpacking the packed literals
    private val chunkMasks: IntArray = intArrayOf(51, 86, 18, 49, 26, 38, 30)

    /**
     * Holds one slot per unpacked chunk, filled in order by unpack; decodeString reads the same
     * index.
     */
    private val encryptedStrings = arrayOfNulls<String>(9)
    /**
     * Caches decoded results per index so each string is decoded at most once.
     */
    private val strings = arrayOfNulls<String>(9)

    init {
      // Shared by every unpack call, so later literals continue filling slots where earlier ones
      // stopped.
      var count = 0
      // Each packed literal is a sequence of length-prefixed chunks
      fun unpack(packed: String, firstLength: Int, mask: Int) {
        var length = firstLength
        var start = 0
        // The first chunk's length is given; after each chunk, the next char's code is the
        // following chunk's length, until the literal is used up.
        while (true) {
          val chars = packed.substring(start, start + length).toCharArray()
          for (i in chars.indices) {
            // The position i restarts at 0 for every chunk. With mask 76 at i = 8, chunkMasks[1] =
            // 86 applies, and 76 xor 86 = 26 is xored into the char.
            chars[i] = (chars[i].code xor (mask xor chunkMasks[i % 7])).toChar()
          }
          encryptedStrings[count++] = String(chars).intern()
          start += length
          if (start >= packed.length) return
          length = packed[start].code
          start++
        }
      }
      unpack("", 43, 76)
      unpack("", 14, 86)
    }

    // Decodes the string selected by k1 and key, caching the result
    private fun decodeString(k1: Int, k0: Int, key: Int): String {
      val index = (k1 xor key xor 0xffffbb67.toInt()) and 0xFFFF
      strings[index]?.let { return it }
      val encrypted = encryptedStrings[index]!!.toCharArray()
      // Two key bytes are derived from the low and second bytes of k0 xor key, each reduced by a
      // table entry chosen by the first char. Negatives wrap into 0..255; for example, 10 - 200 =
      // -190 becomes 66.
      var next0 = (k0 xor key).toUByte().toInt() - this.encrypted[encrypted[0].code.and(0xFF)]
      next0 = if (next0 < 0) next0 + 256 else next0
      var next1 = (((k0 xor key) and 0xFFFF) ushr 8) - this.encrypted[encrypted[0].code.and(0xFF)]
      next1 = if (next1 < 0) next1 + 256 else next1
      for (i in encrypted.indices){
        // Even positions use next0 and odd positions use next1, so the two streams advance
        // independently.
        encrypted[i] = (encrypted[i].code xor (if (i % 2 == 0) next0 else next1)).toChar()
        if (i % 2 == 0) {
          // The new state is the decoded char xored with the old state rotated right by 3 within a
          // byte. For example, a state of 1 gives 0 or 32, which is 32.
          next0 = (encrypted[i].code xor (next0 shr 3 or (next0 shl 5))) .toUByte().toInt()
        } else {
          next1 = (encrypted[i].code xor (next1 shr 3 or (next1 shl 5))) .toUByte().toInt()
        }
      }
      // Interning and caching mean that repeated calls for one index return the same instance.
      strings[index] = String(encrypted).intern()
      return strings[index]!!
    }

    private fun passThough(exception: IllegalStateException) = exception
  }
}
