/*
 * Chooses where a backend popup is placed. It picks a popup context for a point, and it turns a
 * point relative to an owner component into a pair of owner and content corner positions.
 * getPointContext asks each registered provider in turn. getPositionFromRelativePoint either
 * matches anchors on each axis through getPosition and findAnchors, or, for owners with no size,
 * compares the raw point against a fixed 10-pixel distance. The companion also holds an eight-slot
 * table of encoded strings, filled once in init and turned into text by decodeString, and the
 * extension point name comes from that table.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BeComponentPosition
import com.jetbrains.ide.model.uiautomation.BeComponentPosition.BOTTOM_LEFT
import com.jetbrains.ide.model.uiautomation.BeComponentPosition.BOTTOM_RIGHT
import com.jetbrains.ide.model.uiautomation.BeComponentPosition.TOP_LEFT
import com.jetbrains.ide.model.uiautomation.BeComponentPosition.TOP_RIGHT
import com.jetbrains.ide.model.uiautomation.BeComponentPosition.UNDEFINED
import com.jetbrains.ide.model.uiautomation.BeMousePositionPopupContext
import com.jetbrains.ide.model.uiautomation.BePopupContext
import com.jetbrains.ide.model.uiautomation.BePopupPoint
import com.jetbrains.rd.ui.util.Anchor
import com.jetbrains.rdserver.actions.GuestPoint
import java.awt.Dimension
import kotlin.Pair
import kotlin.math.abs

/**
 * Implementations return a context for the point, or null so that getPointContext moves on to the
 * next provider.
 */
interface BeBackendContextProvider {
  fun tryGetContext(point: RelativePoint, desiredSize: Dimension?): BePopupContext?

