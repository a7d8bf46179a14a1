/*
 * Handles a guest's apply-patch request on the backend. execute looks up the session's document
 * host, editor host and clipboard manager, then hands them to applyClientPatch. applyClientPatch
 * checks the patch's expected document, editor and clipboard versions, answers with a retry
 * response on any mismatch, and otherwise dispatches each change by type. Afterwards it checks the
 * updated versions and reports success. Both checks share checkVersions. The caret-shift flag is
 * set on the listed editors only while changes are applied. Log text comes from decodeString,
 * which decodes the strings unpacked in the companion object and caches them.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdClipboardChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.protocol.disableCaretShiftOnWhitespace
import com.jetbrains.rd.protocol.expectedClipboardVersion
import com.jetbrains.rd.protocol.expectedDocIds
import com.jetbrains.rd.protocol.expectedDocVersions
import com.jetbrains.rd.protocol.expectedEditorIds
import com.jetbrains.rd.protocol.expectedEditorVersions
import com.jetbrains.rd.protocol.updatedClipboardVersion
import com.jetbrains.rd.protocol.updatedDocIds
import com.jetbrains.rd.protocol.updatedDocVersions
import com.jetbrains.rd.protocol.updatedEditorIds
import com.jetbrains.rd.protocol.updatedEditorVersions
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdserver.clipboard.GuestCopyPasteManager
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendAsyncRequestDelegate
import com.jetbrains.rdserver.requests.RequestExecutionContext

private val logger = Logger.getInstance(BackendPatchExecutorDelegate::class.java)

/**
 * Holds no per-request state; everything a request needs is passed down as parameters, and only
 * the companion's string tables are shared.
 */
internal class BackendPatchExecutorDelegate : BackendAsyncRequestDelegate<RdApplyPatchRequest> {
  // Resolves the per-session hosts once and passes them on, so every later step for this request
  // works against the same host instances.
  override suspend fun execute(context: RequestExecutionContext, request: RdApplyPatchRequest): RdResponse {
    // Only the low 32 bits of this value reach decodeString, because it is narrowed with toInt.
    val stringKey = 24500067402423L
    val session = context.remoteProjectSession

    val patch = request.patch

    if (logger.isTraceEnabled) {
      logger.trace(decodeString(1574019630 - (-7830).toChar().code, -1574019630 - -(-13607).toChar().code, stringKey.toInt()) + patch.printToString()) // avoiding string concatenation if trace is disabled
    }

    val documentHost = BackendDocumentHost.getInstance(session)
    val editorHost = BackendEditorHost.getInstance(session)
    // The clipboard manager comes from the application session, not the project session, so its
    // clipboard version is the one compared against the patch.
    val copyPasteManager = GuestCopyPasteManager.getInstance(session.appSession)

    return applyClientPatch(patch, request.id, documentHost, editorHost, copyPasteManager)
  }

  // Steps run in a fixed order: reject features, check expected versions, set the caret flag,
  // apply changes, clear the flag, then check updated versions. A failed expected-version check
  // returns before any change is touched.
  private fun applyClientPatch(patch: RdPatch,
                               requestId: Int,
                               documentHost: BackendDocumentHost,
                               editorHost: BackendEditorHost,
                               copyPasteManager: GuestCopyPasteManager): RdResponse {
    val stringKey = 105829407830548L
    // A patch with non-null features makes require throw IllegalArgumentException, which leaves
    // execute as an exception rather than as a response.
    require(patch.features == null) {
      decodeString(1413721020 - (-17578).toChar().code, 1413721020 - (-15244).toChar().code, stringKey.toInt())
    }

    val versionsOk = checkExpectedVersions(patch, documentHost, editorHost, copyPasteManager)
    if (!versionsOk) {
      // The retry response carries the original request id, so the caller can match it to its
      // request; nothing has been modified at this point.
      return RdRetryResponse(decodeString(1413721020 - (-17577).toChar().code, -1413721020 - -(-8802).toChar().code, stringKey.toInt()), requestId)
    }

    try {
      // The property is a nullable Boolean, so null counts as false. Only editors listed among the
      // expected editor ids get the flag, and ids that tryGetOwnRemoteEditor cannot resolve are
      // skipped.
      if (patch.disableCaretShiftOnWhitespace() == true) {
        patch.expectedEditorIds().forEach { editorId ->
          editorHost.tryGetOwnRemoteEditor(editorId)?.putUserData(EditorImpl.DISABLE_CARET_SHIFT_ON_WHITESPACE_INSERTION, true)
        }
      }
      // Changes are applied in patch order. A change of an unknown type is logged as an error and
      // skipped, and the changes after it are still applied.
      patch.changes.forEach { change ->
        when (change) {
          is RdDocumentChangeBase -> documentHost.applyChange(change)
          is RdSelectionChangeBase -> editorHost.applyChange(change)
          is RdClipboardChange -> copyPasteManager.applyChange(change)
          else -> logger.error(decodeString(1413721020 - (-17576).toChar().code, 1413721020 - (-12006).toChar().code, stringKey.toInt()) + change::class.simpleName)
        }
      }
    }

    finally {
      // Runs from finally, so the flag is cleared even when a change throws and does not carry
      // over into later edits on the same editors. It walks the same editor list that set the
      // flag.
      if (patch.disableCaretShiftOnWhitespace() == true) {
        patch.expectedEditorIds().forEach { editorId ->
          editorHost.tryGetOwnRemoteEditor(editorId)?.putUserData(EditorImpl.DISABLE_CARET_SHIFT_ON_WHITESPACE_INSERTION, null)
        }
      }
    }
    // A mismatch here is only logged. The changes are already applied and are not rolled back, so
    // the request still reports success.
    val updatedVersionsOk = checkUpdatedVersions(patch, documentHost, editorHost, copyPasteManager)
    if (!updatedVersionsOk) {
      logger.error(decodeString(1413721020 - (-17575).toChar().code, -1413589950 + -(-1705).toChar().code, stringKey.toInt()))
    }

    return RdSuccessResponse(requestId)
  }

