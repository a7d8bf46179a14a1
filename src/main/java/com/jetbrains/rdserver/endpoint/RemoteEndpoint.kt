/*
 * Holds the connection settings for one remote endpoint (host, path, port, token, options, flags
 * and a label) as an immutable data class, and builds a readable text form of them in toString.
 * The labels between the values are not literal text: each comes from decodeString, which reads an
 * eight-entry table that the companion's init fills from packed chunks. Each table entry is
 * unmasked a second time on first use and cached, so toString depends on init having filled all
 * eight slots. Only the companion touches the two string tables.
 */
package com.jetbrains.rdserver.endpoint

import com.jetbrains.codeWithMe.options.EndpointOptions

/**
 * As a data class, equals, hashCode, copy and componentN cover all eight constructor properties;
 * six of them are nullable and none is checked here.
 */
internal data class RemoteEndpoint
constructor(
  val host: String?,
  val path: String?,
  val port: Int?,
  val token: String?,
  val options: EndpointOptions?,
  val secure: Boolean,
  val debug: Boolean,
  val label: String?
)
{
  // Appends each property after its label in declaration order; Kotlin string concatenation prints
  // null properties as the text null. Every call passes the same third argument, so only the first
  // two keys differ between labels.
  override fun toString(): String
  {
    // toInt keeps only the low 32 bits of this Long, and that value is the seed given to every
    // decodeString call below.
    val l = 51507094143578L
    // In each call the first key chooses the table slot through an XOR with the seed, and the
    // second key sets the starting unmask keys for that slot.
    return decodeString(-1846338103, -1846322500, l.toInt()) + host +
      decodeString(-1846338104, -1846338709, l.toInt()) + path +
      decodeString(-1846338101, -1846339662, l.toInt()) + port +
      decodeString(-1846338102, 1846335963, l.toInt()) + token +
      decodeString(-1846338099, -1846334162, l.toInt()) + options +
      decodeString(-1846338100, 1846317533, l.toInt()) + secure +
      decodeString(-1846338097, -1846341435, l.toInt()) + debug +
      decodeString(-1846338098, 1846329616, l.toInt()) + label + ""
  }

  companion object
  {
    // Eight slots, filled in order by init through nextIndex and read by index in decodeString;
    // its size must match decodedStrings and the number of labels toString asks for.
    private val encodedStrings: Array<String> = Array(8)
    { "" }
    // Fills the encrypted string table from the packed chunks, unmasking each chunk in place.
    init
    {
      // nextIndex counts filled slots; position and chunkLength walk through packed, where the
      // character just after each chunk gives the length of the next chunk.
      var nextIndex = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 30
      var position = -1
      outer@while (true)
      {
        var seed = 65
        position++
        var chunk = packed.substring(position, position + chunkLength)
        // Phase -1 marks the first packed source and phase 0 the second one; the when below uses
        // it to decide whether to change sources or stop once a source runs out.
        var phase = -1
        while (true)
        {
          val currentPhase = phase
          val chars = chunk.toCharArray()
          val charCount = chars.size
          var charIndex = 0
          var limit = charCount
          val buffer = chars
          val key = seed
          // A chunk of length 0 or 1 starts with the bound check turned off, so its first
          // character is unmasked before the loop checks for the end.
          var checkBounds = if (charCount <= 1) 0 else 1
          while (true)
          {
            if (checkBounds != 0)
            {
              val bound = limit
              limit = bound
              if (bound <= charIndex)
              {
                // The whole chunk has now been unmasked, so it is interned and stored in the next
                // slot.
                val value = String(buffer).intern()
                when (currentPhase)
                {
                  0 ->
                  {
                    encodedStrings[nextIndex++] = value
                    if ((position
                        + chunkLength)
                          .also{ position = it } < packedLength)
                    {
                      chunkLength = packed.get(position)
                        .code
                    }
                    else
                    {
                      // In the second phase, running past the end of packed ends the whole fill
                      // loop.
                      break@outer
                    }
                  }

                  else ->
                  {
                    encodedStrings[nextIndex++] = value
                    if ((position
                        + chunkLength)
                          .also{ position = it } < packedLength)
                    {
                      chunkLength = packed.get(position)
                        .code
                      continue@outer
                    }

                    // The first phase has run out, so the loop switches to a second source with a
                    // first chunk length of 24 and seed 104, and continues in phase 0.
                    packed = ""
                    packedLength = packed.length
                    chunkLength = 24
                    position = -1
                  }
                }
                seed = 104
                position++
                chunk = packed.substring(position, position + chunkLength)
                phase = 0
                break
              }
              checkBounds = 0
              continue
            }
            // Unmasks one character and moves charIndex forward; with the seeds used here (65,
            // then 104) the key is nonzero, so control always goes back to the bound check after
            // each character.
            var keyCopy = key
            var target = buffer
            var targetIndex = charIndex
            while (true)
            {
              val currentKey = keyCopy
              val original = target[targetIndex]
              // The mask repeats every 7 characters by charIndex; for example, charIndex 8 gives 8
              // % 7 = 1, so mask 9, and with seed 65 the character is XORed with 65 xor 9 = 72.
              val mask = when (
                (charIndex
                          % 7))
              {
                0 -> 45
                1 -> 9
                2 -> 5
                3 -> 50
                4 -> 26
                5 -> 3
                else -> 22
              }
              target[targetIndex] = (original.code
                          xor (currentKey xor mask)).toChar()
              charIndex++
              if (key != 0)
              {
                checkBounds = 1
                break
              }
              else{ keyCopy = key }
              target = buffer
              targetIndex = key
            }
          }
        }
      }



    }
    // Cache that runs parallel to encodedStrings; null means the slot has not been decoded yet.
    private val decodedStrings: Array<String?> = arrayOfNulls(8)
    // Decrypts the table entry selected by the keys and caches the result.
    private fun decodeString(indexKey: Int, cipherKey: Int, seed: Int): String
    {
      // Only the low 16 bits of the three-way XOR are kept; the result must land in 0..7 or the
      // array access throws.
      val index = (indexKey xor seed xor 0xffffdf93.toInt()
                and 65535)
      // Each slot is decoded only on its first request; after that, the interned string in the
      // cache is returned.
      if (RemoteEndpoint.Companion.decodedStrings[index] == null)
      {
        val chars = RemoteEndpoint.Companion.encodedStrings[index].toCharArray()
        // The low byte of the entry's first character picks a starting offset from a fixed table;
        // a byte of 255 falls to else and gives 0. The entry must not be empty, since chars[0] is
        // read.
        val offset = when ((chars[0].code
                        and 255))
        {
          0 -> 112
          1 -> 118
          2 -> 29
          3 -> 155
          4 -> 120
          5 -> 113
          6 -> 143
          7 -> 180
          8 -> 236
          9 -> 105
          10 -> 251
          11 -> 184
          12 -> 27
          13 -> 47
          14 -> 40
          15 -> 226
          16 -> 191
          17 -> 252
          18 -> 73
          19 -> 134
          20 -> 141
          21 -> 157
          22 -> 137
          23 -> 187
          24 -> 34
          25 -> 197
          26 -> 8
          27 -> 193
          28 -> 82
          29 -> 126
          30 -> 172
          31 -> 253
          32 -> 66
          33 -> 221
          34 -> 115
          35 -> 164
          36 -> 216
          37 -> 22
          38 -> 220
          39 -> 210
          40 -> 3
          41 -> 104
          42 -> 61
          43 -> 88
          44 -> 110
          45 -> 194
          46 -> 144
          47 -> 70
          48 -> 16
          49 -> 222
          50 -> 33
          51 -> 25
          52 -> 245
          53 -> 14
          54 -> 163
          55 -> 77
          56 -> 122
          57 -> 228
          58 -> 80
          59 -> 154
          60 -> 227
          61 -> 38
          62 -> 17
          63 -> 170
          64 -> 192
          65 -> 158
          66 -> 43
          67 -> 127
          68 -> 48
          69 -> 52
          70 -> 119
          71 -> 177
          72 -> 248
          73 -> 9
          74 -> 212
          75 -> 93
          76 -> 233
          77 -> 24
          78 -> 254
          79 -> 189
          80 -> 116
          81 -> 11
          82 -> 108
          83 -> 30
          84 -> 244
          85 -> 211
          86 -> 185
          87 -> 131
          88 -> 32
          89 -> 229
          90 -> 246
          91 -> 123
          92 -> 39
          93 -> 117
          94 -> 230
          95 -> 121
          96 -> 156
          97 -> 2
          98 -> 179
          99 -> 213
          100 -> 250
          101 -> 214
          102 -> 92
          103 -> 166
          104 -> 238
          105 -> 234
          106 -> 161
          107 -> 10
          108 -> 41
          109 -> 4
          110 -> 186
          111 -> 71
          112 -> 162
          113 -> 64
          114 -> 81
          115 -> 51
          116 -> 231
          117 -> 95
          118 -> 49
          119 -> 148
          120 -> 87
          121 -> 36
          122 -> 147
          123 -> 247
          124 -> 79
          125 -> 98
          126 -> 84
          127 -> 167
          128 -> 135
          129 -> 128
          130 -> 240
          131 -> 201
          132 -> 56
          133 -> 174
          134 -> 242
          135 -> 63
          136 -> 57
          137 -> 178
          138 -> 90
          139 -> 140
          140 -> 243
          141 -> 204
          142 -> 96
          143 -> 138
          144 -> 232
          145 -> 206
          146 -> 42
          147 -> 75
          148 -> 7
          149 -> 199
          150 -> 13
          151 -> 217
          152 -> 223
          153 -> 160
          154 -> 181
          155 -> 183
          156 -> 125
          157 -> 142
          158 -> 69
          159 -> 152
          160 -> 146
          161 -> 12
          162 -> 94
          163 -> 99
          164 -> 195
          165 -> 103
          166 -> 58
          167 -> 190
          168 -> 198
          169 -> 173
          170 -> 237
          171 -> 176
          172 -> 249
          173 -> 218
          174 -> 100
          175 -> 241
          176 -> 6
          177 -> 46
          178 -> 225
          179 -> 175
          180 -> 151
          181 -> 203
          182 -> 224
          183 -> 114
          184 -> 205
          185 -> 188
          186 -> 65
          187 -> 171
          188 -> 132
          189 -> 37
          190 -> 145
          191 -> 20
          192 -> 85
          193 -> 102
          194 -> 83
          195 -> 133
          196 -> 59
          197 -> 130
          198 -> 1
          199 -> 53
          200 -> 107
          201 -> 26
          202 -> 97
          203 -> 50
          204 -> 15
          205 -> 74
          206 -> 21
          207 -> 219
          208 -> 76
          209 -> 91
          210 -> 68
          211 -> 19
          212 -> 124
          213 -> 129
          214 -> 31
          215 -> 153
          216 -> 78
          217 -> 196
          218 -> 55
          219 -> 255
          220 -> 149
          221 -> 136
          222 -> 165
          223 -> 86
          224 -> 5
          225 -> 168
          226 -> 44
          227 -> 150
          228 -> 89
          229 -> 200
          230 -> 169
          231 -> 54
          232 -> 182
          233 -> 35
          234 -> 109
          235 -> 106
          236 -> 239
          237 -> 235
          238 -> 111
          239 -> 28
          240 -> 209
          241 -> 215
          242 -> 207
          243 -> 139
          244 -> 101
          245 -> 159
          246 -> 18
          247 -> 67
          248 -> 72
          249 -> 202
          250 -> 45
          251 -> 23
          252 -> 62
          253 -> 60
          254 -> 208
          else -> 0
        }
        // The even-position key is the low byte of cipherKey xor seed minus the offset, brought
        // back into 0..255; for example, a low byte of 10 with offset 112 gives -102, and adding
        // 256 makes it 154.
        var evenKey = ((cipherKey xor seed) and 255) -
            offset
        if (evenKey < 0)
        {
          evenKey += 256
        }
        // The odd-position key is worked out the same way, but from the second byte of cipherKey
        // xor seed.
        var oddKey = (((cipherKey xor seed) and 65535)
                  ushr 8) - offset
        if (oddKey < 0)
        {
          oddKey += 256
        }
        // Even and odd positions each keep their own key. After each character, that key is
        // rotated right by 3 within 8 bits and XORed with the character just decoded. For example,
        // key 154 rotates to 83, and after decoding 'a' (97) the next key is 83 xor 97 = 50.
        for (position in chars.indices)
        {
          if (position % 2 == 0)
          {
            chars[position] = (chars[position].code
                       xor evenKey).toChar()
            evenKey = ((evenKey ushr 3
                   or (evenKey shl 5))
                  xor chars[position].code) and 255
          }
          else
          {
            chars[position] = (chars[position].code
                       xor oddKey).toChar()
            oddKey = ((oddKey ushr 3
                   or (oddKey shl 5))
                  xor chars[position].code) and 255
          }
        }
        // The decoded text is interned before it is cached, so every label taken from one slot is
        // the same String instance.
        RemoteEndpoint.Companion.decodedStrings[index] = String(chars).intern()
      }
      // The slot is non-null at this point, because the branch above fills any slot that was still
      // empty.
      return RemoteEndpoint.Companion.decodedStrings[index]!!
    }
  }
}
