/*
 * Decides whether the current client may write to a document, through the IDE's document write
 * guard hook. Calls under the local client id pass at once, as do DocumentImpl instances that are
 * not write-thread-only. Otherwise the first open project with a client project session supplies a
 * ClientPermissionManager. That manager is asked first for general file write access and then
 * whether the specific file is writable. A refusal carries a message joining the user's name, a
 * file description and text pieces that the companion decodes from a packed table on first use and
 * caches.
 */
package com.jetbrains.rdserver.permissions.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.clientId
import com.jetbrains.rdserver.permissions.ClientPermissionManager

/**
 * This guard restricts write access to documents according to the current client permissions.
 */
class BackendDocumentWriteAccessGuard : DocumentWriteAccessGuard() {
  override fun isWritable(document: Document): Result {
    // The literal is truncated to its low 32 bits, and that seed is mixed into every decryptString
    // call in this method, so each index and key pair resolves to the right slot only together
    // with it.
    val seed = 99036374537010L.toInt()
    // Actions under the local client id are never restricted here.
    if (ClientId.isCurrentlyUnderLocalId()) return success()
    // A DocumentImpl that is not write-thread-only passes without any permission check, while
    // other Document implementations go on to the checks below.
    if (document is DocumentImpl && !document.isWriteThreadOnly) return success()

    val clientId = ClientId.current

    // Takes the first open project for which ClientSessionsManager returns a project session; if
    // no project yields one, the write is refused with a message that includes the client id.
    val clientProjectSession = ProjectManager.getInstance().openProjects
                                 .firstNotNullOfOrNull { ClientSessionsManager.getProjectSession(it) }
                               ?: return fail(decryptString(1276327699, 1276328458, seed) + clientId + decryptString(1276327696, 1276340454, seed))

    val clientProject = clientProjectSession.project
    // Documents with no backing VirtualFile are allowed, since the permission checks below are per
    // file.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return success()

    // The general write permission is checked before the per-file one, so a client without it is
    // refused for every file whatever isWritable would say.
    if (!ClientPermissionManager.getInstance(clientProjectSession).hasFileWriteAccess()) {
      // The user name and file description are computed only on the refusal paths.
      val clientName = getUserName(clientId, clientProject)
      val fileInfo = getFileInfo(file)
      return fail(decryptString(1276327710, 1276327863, seed) + clientName + decryptString(1276327711, -1276342257, seed) + fileInfo)
    }

    return if (ClientPermissionManager.getInstance(clientProjectSession).isWritable(file)) {
      success()
    }
    else {
      val clientName = getUserName(clientId, clientProject)
      val fileInfo = getFileInfo(file)
      fail(decryptString(1276327709, 1276339300, seed) + clientName + decryptString(1276327706, -1276335585, seed) + fileInfo)
    }
  }

  /**
   * A null file yields a fixed fallback text; otherwise the text combines the runtime class simple
   * name of the file with its name. Both calls from isWritable pass a non-null file.
   */
  private fun getFileInfo(file: VirtualFile?): String {
    val seed = 93980293007453L.toInt()
    return file?.let {
      val clazz = it::class.java.simpleName
      return@let decryptString(-2113622922, 2113617882, seed) + clazz + decryptString(-2113622935, -2113619832, seed) + it.name
    } ?: decryptString(-2113622921, -2113621270, seed)
  }

  /**
   * singleOrNull yields null both when no user has this client id and when several do; either way
   * a warning is logged and the client id's toString is used as the name.
   */
  private fun getUserName(clientId: ClientId, project: Project) = UserManager.getInstance(project).users.singleOrNull { it.clientId == clientId }?.name ?: run {
    LOG.warn(decryptString(1151312443, -1151305206, 108747420599822L.toInt()) + clientId)
    clientId.toString()
  }

