/*
 * Provides a lookup of a project's ConnectionService, a two-level feature flag check, a registry
 * string read and a retry loop with exponential backoff. Every registry key and message text these
 * methods use comes from decodeString. decodeString takes an entry from the companion's
 * encodedStrings table, transforms it on first use and caches the result in decodedStrings. The
 * companion's init fills encodedStrings before any call can reach decodeString.
 */
package com.jetbrains.rdserver.R

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.time.delay
import java.time.Duration
import kotlin.math.pow

class RdServerFeatures private constructor() {

  fun getServiceOrThrow(project: Project): ConnectionService {
    // toInt() keeps only the low 32 bits of this Long. The result is passed as mix and selects the
    // three message pieces.
    val key = 76872044548888L
    // Throws when the service is absent. The message includes the service class name, the project
    // and the class loader.
    return project.getService(ConnectionService::class.java) ?: throw IllegalStateException(decodeString(719967510 - 62201, 719836440 + 44668, key.toInt()) +
                                                                                           ConnectionService::class.java.name +
                                                                                           decodeString(
                                                                                             719967510 - 62200,
                                                                                             -719836440 - 57350, key.toInt()) + project + decodeString(
                                                                                             719967510 - 62199, -719967510 + 55973,
                                                                                             key.toInt()) + ConnectionService::class.java.classLoader)
  }

  fun isFeatureEnabled(): Boolean {
    val key = 34098965251045L
    // Both checks must pass. The IDE registry flag is read first, then the OS registry config,
    // which is called with true as its second argument.
    if (Registry.`is`(decodeString(1219868490 + 48027, 1219868490 + 43642, key.toInt()))) {
      return ConnectionService.osRegistryConfig().`is`(decodeString(1219868490 + 48026, 1219868490 + 39745, key.toInt()), true)
    }
    else {
      return false
    }
  }

  fun getRegistryStringOrNull(): String? {
    val key = 80081050229671L
    // A blank value, including one that is only whitespace, becomes null, so callers need only a
    // null check.
    return Registry.stringValue(decodeString(1385016690 - 33485, 1385016690 - 17804, key.toInt())).let { if (it.isBlank()) null else it }
  }

  /**
   * Helper function to perform actions with retries and exponential backoff.
   * @param tries Number of retry attempts
   * @param expBaseSeconds Base for exponential backoff
   * @param onActionFailed Optional log message for failed attempts and the final failure
   * @param action The action to perform. Should throw on failure to trigger retry.
   */
  suspend fun retryWithBackoff(
    expBaseSeconds: Double,
    tries: Int,
    onActionFailed: String? = null,
    action: () -> Unit,
  ) {
    val key = 82577417716159L
    var lastError: Throwable? = null
    // Makes up to tries + 1 attempts: one first attempt plus tries retries. With tries = 0 there
    // is a single attempt and no delay.
    for (attempt in 1..(1 + tries)) {
      try {
        action()
        return // Success
      } catch (e: Throwable) {
        // Each failure is logged at info level and kept, so the final warning can show the last
        // cause.
        lastError = e
        Logger.getInstance(RdServerFeatures::class.java)
          .info(onActionFailed ?: decodeString(-1918471590 - 16808, -1918471590 - 12347, key.toInt()), e)
      }

      // Skips the sleep after the last attempt. After attempt n the wait is expBaseSeconds^n
      // truncated to whole seconds. For example, base 2.0 with tries 3 waits 2, 4 and 8 seconds
      // between the four attempts.
      if (attempt < tries + 1) {
        delay(Duration.ofSeconds(expBaseSeconds.pow(attempt).toLong()))
      }
    }
    // Reached only when every attempt threw. The failure is logged, not rethrown, so the caller
    // gets no sign of it.
    Logger.getInstance(RdServerFeatures::class.java)
      .warn(onActionFailed ?: decodeString(-1918471590 - 16803, 1918471590 + 6164, key.toInt()), lastError)
  }

