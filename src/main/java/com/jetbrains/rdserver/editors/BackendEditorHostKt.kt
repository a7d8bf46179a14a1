/*
 * Builds the patch that brings a client's editors up to date. For each requested text control it
 * sends the document's initial text and, if an editor synchronizer exists, the initial caret
 * state, all inside one bulk update. It then queues markup-state recovery on the application
 * thread. Log and assertion messages come from a packed table that unpackStrings fills once when
 * the file's properties initialize. decryptString turns an entry into text on first use and caches
 * it in decryptedStrings.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.daemon.getMarkupModelContributor
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.requests.BackendPatchEngine

// Encrypted string table, unpacked once and decoded on demand by decryptString
private val encryptedStrings: Array<String?> = unpackStrings()

/**
 * Cache parallel to the 13-slot table, where null means not yet decoded. Any index decryptString
 * computes must fall in 0..12.
 */
private val decryptedStrings = arrayOfNulls<String>(13)

private val LOG = logger<BackendEditorHost>()

/**
 * Returns the patch built by the bulk update. An id whose document has no synchronizer is skipped
 * entirely. An id with a document but no editor synchronizer still gets its text sent.
 */
internal suspend fun getEditorStates(session: RemoteProjectSession, ids: List<TextControlId>): RdPatch {
  // The long literal is truncated to its low 32 bits. The same salt goes to every decryptString
  // call in this function.
  val salt = 525769783775L.toInt()

  // The message is only produced if the assertion fails and assertions are enabled.
  assert(ids.isNotEmpty()) { decryptString(-1783731630 - 32188, 1783731630 + 37587, salt) }

  LOG.warn(decryptString(-1783731630 - 32187, -1783731630 - 45882, salt) + session.clientId +
           decryptString(-1783731630 - 32190, 1783731630 + 54415, salt) + ids)

  // Any failure is logged and rethrown unchanged, so the caller sees the original exception.
  val textPatch = try {
    val documentHost = BackendDocumentHost.getInstance(session)
    val editorHost = BackendEditorHost.getInstance(session)

    // Both send calls run inside executeBulkUpdate, and its result becomes the returned patch.
    val patch = BackendPatchEngine.getInstance(session.appSession).executeBulkUpdate {
      for (id in ids) {
        val syncedDocument = documentHost.tryGetSynchronizer(id.documentId) ?: continue

        syncedDocument.sendInitialTextChange()

        val syncedEditor = editorHost.tryGetSynchronizer(id) ?: continue

        syncedEditor.sendInitialCaretState()
      }
    }

    // Recovery is queued rather than run here, so this function returns the patch without waiting
    // for it.
    application.invokeLater {
      // The session may be disposed between queuing and running, and then nothing is recovered.
      if (session.isDisposed) return@invokeLater

      // Sets ensure that a document or editor shared by several ids recovers only once.
      val documents = HashSet<Document>()
      val editors = HashSet<Editor>()
      for (id in ids) {
        // Synchronizers are looked up again because they may have gone away since the bulk update.
        val syncedDocument = documentHost.tryGetSynchronizer(id.documentId) ?: continue
        documents += syncedDocument.document

        val syncedEditor = editorHost.tryGetSynchronizer(id) ?: continue
        editors += syncedEditor.editor
      }

      // Documents recover before editors, and any with no markup contributor is skipped.
      documents.forEach {
        it.getMarkupModelContributor()?.recoverMarkupState()
      }

      editors.forEach {
        it.getMarkupModelContributor()?.recoverMarkupState()
      }
    }

    patch
  }
  catch (e: Throwable) {
    LOG.warn(decryptString(-1783731630 - 32192, -1783731630 - 47521, salt))
    throw e
  }

  // Reached only when the try block completed without throwing.
  LOG.warn(decryptString(-1783731630 - 32189, 1783731630 + 33210, salt))

  return textPatch
}