  companion object {
    /**
     * Nineteen slots are filled by two unpackStrings calls, and the second call starts at the slot
     * count returned by the first.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(19).also { table ->
      val next = unpackStrings("", 8, 41, table, 0)
      unpackStrings("", 32, 39, table, next)
    }
    /**
     * Cache parallel to encodedStrings: decryptString stores each decoded entry at the same slot
     * it read from.
     */
    private val decodedStrings = arrayOfNulls<String>(19)

    private val LOG = logger<BackendDocumentWriteAccessGuard>()

    // Splits a packed block into length-prefixed chunks and unmasks each chunk with the block key
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // position starts at -1 so the increment at the top of each pass lands on 0 for the first
      // chunk, whose length is firstLength, and skips the length character before every later
      // chunk.
      var count = start
      var position = -1
      var length = firstLength
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // Each character is unmasked with key xor a mask that cycles every seven characters;
          // index 8 uses chunkMask(1), which is 86, because 8 % 7 is 1.
          chars[index] = (chars[index].code xor (key xor chunkMask(index))).toChar()
        }
        table[count++] = String(chars).intern()
        position += length
        // Reaching the end after a chunk stops the loop and returns the next free slot; otherwise
        // the character at position gives the next chunk length.
        if (position >= packed.length) return count
        length = packed[position].code
      }
    }

    private fun chunkMask(position: Int) = when (position % 7) {
      0 -> 5; 1 -> 86; 2 -> 7; 3 -> 127; 4 -> 95; 5 -> 49; else -> 4
    }

    // Decrypts an entry of the string table on first use and caches the result
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The mixed index is masked to 16 bits and must land inside the 19-slot table, or the array
      // access throws.
      val slot = (index xor seed xor 0xffffa424.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character, passed through substitution, is subtracted
      // from both starting keys.
      val offset = substitution(chars[0].code and 0xff)
      val mixed = key xor seed
      // The low byte of key xor seed starts the even-position key and the second byte starts the
      // odd one; a negative difference wraps by 256, so 10 - 30 becomes 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // The key is rotated right by three bits within a byte and xored with the character just
          // decoded. Each character therefore depends on all earlier characters of the same
          // parity, and decoding must run front to back; a key of 1 rotates to 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return this instance without
      // decoding again.
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }

    /**
     * Input is always a byte value from decryptString; 0 to 254 have explicit entries and 255
     * falls to the else branch.
     */
    private fun substitution(value: Int) = when (value) {
      0 -> 224; 1 -> 108; 2 -> 125; 3 -> 113; 4 -> 99; 5 -> 53; 6 -> 138; 7 -> 45
      8 -> 101; 9 -> 202; 10 -> 10; 11 -> 183; 12 -> 114; 13 -> 211; 14 -> 27; 15 -> 162
      16 -> 161; 17 -> 157; 18 -> 229; 19 -> 122; 20 -> 47; 21 -> 40; 22 -> 116; 23 -> 227
      24 -> 135; 25 -> 255; 26 -> 180; 27 -> 61; 28 -> 239; 29 -> 212; 30 -> 86; 31 -> 75
      32 -> 115; 33 -> 37; 34 -> 4; 35 -> 131; 36 -> 218; 37 -> 133; 38 -> 236; 39 -> 253
      40 -> 184; 41 -> 164; 42 -> 90; 43 -> 130; 44 -> 145; 45 -> 78; 46 -> 88; 47 -> 48
      48 -> 33; 49 -> 193; 50 -> 234; 51 -> 199; 52 -> 79; 53 -> 206; 54 -> 89; 55 -> 104
      56 -> 230; 57 -> 16; 58 -> 185; 59 -> 35; 60 -> 8; 61 -> 188; 62 -> 221; 63 -> 248
      64 -> 201; 65 -> 240; 66 -> 166; 67 -> 106; 68 -> 237; 69 -> 213; 70 -> 21; 71 -> 156
      72 -> 5; 73 -> 66; 74 -> 128; 75 -> 181; 76 -> 124; 77 -> 9; 78 -> 95; 79 -> 80
      80 -> 137; 81 -> 105; 82 -> 23; 83 -> 226; 84 -> 136; 85 -> 238; 86 -> 144; 87 -> 217
      88 -> 249; 89 -> 168; 90 -> 30; 91 -> 52; 92 -> 123; 93 -> 44; 94 -> 39; 95 -> 1
      96 -> 55; 97 -> 100; 98 -> 77; 99 -> 18; 100 -> 216; 101 -> 65; 102 -> 191; 103 -> 118
      104 -> 150; 105 -> 97; 106 -> 38; 107 -> 50; 108 -> 34; 109 -> 204; 110 -> 209; 111 -> 121
      112 -> 215; 113 -> 170; 114 -> 12; 115 -> 245; 116 -> 54; 117 -> 31; 118 -> 250; 119 -> 74
      120 -> 160; 121 -> 233; 122 -> 155; 123 -> 189; 124 -> 56; 125 -> 2; 126 -> 176; 127 -> 98
      128 -> 158; 129 -> 43; 130 -> 25; 131 -> 15; 132 -> 153; 133 -> 42; 134 -> 225; 135 -> 112
      136 -> 194; 137 -> 70; 138 -> 7; 139 -> 60; 140 -> 190; 141 -> 149; 142 -> 57; 143 -> 198
      144 -> 187; 145 -> 107; 146 -> 154; 147 -> 232; 148 -> 68; 149 -> 13; 150 -> 73; 151 -> 177
      152 -> 11; 153 -> 151; 154 -> 192; 155 -> 93; 156 -> 49; 157 -> 36; 158 -> 179; 159 -> 0
      160 -> 147; 161 -> 182; 162 -> 81; 163 -> 69; 164 -> 103; 165 -> 244; 166 -> 17; 167 -> 59
      168 -> 19; 169 -> 175; 170 -> 85; 171 -> 205; 172 -> 28; 173 -> 109; 174 -> 72; 175 -> 67
      176 -> 94; 177 -> 129; 178 -> 110; 179 -> 96; 180 -> 222; 181 -> 214; 182 -> 102; 183 -> 142
      184 -> 220; 185 -> 242; 186 -> 126; 187 -> 92; 188 -> 169; 189 -> 111; 190 -> 141; 191 -> 3
      192 -> 24; 193 -> 20; 194 -> 165; 195 -> 84; 196 -> 41; 197 -> 87; 198 -> 167; 199 -> 26
      200 -> 207; 201 -> 83; 202 -> 174; 203 -> 91; 204 -> 241; 205 -> 127; 206 -> 82; 207 -> 159
      208 -> 51; 209 -> 173; 210 -> 171; 211 -> 58; 212 -> 22; 213 -> 231; 214 -> 63; 215 -> 223
      216 -> 252; 217 -> 14; 218 -> 64; 219 -> 247; 220 -> 46; 221 -> 178; 222 -> 132; 223 -> 119
      224 -> 76; 225 -> 196; 226 -> 71; 227 -> 197; 228 -> 254; 229 -> 200; 230 -> 210; 231 -> 139
      232 -> 246; 233 -> 152; 234 -> 148; 235 -> 6; 236 -> 203; 237 -> 219; 238 -> 163; 239 -> 235
      240 -> 117; 241 -> 228; 242 -> 146; 243 -> 140; 244 -> 243; 245 -> 32; 246 -> 172; 247 -> 62
      248 -> 120; 249 -> 195; 250 -> 251; 251 -> 186; 252 -> 208; 253 -> 29; 254 -> 134
      else -> 143
    }
  }
}
