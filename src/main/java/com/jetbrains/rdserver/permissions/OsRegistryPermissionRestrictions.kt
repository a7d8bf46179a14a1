/*
 * Reads per-permission ceilings from an OS registry config provider and turns each one into the
 * matching access-level enum. It falls back to FullAccess when a key is absent or its value names
 * no allowed level. calculateMaximumLevel does the case-insensitive name match shared by the four
 * maximum readers, and maximumAllowedPermissionsModel combines their results into one
 * MutablePermissionModel. Registry keys, log text and the provider's own argument come from
 * decodeString, which decrypts entries of a string pool built once when the object initializes and
 * caches each decoded entry by slot.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.jetbrains.rd.actions.AccessLevelMarker
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rdserver.permissions.impl.MutablePermissionModel
import java.util.Locale

object OsRegistryPermissionRestrictions {

  /**
   * Both sides are lowercased with Locale.ROOT, so the match ignores case and the default locale,
   * and the first enum constant whose name matches wins. With no match it logs a warning with the
   * raw setting and every candidate name, then returns null so each caller can choose its own
   * default.
   */
  fun <T> calculateMaximumLevel(settingValue: String, model: Array<T>): T? where T : Enum<*>, T : AccessLevelMarker {
    val seed = 91274125944838L
    val result = model.map { it.name.lowercase(Locale.ROOT) to it }.firstOrNull { it.first == settingValue.lowercase(Locale.ROOT) }?.second
    if (result == null) {
      logger.warn(decodeString(-1775998500 + 54106, -1775998500 + 58174, seed.toInt()) + settingValue +
                  decodeString(-1775998500 + 54107, -1775867430 - 65033, seed.toInt()) + model.map { it.name })
    }
    return result
  }

  fun maximumTerminalAccessLevel(): TerminalAccessLevel {
    val seed = 1699660192057L
    // A missing key returns FullAccess at once with no warning; only a value that is present but
    // unmatched gets logged.
    val value = osRegistryConfigProvider.get(decodeString(1146862500 + 4199, 1146862500 + 63, seed.toInt())) ?: return TerminalAccessLevel.FullAccess

    // Request and Disabled are removed from the candidates, so a setting naming either one counts
    // as unknown: it is warned about and the result falls back to FullAccess.
    var availableLevels = TerminalAccessLevel.values()
    availableLevels = availableLevels.filter { level ->
      level != TerminalAccessLevel.Request
    }.toTypedArray()

    availableLevels = availableLevels.filter { level ->
      level != TerminalAccessLevel.Disabled
    }.toTypedArray()

    return calculateMaximumLevel(value.value, availableLevels) ?: TerminalAccessLevel.FullAccess
  }

  fun maximumFileAccessLevel(): FileAccessLevel {
    val seed = 60811574241724L
    val value = osRegistryConfigProvider.get(decodeString(867683400 + 45127, -867683400 - 37652, seed.toInt())) ?: return FileAccessLevel.FullAccess
    // Unlike the terminal case, every FileAccessLevel constant is accepted as a setting.
    return calculateMaximumLevel(value.value, FileAccessLevel.values()) ?: FileAccessLevel.FullAccess
  }

  fun maximumRunAccessLevel(): RunAccessLevel {
    val seed = 53275990730341L
    val value = osRegistryConfigProvider.get(decodeString(-1216460670 + 60119, 1216460670 - 61293, seed.toInt())) ?: return RunAccessLevel.FullAccess
    return calculateMaximumLevel(value.value, RunAccessLevel.values()) ?: RunAccessLevel.FullAccess
  }

  fun maximumToolWindowAccessLevel(): ToolWindowAccessLevel {
    val seed = 20852917488307L
    val value = osRegistryConfigProvider.get(decodeString(-851299650 + 44240, -851299650 + 28485, seed.toInt())) ?: return ToolWindowAccessLevel.FullAccess
    return calculateMaximumLevel(value.value, ToolWindowAccessLevel.values()) ?: ToolWindowAccessLevel.FullAccess
  }

  fun maximumAllowedPermissionsModel(): MutablePermissionModel {
    // Starts from an empty list and reads all four registry values again on each call; nothing is
    // kept between calls.
    return MutablePermissionModel(ArrayList(), maximumFileAccessLevel(), maximumTerminalAccessLevel(),
                                  maximumRunAccessLevel(), maximumToolWindowAccessLevel())
  }

  // Splits the encoded blobs into length-prefixed chunks and unmasks each chunk into the string pool.
  private fun decodeStringPool(): Array<String?> {
    val pool = arrayOfNulls<String>(12)
    var count = 0
    var blob = ""
    var chunkLength = 12
    var xorBase = 86
    var pos = -1
    var secondBlob = false
    while (true) {
      pos++
      val chars = blob.substring(pos, pos + chunkLength).toCharArray()
      var index = 0
      do {
        // The masks repeat with period 7 and are combined with xorBase, so the key for each
        // character depends on both its position in the chunk and which blob is being read.
        val mask = when (index % 7) {
          0 -> 118
          1 -> 51
          2 -> 89
          3 -> 5
          4 -> 23
          5 -> 72
          else -> 69
        }
        chars[index] = (chars[index].code xor (xorBase xor mask)).toChar()
        index++
      } while (index < chars.size)
      pool[count++] = String(chars).intern()
      pos += chunkLength
      // After a chunk, the character at pos gives the next chunk's length. When the blob runs out,
      // the second blob is set up with its own starting length and xorBase, and the loop ends once
      // that blob is consumed.
      if (pos < blob.length) {
        chunkLength = blob[pos].code
        continue
      }
      if (secondBlob) {
        break
      }
      secondBlob = true
      blob = ""
      chunkLength = 26
      pos = -1
      xorBase = 81
    }
    return pool
  }

  // Decrypts a pool entry on first request and caches the result.
  private fun decodeString(index: Int, keyBits: Int, seed: Int): String {
    // The seed is xored back in and the result is cut to 16 bits to give the pool slot, so the
    // same index with a different seed lands in a different slot.
    val slot = (index xor seed xor 0xffff9534.toInt()) and 0xffff
    if (stringCache[slot] == null) {
      val chars = stringPool[slot]!!.toCharArray()
      // The low byte of the first encrypted character selects a start value from a fixed 256-entry
      // table, and that value offsets both running keys.
      val start = when (chars[0].code and 0xff) {
        0 -> 234; 1 -> 163; 2 -> 69; 3 -> 139; 4 -> 187; 5 -> 186; 6 -> 246; 7 -> 253
        8 -> 166; 9 -> 194; 10 -> 184; 11 -> 67; 12 -> 121; 13 -> 60; 14 -> 110; 15 -> 124
        16 -> 154; 17 -> 11; 18 -> 116; 19 -> 168; 20 -> 209; 21 -> 102; 22 -> 162; 23 -> 107
        24 -> 50; 25 -> 239; 26 -> 171; 27 -> 156; 28 -> 131; 29 -> 147; 30 -> 95; 31 -> 237
        32 -> 53; 33 -> 144; 34 -> 21; 35 -> 28; 36 -> 91; 37 -> 59; 38 -> 36; 39 -> 81
        40 -> 118; 41 -> 180; 42 -> 236; 43 -> 192; 44 -> 31; 45 -> 177; 46 -> 199; 47 -> 6
        48 -> 13; 49 -> 68; 50 -> 54; 51 -> 218; 52 -> 34; 53 -> 188; 54 -> 240; 55 -> 197
        56 -> 249; 57 -> 18; 58 -> 248; 59 -> 56; 60 -> 127; 61 -> 3; 62 -> 172; 63 -> 41
        64 -> 191; 65 -> 254; 66 -> 63; 67 -> 223; 68 -> 137; 69 -> 100; 70 -> 70; 71 -> 104
        72 -> 64; 73 -> 211; 74 -> 227; 75 -> 49; 76 -> 182; 77 -> 174; 78 -> 128; 79 -> 212
        80 -> 148; 81 -> 158; 82 -> 195; 83 -> 43; 84 -> 113; 85 -> 135; 86 -> 125; 87 -> 12
        88 -> 222; 89 -> 164; 90 -> 247; 91 -> 217; 92 -> 39; 93 -> 106; 94 -> 115; 95 -> 159
        96 -> 202; 97 -> 38; 98 -> 73; 99 -> 72; 100 -> 65; 101 -> 210; 102 -> 58; 103 -> 32
        104 -> 155; 105 -> 252; 106 -> 88; 107 -> 77; 108 -> 14; 109 -> 183; 110 -> 216; 111 -> 126
        112 -> 123; 113 -> 96; 114 -> 8; 115 -> 173; 116 -> 214; 117 -> 250; 118 -> 153; 119 -> 94
        120 -> 61; 121 -> 42; 122 -> 179; 123 -> 51; 124 -> 149; 125 -> 132; 126 -> 151; 127 -> 75
        128 -> 241; 129 -> 134; 130 -> 19; 131 -> 74; 132 -> 46; 133 -> 92; 134 -> 55; 135 -> 243
        136 -> 112; 137 -> 204; 138 -> 207; 139 -> 7; 140 -> 231; 141 -> 76; 142 -> 176; 143 -> 232
        144 -> 45; 145 -> 205; 146 -> 143; 147 -> 178; 148 -> 35; 149 -> 66; 150 -> 47; 151 -> 167
        152 -> 48; 153 -> 193; 154 -> 93; 155 -> 235; 156 -> 86; 157 -> 29; 158 -> 213; 159 -> 1
        160 -> 140; 161 -> 215; 162 -> 189; 163 -> 120; 164 -> 87; 165 -> 152; 166 -> 157; 167 -> 255
        168 -> 4; 169 -> 136; 170 -> 160; 171 -> 181; 172 -> 242; 173 -> 175; 174 -> 2; 175 -> 229
        176 -> 117; 177 -> 206; 178 -> 111; 179 -> 244; 180 -> 226; 181 -> 119; 182 -> 90; 183 -> 44
        184 -> 130; 185 -> 138; 186 -> 228; 187 -> 146; 188 -> 79; 189 -> 224; 190 -> 225; 191 -> 85
        192 -> 62; 193 -> 251; 194 -> 165; 195 -> 52; 196 -> 145; 197 -> 101; 198 -> 5; 199 -> 185
        200 -> 233; 201 -> 169; 202 -> 196; 203 -> 33; 204 -> 142; 205 -> 84; 206 -> 17; 207 -> 25
        208 -> 245; 209 -> 99; 210 -> 105; 211 -> 27; 212 -> 203; 213 -> 109; 214 -> 129; 215 -> 98
        216 -> 71; 217 -> 83; 218 -> 161; 219 -> 238; 220 -> 141; 221 -> 10; 222 -> 89; 223 -> 103
        224 -> 220; 225 -> 20; 226 -> 16; 227 -> 200; 228 -> 23; 229 -> 24; 230 -> 40; 231 -> 80
        232 -> 30; 233 -> 0; 234 -> 221; 235 -> 78; 236 -> 9; 237 -> 219; 238 -> 198; 239 -> 15
        240 -> 26; 241 -> 201; 242 -> 133; 243 -> 97; 244 -> 208; 245 -> 170; 246 -> 230; 247 -> 150
        248 -> 108; 249 -> 190; 250 -> 37; 251 -> 22; 252 -> 57; 253 -> 82; 254 -> 114
        else -> 122
      }
      val mixed = keyBits xor seed
      // The subtraction is wrapped into 0..255; for example, a low byte of 10 with start 30 gives
      // -20, which becomes 236.
      var evenKey = (mixed and 0xff) - start
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - start
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate key chains. Each key is rotated right by 3 bits within
      // a byte and mixed with the character just decoded, so decoding a character depends on every
      // earlier character of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and stored so that later requests for this slot skip the decryption entirely.
      stringCache[slot] = String(chars).intern()
    }
    return stringCache[slot]!!
  }

  /**
   * These two must be initialized before osRegistryConfigProvider, whose initializer calls
   * decodeString. Object properties initialize in declaration order, so placing them below it
   * would leave them null at that call.
   */
  private val stringPool: Array<String?> = decodeStringPool()
  /**
   * One entry per pool slot, filled lazily by decodeString.
   */
  private val stringCache = arrayOfNulls<String>(12)

  private val logger = Logger.getInstance(OsRegistryPermissionRestrictions::class.java)
  /**
   * As with the other seeds, toInt keeps only the low 32 bits of the Long literal.
   */
  private val osRegistryConfigProvider = OsRegistryConfigProvider(decodeString(800051280 + 53988, 800051280 + 62062, 106922410718731L.toInt()))

}