  // Checks the versions the patch expects before it is applied; a false result means the backend
  // state has moved on since the patch was built.
  private fun checkExpectedVersions(
    patch: RdPatch,
    documentHost: BackendDocumentHost,
    editorHost: BackendEditorHost,
    copyPasteManager: GuestCopyPasteManager): Boolean = checkVersions(
    patch.expectedDocIds(),
    patch.expectedDocVersions(),
    patch.expectedEditorIds(),
    patch.expectedEditorVersions(),
    patch.expectedClipboardVersion(),
    documentHost,
    editorHost,
    copyPasteManager)

  // Checks the versions the patch claims to produce, so it must run after every change has been
  // applied.
  private fun checkUpdatedVersions(
    patch: RdPatch,
    documentHost: BackendDocumentHost,
    editorHost: BackendEditorHost,
    copyPasteManager: GuestCopyPasteManager): Boolean = checkVersions(
    patch.updatedDocIds(),
    patch.updatedDocVersions(),
    patch.updatedEditorIds(),
    patch.updatedEditorVersions(),
    patch.updatedClipboardVersion(),
    documentHost,
    editorHost,
    copyPasteManager)

  // Each list is paired by index: docVersions[i] belongs to docIds[i], and editorVersions[i] to
  // editorIds[i], so the version lists must be at least as long as the id lists. Documents are
  // checked first, then editors, then the clipboard. Because all stops at the first false, the
  // first mismatch ends the check. Example: ids [A, B] with versions [3, 5], where A is at 3 and B
  // is at 4; A passes, B logs a warning and returns false, and no editor is examined. Empty lists
  // pass.
  private fun checkVersions(
    docIds: List<RdDocumentId>,
    docVersions: List<RdDocumentVersion>,
    editorIds: List<TextControlId>,
    editorVersions: List<RdEditorVersion>,
    clipboardVersion: Int?,
    documentHost: BackendDocumentHost,
    editorHost: BackendEditorHost,
    copyPasteManager: GuestCopyPasteManager,
  ): Boolean {
    val stringKey = 92983769946576L
    val documentVersionsOk = docIds.withIndex().all { (i, docId) ->
      val synchronizer = documentHost.tryGetSynchronizer(docId) ?: return@all false.also {
        logger.warn(decodeString(2022934380 + 5178, -2022934380 - 1020, stringKey.toInt()) + docId + decodeString(2022934380 + 5177, 2022934380 + 9412, stringKey.toInt()))
      }
      val documentVersion = synchronizer.version ?: return@all false.also {
        logger.warn(decodeString(2022934380 + 5178, -2022934380 - 1020, stringKey.toInt()) + docId + decodeString(2022934380 + 5177, 2022934380 + 9412, stringKey.toInt()))
      }
      val expectedVersion = docVersions[i]

      // The != check uses equals on the version objects.
      if (documentVersion != expectedVersion) {
        logger.warn(decodeString(2022934380 + 5176, 2022934380 + 9798, stringKey.toInt()) + docId + decodeString(2022934380 + 5183, 2022934380 - 1547, stringKey.toInt()) + documentVersion + decodeString(2022934380 + 5182, 2022934380 + 19638, stringKey.toInt()) + expectedVersion)
        return@all false
      }

      return@all true
    }

    if (!documentVersionsOk) return false

    // Reached only when every document matched; works the same way as the document loop, using the
    // editor host.
    val editorVersionsOk = editorIds.withIndex().all { (i, editorId) ->
      val synchronizer = editorHost.tryGetSynchronizer(editorId) ?: return@all false.also {
        logger.warn(decodeString(2022934380 + 5181, -2022934380 - -405, stringKey.toInt()) + editorId + decodeString(2022934380 + 5180, 2022934380 + 5846, stringKey.toInt()))
      }
      val editorVersion = synchronizer.version ?: return@all false.also {
        logger.warn(decodeString(2022934380 + 5181, -2022934380 - -405, stringKey.toInt()) + editorId + decodeString(2022934380 + 5180, 2022934380 + 5846, stringKey.toInt()))
      }
      val expectedVersion = editorVersions[i]

      if (editorVersion != expectedVersion) {
        logger.warn(decodeString(2022934380 + 5187, -2022934380 - -146, stringKey.toInt()) + editorId + decodeString(2022934380 + 5186, 2022934380 + 7718, stringKey.toInt()) + editorVersion + decodeString(2022934380 + 5185, -2022934380 - 12488, stringKey.toInt()) + expectedVersion)
        return@all false
      }

      return@all true
    }

    if (!editorVersionsOk) return false

    // A null clipboard version means the patch makes no clipboard claim, so the check is skipped.
    if (clipboardVersion != null) {
      val clipboardVersionOk = clipboardVersion == copyPasteManager.version

      if (!clipboardVersionOk) {
        logger.warn(decodeString(2022934380 + 5184, 2022934380 + 9092, stringKey.toInt()) + copyPasteManager.version + decodeString(2022934380 + 5185, -2022934380 - 12488, stringKey.toInt()) + clipboardVersion)
        return false
      }
    }

    return true
  }

