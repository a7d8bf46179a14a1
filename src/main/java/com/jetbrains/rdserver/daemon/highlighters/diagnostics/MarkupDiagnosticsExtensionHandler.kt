/*
 * Answers two diagnostic requests about a document's markup highlighters, using an extension that
 * the markup contributor looks up under a key held in the companion. The key's name is built when
 * the class loads, from packed text that is unmasked into a small pool and then decoded lazily
 * with caching. consume registers one handler that returns full highlighter models and another
 * that returns only their ids, a count and the document version.
 */
package com.jetbrains.rdserver.daemon.highlighters.diagnostics

import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.HighlighterIdList
import com.jetbrains.rd.ide.model.HighlighterList
import com.jetbrains.rd.ide.model.MarkupDumpInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

/**
 * Handles the markup diagnostics extension on the backend side of the markup model protocol.
 */
class MarkupDiagnosticsExtensionHandler : BackendProtocolMarkupModelExtensionHandler {

  companion object {
    // Masks cycled over the characters of each packed chunk
    private val CHUNK_MASKS = intArrayOf(10, 93, 125, 100, 73, 98, 111)

    // Start key for decoding, picked by the low byte of an encoded string's first character
    private val FIRST_CHAR_KEYS = intArrayOf(
      200, 118, 142, 105, 110, 243, 177, 25, 90, 67, 45, 68, 92, 116, 148, 216,
      171, 100, 7, 222, 15, 52, 44, 157, 250, 230, 1, 16, 18, 120, 27, 254,
      69, 26, 73, 119, 123, 173, 169, 81, 242, 55, 160, 80, 50, 40, 172, 5,
      218, 136, 186, 28, 179, 152, 138, 23, 217, 192, 0, 38, 60, 144, 8, 167,
      107, 6, 246, 126, 166, 134, 225, 149, 102, 202, 62, 224, 247, 170, 61, 71,
      252, 184, 176, 12, 145, 63, 66, 124, 205, 139, 206, 74, 158, 20, 164, 188,
      30, 236, 32, 83, 180, 238, 140, 189, 220, 194, 197, 143, 251, 159, 187, 131,
      255, 201, 146, 121, 191, 153, 77, 168, 135, 106, 204, 41, 161, 101, 94, 151,
      87, 207, 59, 112, 117, 198, 51, 244, 141, 132, 147, 98, 47, 95, 214, 221,
      241, 34, 21, 17, 253, 229, 31, 111, 163, 233, 36, 178, 130, 24, 211, 53,
      154, 9, 190, 104, 155, 208, 35, 96, 103, 56, 86, 213, 234, 93, 13, 127,
      223, 109, 125, 22, 193, 133, 128, 237, 195, 215, 239, 232, 115, 19, 65, 174,
      29, 196, 209, 88, 75, 3, 49, 78, 4, 240, 122, 97, 82, 91, 183, 33,
      48, 199, 248, 203, 64, 2, 43, 72, 58, 156, 181, 37, 185, 165, 57, 150,
      89, 79, 129, 227, 113, 84, 42, 137, 210, 114, 39, 162, 235, 11, 46, 175,
      85, 212, 245, 182, 54, 76, 219, 226, 231, 99, 108, 14, 10, 249, 228, 70,
    )

    /**
     * Must stay above KEY, as must decodedStrings, because companion properties initialize in
     * order and building KEY reads both arrays.
     */
    private val encodedStrings: Array<String?> = unpackStrings()

    /**
     * Caches decoded results, with one slot per entry of encodedStrings.
     */
    private val decodedStrings = arrayOfNulls<String>(4)

    private val KEY = Key<MarkupDiagnostics>(decodeString(-859950270 - 14908, -859950270 - 18897, 82790649592278L.toInt()))

    /**
     * Gives false when the contributor has no extension under KEY or when its isDebugMode property
     * holds no value yet.
     */
    fun isDebugMode(contributor: BackendMarkupModelContributor): Boolean {
      val extension = contributor.getExtension(KEY)
      return extension?.isDebugMode?.valueOrNull ?: false
    }

    // Splits the packed text into length-prefixed chunks and unmasks each one
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(4)
      var count = 0
      // Each tuple gives packed text, the length of its first chunk and a mask applied to the
      // whole of that text.
      for ((packed, firstLength, mask) in listOf(Triple("", 8, 109), Triple("", 11, 113))) {
        var start = 0
        var length = firstLength
        while (true) {
          val chars = packed.substring(start, start + length).toCharArray()
          for (j in chars.indices) {
            // j % 7 cycles through the seven CHUNK_MASKS entries, so the eighth character of a
            // chunk reuses the first entry.
            chars[j] = (chars[j].code xor (mask xor CHUNK_MASKS[j % 7])).toChar()
          }
          result[count++] = String(chars).intern()
          start += length
          if (start >= packed.length) break
          // After each chunk, one character whose code is the next chunk's length is read, and
          // start moves past it.
          length = packed[start].code
          start++
        }
      }
      return result
    }

    // Decodes a pooled string once and caches the result
    private fun decodeString(slot: Int, mask: Int, seed: Int): String {
      // Only the low 16 bits of the mixed value are kept as the index into the four-entry pool.
      val index = (slot xor seed xor 0xffff80d3.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val startKey = FIRST_CHAR_KEYS[chars[0].code and 0xff]
      val mixed = mask xor seed
      // Subtraction wraps within a byte, so a low byte of 10 with a start key of 200 gives -190,
      // which becomes 66.
      var evenKey = ((mixed and 0xff) - startKey).let { if (it < 0) it + 256 else it }
      var oddKey = (((mixed and 0xffff) ushr 8) - startKey).let { if (it < 0) it + 256 else it }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Each key is rotated right by three bits within a byte and then mixed with the
          // character just decoded. A key of 1 rotates to 32 before that mixing.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      return String(chars).intern().also { decodedStrings[index] = it }
    }
  }

  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    // Returns without registering any handler when the contributor has no extension under KEY.
    val diagnostics = contributor.getExtension(KEY) ?: return

    // Builds a model for every registered marker at the current document version and drops each
    // marker for which createModel returns null.
    diagnostics.dumpAllHighlighters.set { _, _ ->
      val allRegistered = contributor.storage.allRegistered
      val version = contributor.currentDocumentVersion()
      RdTask.fromResult(
        HighlighterList(
          allRegistered
            .mapNotNull { marker -> contributor.createModel(marker, version) }
        )
      )
    }

    // Gives a lighter dump than dumpAllHighlighters: it holds only marker ids and builds no
    // models.
    diagnostics.dumpMarkupInfo.set { _, _ ->
      val ids = contributor.storage.allRegistered
        .map { marker -> marker.id }

      // Equals the size of ids, because the map step produces exactly one id for each registered
      // marker.
      val allHighlighters = ids.count()

      RdTask.fromResult(
        MarkupDumpInfo(
          HighlighterIdList(ids),
          allHighlighters,
          contributor.currentDocumentVersion(),
        )
      )
    }
  }
}