  companion object {

    // Strings are kept encoded and decoded on first use
    private val encodedStrings: Array<String?>
    // Cache of decoded text, indexed the same way as encodedStrings; a slot stays null until
    // decodeString first fills it.
    private val decodedStrings = arrayOfNulls<String>(8)

    // Assigned in init only after encodedStrings is set, because its name is produced by
    // decodeString.
    var EP: ExtensionPointName<BeBackendContextProvider>

    init {
      // Receives each decoded chunk in order; it has eight slots, so both blobs together must
      // yield at most eight chunks or the store throws.
      val chunks = arrayOfNulls<String>(8)
      var count = 0
      // Loop state: blob is the current encoded source, chunkLength is the size of the next chunk,
      // position is the index just before that chunk (hence -1), blobKey is the per-blob XOR key,
      // and lastBlob marks that the second blob is being read.
      var blob = ""
      var blobLength = "".length
      var chunkLength = 7
      var position = -1
      var blobKey = 30
      var lastBlob = false
      while (true) {
        // Steps past the length character (or from -1 to 0 on the first chunk) onto the chunk's
        // first character.
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var charIndex = 0
        do {
          // The mask repeats every seven characters and is combined with blobKey, so the same
          // encoded character decodes differently depending on its place in the chunk.
          val mask = when (charIndex % 7) {
            0 -> 33
            1 -> 93
            2 -> 23
            3 -> 84
            4 -> 41
            5 -> 82
            else -> 120
          }
          chars[charIndex] = (chars[charIndex].code xor (blobKey xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        // Interned so that equal strings share one instance; count then moves on to the next slot.
        chunks[count++] = String(chars).intern()
        // Now points at the character after the chunk, which holds the next chunk's length if the
        // blob goes on.
        position += chunkLength
        if (position < blobLength) {
          // the next character holds the length of the following chunk
          chunkLength = blob[position].code
          continue
        }
        // Past the end of a blob: stop after the second one, otherwise switch to the second blob
        // with its own key and a first chunk length of 16.
        if (lastBlob) {
          break
        }
        blob = ""
        blobLength = "".length
        chunkLength = 16
        position = -1
        blobKey = 83
        lastBlob = true
      }
      // Must come before the EP assignment, because decodeString reads encodedStrings.
      encodedStrings = chunks
      EP = ExtensionPointName(decodeString(2003536020 - 9456, -2003536020 - -27734, 107058358337072L.toInt()))
    }

    // Returns the first non-null context from the registered providers, in extension order, or
    // null if none of them answers.
    fun getPointContext(point: RelativePoint, desiredSize: Dimension?): BePopupContext? {
      if (point.originalPoint is GuestPoint) {
        // If the original point is an instance of GuestPoint, we just return a mouse position context.
        return BeMousePositionPopupContext()
      }
      for (provider in EP.extensions) {
        val context = provider.tryGetContext(point, desiredSize)
        if (context != null) {
          return context
        }
      }
      return null
    }

    fun getPositionFromRelativePoint(
      ownerId: String,
      point: RelativePoint,
      contentDesiredSize: Dimension?,
    ): BePopupPoint {
      // The owner's size picks the path: when both sides are positive, the owner's anchors can be
      // matched; when either side is zero or negative, the distance check on the raw coordinates
      // is used instead.
      val (ownerPos, contentPos) = point.originalComponent.let {
        val pointX = point.originalPoint.x
        val pointY = point.originalPoint.y
        if (it.size.width > 0 && it.size.height > 0) {
          getPositionFromExistingVisibleOwner(pointX, pointY, it.size, contentDesiredSize)
        } else {
          getPositionFromNonExistingOrNonVisibleOwner(pointX, pointY, contentDesiredSize)
        }
      }
      return BePopupPoint(ownerId, ownerPos, contentPos)
    }

    // Used when the owner has no size, e.g. it is no longer visible.
    fun getPositionFromNonExistingOrNonVisibleOwner(
      x: Int,
      y: Int,
      contentDesiredSize: Dimension?,
    ): Pair<BeComponentPosition, BeComponentPosition> {
      // A point closer than this to an edge counts as touching it.
      val minMouseHintDistance = 10

      var ownerPosition = UNDEFINED
      var contentPosition = UNDEFINED

      // Near the left edge: within 10 of the top gives top-left for both; y at -10 or below gives
      // the owner's bottom-left with the content's top-left; y of 10 or more leaves both
      // UNDEFINED.
      if (abs(x) < minMouseHintDistance) {
        if (abs(y) < minMouseHintDistance) {
          ownerPosition = TOP_LEFT
          contentPosition = TOP_LEFT
        } else if (y < minMouseHintDistance) {
          ownerPosition = BOTTOM_LEFT
          contentPosition = TOP_LEFT
        }
      } else if (x - (contentDesiredSize?.width ?: 0) < minMouseHintDistance) {
        ownerPosition = BOTTOM_RIGHT
        contentPosition = TOP_RIGHT
      }
      // Any case not matched above returns UNDEFINED for both.
      return ownerPosition to contentPosition
    }

    fun getPositionFromExistingVisibleOwner(
      x: Int,
      y: Int,
      ownerDesiredSize: Dimension,
      contentDesiredSize: Dimension?,
    ): Pair<BeComponentPosition, BeComponentPosition> {
      // A missing content size becomes 0 by 0, so only the point's own offset is matched against
      // the owner's anchors.
      val desiredSize = contentDesiredSize ?: Dimension()
      val position = getPosition(x, y, ownerDesiredSize, desiredSize)

      // If either axis finds no anchor pair, both positions are UNDEFINED.
      return position ?: (UNDEFINED to UNDEFINED)
    }

    /**
     * Gets anchors for popup based on the size of the owner,
     * popup size and point relative to owner
     */
    private fun getPosition(
      x: Int, // relative to owner
      y: Int, // relative to owner
      ownerSize: Dimension,
      popupSize: Dimension,
    ): Pair<BeComponentPosition, BeComponentPosition>? {
      // Each axis is solved on its own; a failure on x returns null before y is tried.
      val (anchorX, anchorPopupX) = findAnchors(x, ownerSize.width, popupSize.width) ?: return null
      val (anchorY, anchorPopupY) = findAnchors(y, ownerSize.height, popupSize.height) ?: return null

      // The owner's x and y anchors and the popup's x and y anchors are combined separately,
      // giving the owner position first and the popup position second.
      val ownerPosition = Anchor.toPosition(anchorX, anchorY)
      val popupPosition = Anchor.toPosition(anchorPopupX, anchorPopupY)

      return Pair(ownerPosition, popupPosition)
    }

    // Tries owner anchors in the outer loop and popup anchors in the inner loop, both in
    // Anchor.entries order. It returns the first pair whose owner offset lies within tolerance of
    // popupOffset plus the popup anchor's offset, or null if none does. For example, with an owner
    // anchor value of 1, a popup anchor value of 0, ownerSide 100 and popupOffset 95, the
    // difference is 100 - 95 = 5, which is under 10, so that pair is returned.
    private fun findAnchors(
      popupOffset: Int,
      ownerSide: Int,
      popupSide: Int,
      tolerance: Int = 10,
    ): Pair<Anchor, Anchor>? =
      Anchor.entries
        .firstNotNullOfOrNull { ownerAnchor ->
          Anchor.entries.firstNotNullOfOrNull { popupAnchor ->
            val ownerOffset = ownerSide * ownerAnchor.value
            val anchorsEdge = popupSide * popupAnchor.value
            val candidate = popupOffset + anchorsEdge
            val difference = ownerOffset - candidate
            when {
              // The comparison is strict, so a difference of exactly 10 does not match.
              abs(difference) < tolerance -> ownerAnchor to popupAnchor
              else -> null
            }
          }
        }

    // Turns one slot of encodedStrings into text. The slot is (first xor key xor 0x5d93) masked to
    // 16 bits, and it must name a filled slot below eight; a cached result is returned at once.
    private fun decodeString(first: Int, second: Int, key: Int): String {
      val index = (first xor key xor 0x5d93) and 0xffff
      decodedStrings[index]?.let { return it }
      // Works on a fresh copy of the chunk's characters, leaving encodedStrings unchanged.
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded character selects a starting offset from this table.
      val offset = when (chars[0].code and 0xff) {
        0 -> 235
        1 -> 181
        2 -> 61
        3 -> 117
        4 -> 199
        5 -> 128
        6 -> 15
        7 -> 169
        8 -> 65
        9 -> 36
        10 -> 16
        11 -> 24
        12 -> 194
        13 -> 231
        14 -> 77
        15 -> 217
        16 -> 75
        17 -> 236
        18 -> 124
        19 -> 125
        20 -> 8
        21 -> 203
        22 -> 32
        23 -> 208
        24 -> 23
        25 -> 19
        26 -> 150
        27 -> 64
        28 -> 95
        29 -> 4
        30 -> 229
        31 -> 137
        32 -> 255
        33 -> 105
        34 -> 41
        35 -> 21
        36 -> 213
        37 -> 245
        38 -> 139
        39 -> 197
        40 -> 104
        41 -> 20
        42 -> 171
        43 -> 13
        44 -> 39
        45 -> 157
        46 -> 168
        47 -> 230
        48 -> 80
        49 -> 127
        50 -> 243
        51 -> 196
        52 -> 113
        53 -> 192
        54 -> 179
        55 -> 66
        56 -> 69
        57 -> 241
        58 -> 1
        59 -> 221
        60 -> 146
        61 -> 29
        62 -> 182
        63 -> 252
        64 -> 78
        65 -> 140
        66 -> 106
        67 -> 178
        68 -> 141
        69 -> 131
        70 -> 56
        71 -> 70
        72 -> 234
        73 -> 59
        74 -> 152
        75 -> 185
        76 -> 74
        77 -> 12
        78 -> 162
        79 -> 205
        80 -> 42
        81 -> 195
        82 -> 2
        83 -> 115
        84 -> 72
        85 -> 247
        86 -> 6
        87 -> 190
        88 -> 84
        89 -> 215
        90 -> 242
        91 -> 98
        92 -> 108
        93 -> 47
        94 -> 145
        95 -> 189
        96 -> 173
        97 -> 250
        98 -> 147
        99 -> 11
        100 -> 5
        101 -> 109
        102 -> 223
        103 -> 43
        104 -> 51
        105 -> 94
        106 -> 237
        107 -> 44
        108 -> 33
        109 -> 96
        110 -> 156
        111 -> 122
        112 -> 191
        113 -> 180
        114 -> 200
        115 -> 63
        116 -> 134
        117 -> 219
        118 -> 85
        119 -> 45
        120 -> 26
        121 -> 158
        122 -> 246
        123 -> 153
        124 -> 176
        125 -> 249
        126 -> 27
        127 -> 100
        128 -> 9
        129 -> 116
        130 -> 167
        131 -> 142
        132 -> 123
        133 -> 172
        134 -> 220
        135 -> 130
        136 -> 183
        137 -> 81
        138 -> 53
        139 -> 165
        140 -> 38
        141 -> 163
        142 -> 164
        143 -> 186
        144 -> 175
        145 -> 144
        146 -> 67
        147 -> 25
        148 -> 49
        149 -> 151
        150 -> 210
        151 -> 254
        152 -> 188
        153 -> 239
        154 -> 135
        155 -> 68
        156 -> 112
        157 -> 82
        158 -> 177
        159 -> 129
        160 -> 155
        161 -> 114
        162 -> 218
        163 -> 30
        164 -> 160
        165 -> 0
        166 -> 198
        167 -> 55
        168 -> 238
        169 -> 89
        170 -> 88
        171 -> 211
        172 -> 107
        173 -> 224
        174 -> 119
        175 -> 126
        176 -> 244
        177 -> 17
        178 -> 97
        179 -> 62
        180 -> 161
        181 -> 202
        182 -> 28
        183 -> 154
        184 -> 216
        185 -> 201
        186 -> 193
        187 -> 92
        188 -> 222
        189 -> 149
        190 -> 40
        191 -> 170
        192 -> 54
        193 -> 86
        194 -> 3
        195 -> 148
        196 -> 251
        197 -> 159
        198 -> 71
        199 -> 174
        200 -> 14
        201 -> 35
        202 -> 101
        203 -> 103
        204 -> 52
        205 -> 240
        206 -> 187
        207 -> 18
        208 -> 227
        209 -> 76
        210 -> 206
        211 -> 204
        212 -> 31
        213 -> 184
        214 -> 58
        215 -> 138
        216 -> 232
        217 -> 118
        218 -> 248
        219 -> 90
        220 -> 133
        221 -> 102
        222 -> 207
        223 -> 37
        224 -> 136
        225 -> 46
        226 -> 110
        227 -> 7
        228 -> 253
        229 -> 10
        230 -> 132
        231 -> 91
        232 -> 120
        233 -> 121
        234 -> 225
        235 -> 214
        236 -> 83
        237 -> 93
        238 -> 87
        239 -> 143
        240 -> 79
        241 -> 60
        242 -> 73
        243 -> 226
        244 -> 34
        245 -> 212
        246 -> 48
        247 -> 166
        248 -> 22
        249 -> 99
        250 -> 50
        251 -> 209
        252 -> 233
        253 -> 57
        254 -> 228
        else -> 111
      }
      // The low and high bytes of second xor key, each reduced by the offset and wrapped into
      // 0..255, seed the keys for even and odd positions. For example, a low byte of 10 with an
      // offset of 20 gives -10, which wraps to 246.
      val combined = second xor key
      var evenKey = (combined and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((combined and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each character is XORed with the key for its parity. That key is then rotated right by
      // three bits within a byte and XORed with the decoded character, so each character depends
      // on the earlier ones at the same parity. For example, a key of 9 rotates to 33 before that
      // XOR.
      for (charIndex in chars.indices) {
        if (charIndex % 2 == 0) {
          chars[charIndex] = (chars[charIndex].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[charIndex].code) and 0xff
        } else {
          chars[charIndex] = (chars[charIndex].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[charIndex].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return this instance without
      // decoding again.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }

  }
}