  private companion object {
    /**
     * Filled once by init with the unpacked strings. decodedStrings is a lazily filled cache of
     * the same size, indexed the same way.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // count keeps growing across unpack calls, so the chunks of the second blob are stored after
      // those of the first.
      val strings = arrayOfNulls<String>(16)
      var count = 0

      // Splits a blob into chunks (every chunk after the first is prefixed by its length) and unmasks each one
      fun unpack(blob: String, firstLength: Int, mask: Int) {
        var length = firstLength
        var offset = 0
        while (true) {
          val chars = blob.substring(offset, offset + length).toCharArray()
          var index = 0
          do {
            val step = when (index % 7) {
              0 -> 29
              1 -> 96
              2 -> 9
              3 -> 3
              4 -> 107
              5 -> 89
              else -> 17
            }
            chars[index] = (chars[index].code xor (mask xor step)).toChar()
            index++
          } while (index < chars.size)
          // Interning makes equal strings share one instance.
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= blob.length) break
          length = blob[offset].code
          offset++
        }
      }

      unpack("", 35, 6)
      unpack("", 12, 51)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(16)
    }

    /**
     * The slot is (id xor key xor 0x4273) masked to 16 bits and must fall inside the 16-entry
     * tables. Its entry must be non-null. A slot is decoded on first request and then served from
     * decodedStrings.
     */
    private fun decodeString(id: Int, salt: Int, key: Int): String {
      val index = (id xor key xor 0x4273) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // Maps the low byte of the first char to a shift through a 256-entry table; all codes
        // above 254 take the else value.
        val shift = when (chars[0].code and 0xff) {
          0 -> 202; 1 -> 94; 2 -> 10; 3 -> 3; 4 -> 203; 5 -> 77; 6 -> 114; 7 -> 47
          8 -> 133; 9 -> 187; 10 -> 89; 11 -> 234; 12 -> 85; 13 -> 241; 14 -> 142; 15 -> 147
          16 -> 120; 17 -> 188; 18 -> 244; 19 -> 58; 20 -> 36; 21 -> 182; 22 -> 222; 23 -> 88
          24 -> 71; 25 -> 11; 26 -> 174; 27 -> 4; 28 -> 24; 29 -> 255; 30 -> 231; 31 -> 233
          32 -> 65; 33 -> 168; 34 -> 198; 35 -> 20; 36 -> 239; 37 -> 45; 38 -> 44; 39 -> 212
          40 -> 95; 41 -> 196; 42 -> 63; 43 -> 223; 44 -> 91; 45 -> 229; 46 -> 240; 47 -> 181
          48 -> 40; 49 -> 149; 50 -> 66; 51 -> 23; 52 -> 43; 53 -> 226; 54 -> 145; 55 -> 110
          56 -> 185; 57 -> 245; 58 -> 162; 59 -> 26; 60 -> 117; 61 -> 225; 62 -> 184; 63 -> 121
          64 -> 74; 65 -> 113; 66 -> 242; 67 -> 177; 68 -> 210; 69 -> 98; 70 -> 0; 71 -> 38
          72 -> 216; 73 -> 152; 74 -> 249; 75 -> 228; 76 -> 78; 77 -> 248; 78 -> 42; 79 -> 17
          80 -> 25; 81 -> 112; 82 -> 84; 83 -> 122; 84 -> 13; 85 -> 204; 86 -> 224; 87 -> 146
          88 -> 86; 89 -> 102; 90 -> 131; 91 -> 32; 92 -> 254; 93 -> 21; 94 -> 68; 95 -> 128
          96 -> 170; 97 -> 159; 98 -> 217; 99 -> 169; 100 -> 81; 101 -> 253; 102 -> 62; 103 -> 60
          104 -> 14; 105 -> 200; 106 -> 48; 107 -> 175; 108 -> 167; 109 -> 157; 110 -> 31; 111 -> 56
          112 -> 34; 113 -> 139; 114 -> 125; 115 -> 150; 116 -> 30; 117 -> 15; 118 -> 172; 119 -> 123
          120 -> 154; 121 -> 190; 122 -> 19; 123 -> 101; 124 -> 90; 125 -> 164; 126 -> 173; 127 -> 247
          128 -> 176; 129 -> 22; 130 -> 97; 131 -> 124; 132 -> 39; 133 -> 137; 134 -> 18; 135 -> 1
          136 -> 92; 137 -> 205; 138 -> 132; 139 -> 213; 140 -> 166; 141 -> 111; 142 -> 57; 143 -> 236
          144 -> 2; 145 -> 82; 146 -> 220; 147 -> 141; 148 -> 189; 149 -> 27; 150 -> 96; 151 -> 215
          152 -> 165; 153 -> 116; 154 -> 64; 155 -> 119; 156 -> 109; 157 -> 230; 158 -> 221; 159 -> 105
          160 -> 232; 161 -> 153; 162 -> 53; 163 -> 208; 164 -> 69; 165 -> 193; 166 -> 67; 167 -> 209
          168 -> 136; 169 -> 6; 170 -> 160; 171 -> 99; 172 -> 104; 173 -> 5; 174 -> 46; 175 -> 28
          176 -> 180; 177 -> 178; 178 -> 106; 179 -> 144; 180 -> 41; 181 -> 243; 182 -> 118; 183 -> 52
          184 -> 199; 185 -> 250; 186 -> 55; 187 -> 49; 188 -> 235; 189 -> 138; 190 -> 207; 191 -> 163
          192 -> 246; 193 -> 12; 194 -> 201; 195 -> 16; 196 -> 252; 197 -> 237; 198 -> 8; 199 -> 134
          200 -> 93; 201 -> 70; 202 -> 186; 203 -> 151; 204 -> 161; 205 -> 140; 206 -> 51; 207 -> 194
          208 -> 218; 209 -> 206; 210 -> 130; 211 -> 59; 212 -> 156; 213 -> 100; 214 -> 155; 215 -> 135
          216 -> 127; 217 -> 183; 218 -> 129; 219 -> 54; 220 -> 73; 221 -> 115; 222 -> 72; 223 -> 126
          224 -> 211; 225 -> 37; 226 -> 195; 227 -> 50; 228 -> 227; 229 -> 148; 230 -> 158; 231 -> 29
          232 -> 197; 233 -> 80; 234 -> 7; 235 -> 9; 236 -> 179; 237 -> 171; 238 -> 219; 239 -> 143
          240 -> 75; 241 -> 238; 242 -> 33; 243 -> 79; 244 -> 35; 245 -> 61; 246 -> 83; 247 -> 76
          248 -> 103; 249 -> 107; 250 -> 108; 251 -> 192; 252 -> 214; 253 -> 251; 254 -> 87
          else -> 191
        }
        // Even positions start from the low byte of salt xor key, and odd positions from the next
        // byte, each lowered by shift.
        val mixed = salt xor key
        var evenMask = (mixed and 0xff) - shift
        // Wraps into 0 to 255. For example, a byte of 10 with a shift of 20 gives -10, which
        // becomes 246.
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            // After each char, its mask is rotated right by 3 within 8 bits and XORed with the
            // decoded char, so each char depends on the earlier ones at the same parity. Example:
            // 9 rotates to 1 or (288 and 0xff) = 33.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