// Splits the two packed blobs into length-prefixed chunks and strips their first XOR layer
private fun unpackStrings(): Array<String?> {
  // If the blobs hold more than 13 chunks, the write at count throws.
  val strings = arrayOfNulls<String>(13)
  var count = 0
  var blob = ""
  var length = blob.length
  var chunkLength = 27
  // Starts at -1 because the loop increments first, which steps over each chunk's length
  // character.
  var pos = -1
  var key = 93
  var secondBlob = false
  while (true) {
    pos++
    val chars = blob.substring(pos, pos + chunkLength).toCharArray()
    var j = 0
    do {
      // The mask cycles with period 7 over positions within a chunk.
      val mask = when (j % 7) {
        0 -> 69
        1 -> 52
        2 -> 100
        3 -> 42
        4 -> 108
        5 -> 96
        else -> 21
      }
      // Each character is XORed with the blob key combined with its position mask.
      chars[j] = (chars[j].code xor (key xor mask)).toChar()
      j++
    }
    while (j < chars.size)
    strings[count++] = String(chars).intern()
    // After a chunk, pos points at the character that gives the next chunk's length.
    pos += chunkLength
    if (pos < length) {
      chunkLength = blob[pos].code
    }
    else if (!secondBlob) {
      blob = ""
      length = blob.length
      chunkLength = 6
      pos = -1
      key = 63
      secondBlob = true
    }
    else {
      return strings
    }
  }
}

