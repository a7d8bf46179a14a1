/*
 * Keeps a one-item clipboard for a single remote guest session and relays local copies to the
 * other side. setContents stores the latest transferable, bumps a version counter and, unless the
 * content came in through applyChange, schedules an EDT task that fires RdAddHistoryItemToTop on
 * the session's clipboard-change signal. That task fires only if no later setContents ran in the
 * meantime. For a controller session on the EDT inside a modal context, reads come from the shared
 * ClipboardSynchronizer, and writes are mirrored there as well. History, kill-ring and stack
 * operations are reduced to that single stored item or do nothing.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ClientCopyPasteManager
import com.intellij.ide.ClipboardSynchronizer
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.util.ui.EDT
import com.jetbrains.rd.ide.model.RdAddHistoryItemToTop
import com.jetbrains.rd.ide.model.RdClipboardChange
import com.jetbrains.rd.ide.stringContent
import com.jetbrains.rdserver.core.RemoteAppSession
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.util.function.Predicate

class GuestCopyPasteManager(private val session: RemoteAppSession) : ClientCopyPasteManager {
  companion object {
    fun getInstance(session: RemoteAppSession): GuestCopyPasteManager {
      // The cast succeeds only when this class is the ClientCopyPasteManager service registered
      // for the session; any other implementation makes it throw ClassCastException.
      return (session as ClientSession).service<ClientCopyPasteManager>() as GuestCopyPasteManager
    }

    /**
     * An 11-entry table filled once by the companion's init; decodeString reads it by index.
     */
    private val encodedStrings: Array<String?>
    /**
     * Starts all null and is filled lazily, one entry per first decodeString call for that index.
     */
    private val decodedStrings: Array<String?>

    /**
     * Fills the table in two passes, one per blob. Each segment is XORed character by character
     * with the pass seed combined with a key that cycles every seven positions, and the character
     * after a segment gives the length of the next segment.
     */
    init {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var segmentLength = 7
      var position = -1
      var xorSeed = 30
      var secondBlob = false
      while (true) {
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          val key = when (index % 7) {
            0 -> 43
            1 -> 26
            2 -> 115
            3 -> 16
            4 -> 58
            5 -> 36
            else -> 5
          }
          chars[index] = (chars[index].code xor (xorSeed xor key)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < blobLength) {
          segmentLength = blob[position].code
          continue
        }
        if (secondBlob) break
        secondBlob = true
        blob = ""
        blobLength = blob.length
        segmentLength = 6
        position = -1
        xorSeed = 117
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(11)
    }

    // Decodes one entry of the encoded string table and caches the result
    private fun decodeString(indexKey: Int, seedKey: Int, sharedKey: Int): String {
      val index = (indexKey xor sharedKey xor 0xffffd1ff.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first character's low byte selects a start value from this 256-way table, and both
        // running keys are derived from that value.
        val start = when (chars[0].code and 0xff) {
          0 -> 47
          1 -> 102
          2 -> 90
          3 -> 238
          4 -> 198
          5 -> 190
          6 -> 170
          7 -> 161
          8 -> 116
          9 -> 255
          10 -> 54
          11 -> 31
          12 -> 226
          13 -> 249
          14 -> 27
          15 -> 130
          16 -> 66
          17 -> 110
          18 -> 12
          19 -> 245
          20 -> 0
          21 -> 220
          22 -> 189
          23 -> 124
          24 -> 207
          25 -> 24
          26 -> 43
          27 -> 95
          28 -> 235
          29 -> 192
          30 -> 144
          31 -> 55
          32 -> 39
          33 -> 244
          34 -> 96
          35 -> 99
          36 -> 34
          37 -> 8
          38 -> 205
          39 -> 23
          40 -> 114
          41 -> 148
          42 -> 154
          43 -> 80
          44 -> 49
          45 -> 120
          46 -> 46
          47 -> 94
          48 -> 57
          49 -> 3
          50 -> 9
          51 -> 125
          52 -> 59
          53 -> 166
          54 -> 30
          55 -> 252
          56 -> 186
          57 -> 20
          58 -> 86
          59 -> 209
          60 -> 180
          61 -> 191
          62 -> 237
          63 -> 155
          64 -> 156
          65 -> 122
          66 -> 234
          67 -> 164
          68 -> 19
          69 -> 83
          70 -> 233
          71 -> 199
          72 -> 150
          73 -> 239
          74 -> 111
          75 -> 101
          76 -> 105
          77 -> 5
          78 -> 162
          79 -> 70
          80 -> 140
          81 -> 139
          82 -> 163
          83 -> 172
          84 -> 42
          85 -> 33
          86 -> 136
          87 -> 177
          88 -> 13
          89 -> 247
          90 -> 158
          91 -> 113
          92 -> 160
          93 -> 73
          94 -> 21
          95 -> 215
          96 -> 121
          97 -> 176
          98 -> 230
          99 -> 153
          100 -> 248
          101 -> 38
          102 -> 146
          103 -> 52
          104 -> 250
          105 -> 213
          106 -> 147
          107 -> 48
          108 -> 178
          109 -> 203
          110 -> 65
          111 -> 221
          112 -> 71
          113 -> 219
          114 -> 84
          115 -> 16
          116 -> 196
          117 -> 119
          118 -> 138
          119 -> 74
          120 -> 92
          121 -> 129
          122 -> 103
          123 -> 41
          124 -> 152
          125 -> 123
          126 -> 159
          127 -> 97
          128 -> 214
          129 -> 36
          130 -> 195
          131 -> 232
          132 -> 61
          133 -> 7
          134 -> 145
          135 -> 6
          136 -> 32
          137 -> 58
          138 -> 201
          139 -> 246
          140 -> 1
          141 -> 29
          142 -> 216
          143 -> 173
          144 -> 210
          145 -> 107
          146 -> 193
          147 -> 251
          148 -> 184
          149 -> 117
          150 -> 53
          151 -> 240
          152 -> 217
          153 -> 227
          154 -> 35
          155 -> 37
          156 -> 100
          157 -> 194
          158 -> 91
          159 -> 132
          160 -> 2
          161 -> 167
          162 -> 106
          163 -> 112
          164 -> 185
          165 -> 228
          166 -> 28
          167 -> 182
          168 -> 143
          169 -> 222
          170 -> 224
          171 -> 127
          172 -> 231
          173 -> 68
          174 -> 202
          175 -> 169
          176 -> 135
          177 -> 25
          178 -> 67
          179 -> 128
          180 -> 87
          181 -> 229
          182 -> 115
          183 -> 187
          184 -> 81
          185 -> 218
          186 -> 151
          187 -> 15
          188 -> 56
          189 -> 78
          190 -> 225
          191 -> 149
          192 -> 64
          193 -> 14
          194 -> 179
          195 -> 175
          196 -> 22
          197 -> 253
          198 -> 133
          199 -> 134
          200 -> 241
          201 -> 223
          202 -> 88
          203 -> 44
          204 -> 242
          205 -> 79
          206 -> 69
          207 -> 211
          208 -> 62
          209 -> 51
          210 -> 131
          211 -> 200
          212 -> 77
          213 -> 212
          214 -> 40
          215 -> 18
          216 -> 208
          217 -> 82
          218 -> 4
          219 -> 108
          220 -> 174
          221 -> 60
          222 -> 204
          223 -> 165
          224 -> 243
          225 -> 183
          226 -> 171
          227 -> 76
          228 -> 98
          229 -> 181
          230 -> 11
          231 -> 141
          232 -> 254
          233 -> 17
          234 -> 206
          235 -> 142
          236 -> 197
          237 -> 10
          238 -> 26
          239 -> 157
          240 -> 188
          241 -> 168
          242 -> 236
          243 -> 72
          244 -> 126
          245 -> 63
          246 -> 45
          247 -> 118
          248 -> 93
          249 -> 75
          250 -> 109
          251 -> 50
          252 -> 137
          253 -> 85
          254 -> 89
          else -> 104
        }
        val seed = seedKey xor sharedKey
        // The even-position key is the low byte of the seed minus start, and the odd-position key
        // is the seed's second byte minus start. Each is wrapped back into 0..255 when the
        // subtraction goes negative.
        var evenKey = (seed and 0xff) - start
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - start
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Combining ushr 3 and shl 5 under the 0xff mask rotates the 8-bit key right by three.
            // Each rotated key is then XORed with the character just produced, so every key
            // depends on all earlier output of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  /**
   * The only item this manager holds. getContents returns it outside the modal controller case,
   * and removeIf clears it.
   */
  private var recentTransferable: Transferable? = null
  /**
   * True only while applyChange runs setContents. This lets remote content be stored without being
   * sent back.
   */
  private var applyingRemoteChange: Boolean = false
  /**
   * Counts accepted setContents calls from -1, so the first call captures -1 and leaves 0.
   */
  var version = -1
    private set

  /**
   * Returns false when there are no contents or no flavors are passed, because any on an empty
   * array is false.
   */
  override fun areDataFlavorsAvailable(vararg flavors: DataFlavor): Boolean = contents?.let { contents ->
    flavors.any { flavor ->
      contents.isDataFlavorSupported(flavor)
    }
  }  == true

  override fun setContents(content: Transferable) {
    // Content without a string form is ignored entirely: it is not stored, does not bump the
    // version and is not sent.
    val s = content.stringContent ?: return
    // Captures the value before the increment. For example, with version at 4, the local copy is 4
    // and the field becomes 5. If nothing else runs, the EDT check 4 + 1 == 5 passes; a second
    // copy before the task runs makes the field 6, so only the newest copy is sent. Remote changes
    // also bump the field, so they suppress a pending local send.
    val version = this.version++
    recentTransferable = content
    // Remote content is stored and versioned, but it skips both the synchronizer write and the
    // send.
    if (applyingRemoteChange) return

    // This is the same condition getContents uses, so a copy made in a modal dialog can be read
    // back from the synchronizer there. The owner passed along is the manager resolved under the
    // local client id.
    if (session.isController && EDT.isCurrentThreadEdt() && LaterInvocator.isInModalContext()) {
      ClipboardSynchronizer.getInstance().setContent(content, ClientId.withClientId(ClientId.localId) {
        ClientCopyPasteManager.getCurrentInstance()
      })
    }

    runInEdt {
      if (version + 1 != this.version) return@runInEdt
      session.clientFlowModel.rdClipboardChange.fire(RdAddHistoryItemToTop(s))
    }
  }

  override fun lostOwnership(clipboard: Clipboard?, contents: Transferable?) {
    // Always throws IllegalStateException, with its message taken from the string table.
    throw IllegalStateException(decodeString(-172060666, -172038511, 86865885610492L.toInt()))
  }

  override fun getContents(): Transferable? {
    return when {
      // A controller on the EDT inside a modal context sees the shared synchronizer's contents
      // instead of recentTransferable.
      session.isController && EDT.isCurrentThreadEdt() && LaterInvocator.isInModalContext() -> {
        ClipboardSynchronizer.getInstance().contents
      }
      else -> recentTransferable
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> getContents(flavor: DataFlavor): T? {
    if (areDataFlavorsAvailable(flavor)) {
      return contents?.getTransferData(flavor) as T?
    }
    return null
  }

  /**
   * With no kill ring kept, both overloads do nothing.
   */
  override fun stopKillRings() { }

  override fun stopKillRings(document: Document) { }

  override fun getAllContents(): Array<Transferable> {
    // Yields at most one element, or an empty array when getContents returns null.
    return contents?.let { arrayOf(it) } ?: arrayOf()
  }

  override fun removeIf(predicate: Predicate<in Transferable>): Boolean {
    // Tests only the stored item and clears it when the predicate matches. Returns false when
    // nothing is stored, and leaves the synchronizer's contents untouched.
    return recentTransferable?.let { transferable ->
      predicate.test(transferable).also {
        if (it) {
          recentTransferable = null
        }
      }
    } ?: false

  }


  /**
   * With a single stored item there is no stack to reorder or trim, so both calls do nothing.
   */
  override fun removeContent(t: Transferable?) { }

  override fun moveContentToStackTop(t: Transferable?) { }

  /**
   * Applies a change that arrived from the other side. Only RdAddHistoryItemToTop is handled; any
   * other change type throws NotImplementedError.
   */
  fun applyChange(change: RdClipboardChange) {
    when (change) {
      is RdAddHistoryItemToTop -> StringSelection(change.string).let { selection ->
        require(!applyingRemoteChange) { decodeString(1622969213, -1622976575, 62490151180936L.toInt()) }
        // The finally block resets the flag even if setContents throws, so later local copies are
        // still sent.
        try {
          applyingRemoteChange = true
          setContents(selection)
        } finally {
          applyingRemoteChange = false
        }
      }
      else -> throw NotImplementedError()
    }
  }
}