  private companion object {
    /**
     * Seven-entry mask that init cycles over the character positions of each entry.
     */
    private val PACKED_KEY = intArrayOf(94, 29, 30, 72, 64, 22, 65)

    /**
     * 256-entry table indexed by the low byte of an entry's first character. It gives the shift
     * that decodeString subtracts from both key bytes.
     */
    private val SHIFTS = intArrayOf(
      53, 13, 156, 122, 75, 58, 32, 33, 39, 164, 241, 37, 135, 169, 139, 27,
      192, 101, 224, 210, 25, 23, 15, 195, 152, 73, 150, 223, 129, 1, 208, 250,
      41, 48, 181, 54, 92, 161, 98, 204, 172, 182, 141, 155, 16, 126, 225, 5,
      102, 97, 20, 87, 120, 237, 52, 59, 62, 232, 10, 235, 227, 64, 83, 144,
      167, 154, 9, 207, 18, 132, 243, 180, 51, 177, 233, 6, 149, 196, 228, 214,
      95, 121, 247, 89, 190, 143, 219, 69, 0, 31, 246, 96, 65, 30, 162, 94,
      211, 138, 133, 226, 104, 234, 198, 236, 68, 78, 217, 142, 77, 49, 189, 55,
      22, 231, 254, 70, 103, 72, 124, 84, 76, 186, 146, 173, 47, 158, 38, 174,
      115, 29, 166, 8, 168, 105, 79, 117, 194, 130, 248, 107, 245, 213, 26, 2,
      134, 230, 12, 165, 197, 111, 81, 3, 74, 110, 40, 255, 44, 176, 67, 159,
      109, 238, 128, 163, 209, 36, 148, 203, 212, 100, 215, 249, 140, 171, 24, 14,
      184, 205, 201, 42, 188, 108, 45, 71, 99, 80, 93, 179, 119, 86, 178, 229,
      136, 116, 206, 90, 242, 123, 4, 63, 193, 82, 35, 191, 151, 60, 185, 252,
      127, 244, 131, 34, 153, 253, 17, 43, 160, 114, 118, 106, 137, 21, 46, 222,
      112, 57, 125, 66, 199, 221, 147, 56, 85, 11, 61, 220, 157, 88, 19, 91,
      251, 170, 113, 145, 216, 175, 183, 28, 239, 240, 50, 202, 200, 7, 187, 218
    )

    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(14)
      var count = 0
      // Each block starts with an entry of fixed length; every later entry is prefixed by its length
      for ((data, firstLength) in listOf("" to 7, "" to 34)) {
        var length = firstLength
        var position = 0
        while (true) {
          val chars = data.substring(position, position + length).toCharArray()
          var k = 0
          do {
            // Position k is XORed with 81 xor PACKED_KEY[k % 7], so the mask repeats every seven
            // characters.
            chars[k] = (chars[k].code xor (81 xor PACKED_KEY[k % 7])).toChar()
            k++
          } while (k < chars.size)
          strings[count++] = String(chars).intern()
          position += length
          if (position >= data.length) break
          // The character after an entry holds the next entry's length, and position then moves
          // past that character.
          length = data[position].code
          position++
        }
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(14)
    }

    // Decodes an entry lazily and caches it
    private fun decodeString(slotKey: Int, charKey: Int, mix: Int): String {
      // The slot index is built from slotKey, mix and a fixed constant, and kept to 16 bits. It
      // must land in 0..13, or the array access throws.
      val index = (slotKey xor mix xor 0x7104) and 0xffff
      var value = decodedStrings[index]
      if (value == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = SHIFTS[chars[0].code and 0xff]
        val mixed = charKey xor mix
        var low = (mixed and 0xff) - shift
        // Wraps a negative difference back into 0..255. For example, low byte 0x10 with shift 0x20
        // gives -16, which is stored as 240.
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        for (k in chars.indices) {
          if (k % 2 == 0) {
            chars[k] = (chars[k].code xor low).toChar()
            // Rotates the byte right by three within 8 bits, then XORs in the character just
            // produced. Each output therefore depends on all earlier characters of the same
            // parity. For example, low 1 becomes 32 before the XOR.
            low = ((low ushr 3 or (low shl 5)) xor chars[k].code) and 0xff
          }
          else {
            chars[k] = (chars[k].code xor high).toChar()
            high = ((high ushr 3 or (high shl 5)) xor chars[k].code) and 0xff
          }
        }
        // Because the result is interned and cached, later calls with the same index return it
        // without repeating the work.
        value = String(chars).intern()
        decodedStrings[index] = value
      }
      return value
    }
  }
}
