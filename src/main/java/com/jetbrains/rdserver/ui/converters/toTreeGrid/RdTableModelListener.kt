/*
 * Keeps a remote tree grid's top-level line list in step with a Swing JTable. The listener handles
 * events that span all columns: UPDATE reloads rows, INSERT adds rows, and DELETE removes them.
 * Each line is built through the loadRow callback, using the same index as the table row. A
 * private companion object decodes the text of the error raised for an insert beyond the end of
 * the list, and caches it.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JTable
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

/**
 * The children of table.fakeRoot are kept index-aligned with the component's rows, so child i
 * always holds the line loaded for row i.
 */
class RdTableModelListener(private val table: BeTreeGrid,
                           val component: JTable,
                           val lifetime: Lifetime,
                           val loadRow: (line: Int) -> BeTreeGridLine
                          )
  : TableModelListener {

  /**
   * Events for a single column are ignored, and so are event types other than UPDATE, INSERT and
   * DELETE.
   */
  override fun tableChanged(e: TableModelEvent) {
    when (e.column) {
      TableModelEvent.ALL_COLUMNS -> {
        val fakeRoot = table.fakeRoot

        when (e.type) {
          TableModelEvent.UPDATE -> {
            // Int.MAX_VALUE as last row means the whole table changed
            if (e.lastRow == Int.MAX_VALUE) {
              // A full rebuild clears the children first, then loads every current row in order,
              // so afterwards the child count equals component.rowCount.
              fakeRoot.children.clear()
              for (row in 0 until component.rowCount) {
                fakeRoot.children.add(loadRow(row))
              }
            }
            else {
              (e.firstRow..e.lastRow).forEach { row ->
                val treeGridLine = loadRow(row)
                // Assigning by index needs a child to exist at each row already. For example, rows
                // 2..4 replace children 2, 3 and 4 in place.
                fakeRoot.children[row] = treeGridLine
              }
            }
          }
          TableModelEvent.INSERT -> {
            val size = fakeRoot.children.size
            // A first row past the current size would leave a gap in the list, so it is rejected.
            // The message joins two decoded pieces with firstRow and size.
            if (e.firstRow > size) throw IllegalArgumentException(
              "${decryptString(-1965263580 - 20411, -1965263580 - 27700, 92610414518829L.toInt())}${e.firstRow}" +
              "${decryptString(-1965263580 - 20412, -1965263580 - 19237, 92610414518829L.toInt())}$size")
            // Appending at the end: with size 3, rows 3..5 become children 3, 4 and 5.
            if (e.firstRow == size) {
              (e.firstRow..e.lastRow).forEach { row ->
                val treeGridLine = loadRow(row)
                fakeRoot.children.add(treeGridLine)
              }
            }
            else {
              (e.firstRow..e.lastRow).forEach { row ->
                val treeGridLine = loadRow(row)
                // Rows are inserted in ascending order, so each lands just after the one before
                // it. With size 3, rows 1..2 go in at 1 and then 2, and the old children 1 and 2
                // move to 3 and 4.
                fakeRoot.children.add(row, treeGridLine)
              }
            }
          }
          // Rows are removed from last to first so that no removal shifts an index still to be
          // removed. For example, rows 1..2 remove 2 first, then 1.
          TableModelEvent.DELETE -> {
            (e.lastRow downTo e.firstRow).forEach { row ->
              fakeRoot.children.removeAt(row)
            }
          }
        }
      }
    }
  }

  private companion object {
    private val encodedStrings: Array<String?>
    /**
     * Holds one slot per index, so each string is decoded at most once.
     */
    private val decodedCache = arrayOfNulls<String>(6)

    private val CHUNK_KEYS = intArrayOf(59, 121, 46, 79, 30, 39, 81)

    private val KEY_OFFSETS = intArrayOf(
      17, 113, 76, 47, 56, 173, 222, 253, 155, 90,
      227, 199, 9, 7, 134, 248, 112, 74, 164, 188,
      233, 230, 161, 138, 135, 145, 41, 186, 195, 120,
      103, 79, 238, 40, 45, 77, 18, 167, 50, 189,
      191, 146, 237, 106, 154, 55, 118, 84, 182, 34,
      26, 214, 217, 232, 193, 46, 109, 208, 252, 32,
      69, 82, 119, 213, 122, 153, 130, 184, 249, 177,
      226, 19, 24, 10, 255, 22, 111, 86, 125, 228,
      123, 141, 54, 147, 137, 207, 42, 108, 158, 5,
      132, 1, 95, 180, 92, 107, 121, 210, 116, 91,
      162, 44, 8, 93, 179, 209, 246, 185, 114, 66,
      206, 220, 89, 205, 229, 48, 30, 70, 221, 198,
      250, 157, 28, 172, 201, 51, 187, 129, 218, 197,
      57, 142, 23, 100, 110, 62, 223, 126, 73, 78,
      219, 243, 215, 117, 203, 20, 245, 225, 169, 143,
      13, 25, 242, 166, 0, 174, 33, 31, 98, 27,
      67, 59, 235, 39, 231, 71, 80, 136, 4, 128,
      37, 124, 3, 170, 12, 102, 151, 241, 99, 16,
      97, 11, 183, 240, 75, 204, 211, 105, 101, 139,
      131, 63, 81, 254, 181, 239, 65, 171, 149, 144,
      68, 104, 244, 247, 156, 87, 152, 192, 88, 52,
      60, 176, 251, 202, 140, 53, 163, 178, 133, 165,
      196, 212, 72, 2, 148, 127, 216, 6, 96, 150,
      14, 115, 94, 43, 85, 38, 64, 49, 15, 175,
      234, 224, 194, 35, 190, 160, 236, 61, 159, 21,
      83, 58, 168, 36, 29, 200)

    init {
      val strings = arrayOfNulls<String>(6)
      var count = 0

      // A segment is a run of chunks; each chunk after the first is preceded by its length
      fun readSegment(data: String, firstLength: Int, key: Int) {
        var length = firstLength
        var pos = 0
        while (true) {
          val chars = data.substring(pos, pos + length).toCharArray()
          for (i in chars.indices) {
            // Each chunk is XORed with the segment key combined with CHUNK_KEYS, which repeat
            // every seven characters.
            chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= data.length) break
          // The character after a chunk gives the length of the next chunk as its code value.
          length = data[pos].code
          pos++
        }
      }

      readSegment("", 5, 38)
      readSegment("", 10, 98)
      encodedStrings = strings
    }

    fun decryptString(index: Int, key: Int, seed: Int): String {
      // The cache index is the low 16 bits of the three arguments XORed with a constant.
      val idx = (index xor seed xor 0x740) and 0xFFFF
      return decodedCache[idx] ?: run {
        val cs = encodedStrings[idx]!!.toCharArray()
        // The first character picks an offset. Even positions use k1, taken from the low byte of
        // key xor seed; odd positions use k2, from the second byte. Both are reduced by the offset
        // and wrapped into 0..255.
        val offset = KEY_OFFSETS[cs[0].code and 0xFF]
        val mixed = key xor seed
        var k1 = (mixed and 0xFF) - offset
        if (k1 < 0) k1 += 256
        var k2 = ((mixed and 0xFFFF) ushr 8) - offset
        if (k2 < 0) k2 += 256
        for (i in cs.indices) {
          if (i % 2 == 0) {
            cs[i] = (cs[i].code xor k1).toChar()
            // The key rotates right by three within a byte and then mixes in the decoded
            // character, so each output depends on the earlier ones at the same parity.
            k1 = (((k1 ushr 3) or (k1 shl 5)) xor cs[i].code) and 0xFF
          }
          else {
            cs[i] = (cs[i].code xor k2).toChar()
            k2 = (((k2 ushr 3) or (k2 shl 5)) xor cs[i].code) and 0xFF
          }
        }
        String(cs).intern().also { decodedCache[idx] = it }
      }
    }
  }
}