// Decodes and caches one table entry; the entry is selected by key and salt, the rolling keys come from seed and salt
private fun decryptString(key: Int, seed: Int, salt: Int): String {
  // Only the low 16 bits are kept, so the result must still land below 13 or the array access
  // throws.
  val index = (key xor salt xor 0xffffd549.toInt()) and 0xffff
  if (decryptedStrings[index] == null) {
    // Throws if unpackStrings left this slot empty.
    val chars = encryptedStrings[index]!!.toCharArray()
    // The low byte of the entry's first character picks a start value from a 256-entry lookup.
    val start = when (chars[0].code and 0xff) {
      0 -> 174; 1 -> 225; 2 -> 61; 3 -> 44; 4 -> 181; 5 -> 89; 6 -> 105; 7 -> 49
      8 -> 165; 9 -> 43; 10 -> 211; 11 -> 215; 12 -> 231; 13 -> 151; 14 -> 54; 15 -> 23
      16 -> 220; 17 -> 39; 18 -> 123; 19 -> 201; 20 -> 99; 21 -> 244; 22 -> 245; 23 -> 169
      24 -> 154; 25 -> 153; 26 -> 110; 27 -> 226; 28 -> 67; 29 -> 7; 30 -> 241; 31 -> 138
      32 -> 37; 33 -> 167; 34 -> 55; 35 -> 81; 36 -> 20; 37 -> 6; 38 -> 16; 39 -> 8
      40 -> 147; 41 -> 64; 42 -> 96; 43 -> 160; 44 -> 208; 45 -> 204; 46 -> 192; 47 -> 100
      48 -> 79; 49 -> 247; 50 -> 232; 51 -> 29; 52 -> 101; 53 -> 141; 54 -> 112; 55 -> 107
      56 -> 119; 57 -> 32; 58 -> 52; 59 -> 156; 60 -> 9; 61 -> 166; 62 -> 92; 63 -> 103
      64 -> 218; 65 -> 128; 66 -> 184; 67 -> 187; 68 -> 222; 69 -> 10; 70 -> 182; 71 -> 116
      72 -> 248; 73 -> 18; 74 -> 146; 75 -> 199; 76 -> 254; 77 -> 229; 78 -> 126; 79 -> 144
      80 -> 85; 81 -> 206; 82 -> 150; 83 -> 133; 84 -> 240; 85 -> 124; 86 -> 216; 87 -> 148
      88 -> 104; 89 -> 50; 90 -> 74; 91 -> 91; 92 -> 109; 93 -> 173; 94 -> 223; 95 -> 11
      96 -> 194; 97 -> 13; 98 -> 90; 99 -> 72; 100 -> 68; 101 -> 162; 102 -> 193; 103 -> 227
      104 -> 137; 105 -> 97; 106 -> 251; 107 -> 57; 108 -> 56; 109 -> 145; 110 -> 136; 111 -> 233
      112 -> 28; 113 -> 47; 114 -> 175; 115 -> 212; 116 -> 197; 117 -> 73; 118 -> 246; 119 -> 40
      120 -> 86; 121 -> 94; 122 -> 253; 123 -> 171; 124 -> 82; 125 -> 230; 126 -> 189; 127 -> 30
      128 -> 60; 129 -> 130; 130 -> 113; 131 -> 188; 132 -> 4; 133 -> 1; 134 -> 80; 135 -> 164
      136 -> 191; 137 -> 76; 138 -> 234; 139 -> 31; 140 -> 249; 141 -> 255; 142 -> 200; 143 -> 186
      144 -> 163; 145 -> 2; 146 -> 235; 147 -> 5; 148 -> 17; 149 -> 0; 150 -> 178; 151 -> 196
      152 -> 179; 153 -> 224; 154 -> 35; 155 -> 87; 156 -> 102; 157 -> 84; 158 -> 202; 159 -> 242
      160 -> 129; 161 -> 115; 162 -> 125; 163 -> 207; 164 -> 157; 165 -> 66; 166 -> 155; 167 -> 140
      168 -> 134; 169 -> 152; 170 -> 135; 171 -> 15; 172 -> 127; 173 -> 71; 174 -> 25; 175 -> 53
      176 -> 95; 177 -> 170; 178 -> 131; 179 -> 180; 180 -> 117; 181 -> 177; 182 -> 143; 183 -> 238
      184 -> 21; 185 -> 59; 186 -> 41; 187 -> 236; 188 -> 159; 189 -> 48; 190 -> 243; 191 -> 93
      192 -> 108; 193 -> 149; 194 -> 26; 195 -> 69; 196 -> 122; 197 -> 210; 198 -> 190; 199 -> 65
      200 -> 51; 201 -> 98; 202 -> 203; 203 -> 22; 204 -> 158; 205 -> 120; 206 -> 198; 207 -> 24
      208 -> 45; 209 -> 58; 210 -> 34; 211 -> 214; 212 -> 176; 213 -> 228; 214 -> 46; 215 -> 78
      216 -> 221; 217 -> 118; 218 -> 3; 219 -> 239; 220 -> 172; 221 -> 195; 222 -> 161; 223 -> 121
      224 -> 33; 225 -> 83; 226 -> 36; 227 -> 77; 228 -> 250; 229 -> 205; 230 -> 63; 231 -> 38
      232 -> 14; 233 -> 88; 234 -> 114; 235 -> 106; 236 -> 237; 237 -> 70; 238 -> 252; 239 -> 111
      240 -> 132; 241 -> 183; 242 -> 142; 243 -> 168; 244 -> 75; 245 -> 62; 246 -> 139; 247 -> 209
      248 -> 42; 249 -> 213; 250 -> 12; 251 -> 27; 252 -> 19; 253 -> 185; 254 -> 219
      else -> 217
    }
    val mixed = seed xor salt
    // Wrapped into 0..255. For example, a low byte of 10 with a start of 30 gives -20, then 236.
    var evenKey = (mixed and 0xff) - start
    if (evenKey < 0) {
      evenKey += 256
    }
    // The odd key uses bits 8..15 of mixed, wrapped the same way.
    var oddKey = ((mixed and 0xffff) ushr 8) - start
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate rolling keys.
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        // The next key is the 8-bit right-rotation by 3 of the current key, XORed with the
        // character just decoded. Each key therefore depends on all earlier output at its parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    // Interned and cached so later calls with the same index skip decoding.
    decryptedStrings[index] = String(chars).intern()
  }
  return decryptedStrings[index]!!
}
