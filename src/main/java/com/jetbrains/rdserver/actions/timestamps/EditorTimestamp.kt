/*
 * Records an editor's caret state as a timestamp and, on upgrade, checks that the live editor
 * still matches it. getData finds the editor through BackendEditorHost by the model's editor id.
 * upgrade compares caret count, then upgrades each caret timestamp in order and checks its offset
 * and selection against the caret at the same position. The first mismatch returns Failure or
 * RetryRequest; otherwise a new EditorTimestamp is built from the upgraded carets. Result messages
 * come from a packed string table in the companion, decoded on first use and cached per slot.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp
import com.jetbrains.rdserver.editors.BackendEditorHost

/**
 * The model holds the editor id and each caret's model in list order, while caretTimestamps keeps
 * the full caret timestamps so upgrade can upgrade them one by one.
 */
class EditorTimestamp(
  textControlId: TextControlId,
  private val project: Project,
  private val caretTimestamps: List<CaretTimestamp>,
) : UpgradableTimestamp<EditorTimestampModel>(
  NAME,
  EditorTimestampModel(textControlId, caretTimestamps.map { it.model }),
) {
  companion object {
    // Packed string table and the cache of the strings decoded from it.
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Same size as the packed table, so a slot indexes both arrays; a null entry means that slot
     * is not decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(11)

    /**
     * Key named after CommonDataKeys.EDITOR and passed to the superclass as this timestamp's key.
     */
    val NAME = ActionTimestampKey<EditorTimestamp, EditorTimestampModel>(CommonDataKeys.EDITOR.name)

    /**
     * Fills the 11 slots from two chunks, each with its own first length and key; the second chunk
     * starts at the slot count the first one returned.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(11)
      val count = unpackChunk("", 13, 14, strings, 0)
      unpackChunk("", 21, 68, strings, count)
      return strings
    }

    // Splits a packed chunk into length-prefixed segments, each one XOR-masked with the chunk key.
    private fun unpackChunk(packed: String, firstLength: Int, chunkKey: Int, out: Array<String?>, start: Int): Int {
      // Segments are laid end to end: the first is firstLength chars long, and each later one is
      // preceded by one char whose code gives its length. The return value is the next free slot
      // in out.
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        var i = 0
        do {
          // The mask cycles through seven values by position within the segment and is XORed with
          // chunkKey before use.
          val mask = when (i % 7) { 0 -> 102; 1 -> 41; 2 -> 72; 3 -> 123; 4 -> 91; 5 -> 52; else -> 73 }
          chars[i] = (chars[i].code xor (chunkKey xor mask)).toChar()
          i++
        } while (i < chars.size)
        out[index++] = String(chars).intern()
        position += length
        if (position >= packed.length) {
          return index
        }
        length = packed[position].code
        position++
      }
    }

    // Decodes the table entry chosen by slotSeed and siteKey, caching the result.
    private fun decodeString(slotSeed: Int, seed: Int, siteKey: Int): String {
      // Only the low 16 bits are kept; the result must be a slot below 11 that unpackStrings
      // filled.
      val slot = (slotSeed xor siteKey xor 0x72be) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The first char's low byte goes through the substitution table, and the result is
        // subtracted from both key bytes.
        val offset = substitution(chars[0].code and 0xff)
        val mixed = seed xor siteKey
        // The low byte of seed xor siteKey keys the even positions. If it is 10 and offset is 30,
        // then -20 wraps to 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte keys the odd positions, with the same subtraction and wrap into 0..255.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits, then takes in the just-decoded char, so
            // each char depends on earlier decoded chars of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps each byte value 0..255 to a byte; 255 falls to the else branch.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 246; 1 -> 111; 2 -> 188; 3 -> 81; 4 -> 73; 5 -> 150; 6 -> 41; 7 -> 5
      8 -> 93; 9 -> 213; 10 -> 12; 11 -> 67; 12 -> 225; 13 -> 217; 14 -> 163; 15 -> 58
      16 -> 133; 17 -> 145; 18 -> 229; 19 -> 116; 20 -> 104; 21 -> 75; 22 -> 175; 23 -> 53
      24 -> 215; 25 -> 156; 26 -> 77; 27 -> 167; 28 -> 138; 29 -> 174; 30 -> 228; 31 -> 159
      32 -> 98; 33 -> 193; 34 -> 166; 35 -> 125; 36 -> 216; 37 -> 171; 38 -> 119; 39 -> 238
      40 -> 96; 41 -> 131; 42 -> 76; 43 -> 23; 44 -> 142; 45 -> 226; 46 -> 202; 47 -> 88
      48 -> 99; 49 -> 161; 50 -> 60; 51 -> 2; 52 -> 9; 53 -> 153; 54 -> 149; 55 -> 63
      56 -> 78; 57 -> 86; 58 -> 82; 59 -> 1; 60 -> 45; 61 -> 158; 62 -> 234; 63 -> 17
      64 -> 84; 65 -> 52; 66 -> 62; 67 -> 206; 68 -> 68; 69 -> 212; 70 -> 220; 71 -> 57
      72 -> 72; 73 -> 141; 74 -> 127; 75 -> 208; 76 -> 233; 77 -> 211; 78 -> 221; 79 -> 65
      80 -> 184; 81 -> 180; 82 -> 120; 83 -> 252; 84 -> 15; 85 -> 194; 86 -> 91; 87 -> 108
      88 -> 70; 89 -> 197; 90 -> 92; 91 -> 204; 92 -> 118; 93 -> 146; 94 -> 168; 95 -> 74
      96 -> 28; 97 -> 117; 98 -> 69; 99 -> 16; 100 -> 230; 101 -> 56; 102 -> 154; 103 -> 232
      104 -> 79; 105 -> 10; 106 -> 40; 107 -> 37; 108 -> 64; 109 -> 172; 110 -> 25; 111 -> 20
      112 -> 134; 113 -> 198; 114 -> 199; 115 -> 0; 116 -> 165; 117 -> 137; 118 -> 83; 119 -> 85
      120 -> 128; 121 -> 200; 122 -> 31; 123 -> 185; 124 -> 13; 125 -> 135; 126 -> 173; 127 -> 34
      128 -> 59; 129 -> 3; 130 -> 177; 131 -> 7; 132 -> 106; 133 -> 164; 134 -> 251; 135 -> 48
      136 -> 148; 137 -> 102; 138 -> 55; 139 -> 151; 140 -> 38; 141 -> 170; 142 -> 14; 143 -> 214
      144 -> 109; 145 -> 169; 146 -> 223; 147 -> 80; 148 -> 103; 149 -> 231; 150 -> 155; 151 -> 160
      152 -> 24; 153 -> 201; 154 -> 207; 155 -> 245; 156 -> 27; 157 -> 107; 158 -> 95; 159 -> 178
      160 -> 30; 161 -> 47; 162 -> 181; 163 -> 241; 164 -> 90; 165 -> 243; 166 -> 21; 167 -> 66
      168 -> 235; 169 -> 227; 170 -> 196; 171 -> 237; 172 -> 224; 173 -> 222; 174 -> 190; 175 -> 61
      176 -> 254; 177 -> 105; 178 -> 192; 179 -> 218; 180 -> 186; 181 -> 101; 182 -> 6; 183 -> 110
      184 -> 71; 185 -> 162; 186 -> 46; 187 -> 115; 188 -> 4; 189 -> 22; 190 -> 49; 191 -> 8
      192 -> 51; 193 -> 189; 194 -> 89; 195 -> 176; 196 -> 121; 197 -> 203; 198 -> 195; 199 -> 236
      200 -> 144; 201 -> 248; 202 -> 147; 203 -> 152; 204 -> 255; 205 -> 249; 206 -> 132; 207 -> 140
      208 -> 242; 209 -> 94; 210 -> 32; 211 -> 124; 212 -> 50; 213 -> 157; 214 -> 126; 215 -> 129
      216 -> 42; 217 -> 253; 218 -> 97; 219 -> 219; 220 -> 247; 221 -> 209; 222 -> 187; 223 -> 36
      224 -> 29; 225 -> 19; 226 -> 191; 227 -> 123; 228 -> 87; 229 -> 100; 230 -> 54; 231 -> 35
      232 -> 139; 233 -> 239; 234 -> 210; 235 -> 114; 236 -> 122; 237 -> 244; 238 -> 179; 239 -> 136
      240 -> 11; 241 -> 26; 242 -> 240; 243 -> 33; 244 -> 183; 245 -> 44; 246 -> 143; 247 -> 43
      248 -> 113; 249 -> 250; 250 -> 18; 251 -> 112; 252 -> 205; 253 -> 39; 254 -> 182; else -> 130
    }
  }

  override fun getData(): Editor? {
    // Null when the host has no editor of its own for this id.
    return BackendEditorHost.getInstance(project).tryGetOwnRemoteEditor(model.editorId)
  }

  @Suppress("DialogTitleCapitalization")
  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult {
    // Keeps only the low 32 bits; every decodeString call in upgrade uses it with that call's own
    // constants to pick a slot and keys.
    val siteKey = 77231846852827L.toInt()
    val editor = getData() ?: return TimestampUpgradeResult.Failure(decodeString(-255062220 - -27437, 255062220 + 721, siteKey))
    // The counts must match because carets are paired with caret timestamps by list index below.
    val carets = if (caretTimestamps.size == editor.caretModel.caretCount) {
      editor.caretModel.allCarets
    }
    else {
      return TimestampUpgradeResult.Failure(decodeString(-255062220 - -27436, -255062220 - -7914, siteKey))
    }

    val newCarets = mutableListOf<CaretTimestamp>()

    for ((index, caretTimestamp) in caretTimestamps.withIndex()) {
      // Any result other than Success, whether Failure or RetryRequest, is returned at once, so
      // later carets are not checked.
      val upgradedCaret = when (val upgradeResult = caretTimestamp.upgrade(actualSet)) {
        is TimestampUpgradeResult.Success -> upgradeResult.timestamp as CaretTimestamp
        else -> return upgradeResult
      }

      val caret = carets[index]

      // A moved caret asks for a retry instead of failing outright.
      if (caret.offset != upgradedCaret.model.offset.offset) {
        return TimestampUpgradeResult.RetryRequest(decodeString(-255062220 - -27449, 255062220 + 3083, siteKey))
      }

      // Destructures the upgraded caret's selection range into start and end, which must match the
      // live caret exactly.
      val (selectionStart, selectionEnd) = upgradedCaret.model.selection.range
      if (caret.selectionStart != selectionStart ||
          caret.selectionEnd != selectionEnd) {
        return TimestampUpgradeResult.RetryRequest(decodeString(-255062220 - -27448, -255062220 - -1888, siteKey))
      }

      newCarets.add(upgradedCaret)
    }

    // Keeps the editor id and project and replaces only the caret timestamps with their upgraded
    // forms, in the same order.
    return TimestampUpgradeResult.Success(EditorTimestamp(model.editorId, project, newCarets))
  }
}
