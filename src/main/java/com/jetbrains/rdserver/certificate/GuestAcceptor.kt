/*
 * Decides whether a connecting client is accepted and reports the outcome through a
 * CompletableFuture. The guest is accepted at once when the guest limit is not reached and the
 * handler can accept the certificate; otherwise the handler's interactive acceptance is awaited
 * and its answer is passed on. That answer becomes GuestLimit when it is a decline and the limit
 * is reached. Log texts come from EncodedStrings, which unpacks them when first used and decodes
 * and caches each one on first request.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.rdserver.connect.AcceptResult
import com.jetbrains.rdserver.connect.GuestLimiter
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture

/**
 * Each path through accept that returns normally completes result exactly once, and the caller
 * waits on that future.
 */
internal class GuestAcceptor(private val clientId: String,
                             private val handler: DisconnectHandler,
                             private val certificateInfo: CertificateInfo,
                             private val result: CompletableFuture<AcceptResult>,
                             private val request: ClientRequest) {

  suspend fun accept() {
    // Only the low 32 bits of the long are kept, and the same key is passed to every decode call
    // in this method.
    val key = 99395080186754L.toInt()
    DisconnectHandler.logger.debug(EncodedStrings.decode(946980750 + 27335, 946980750 + 30219, key) + clientId)
    val guestLimiter = handler.componentManager().service<GuestLimiter>()
    // Fast path: no acceptance round-trip is started, and the method returns so result is not
    // completed a second time.
    if (!guestLimiter.isLimitReached() && handler.canAccept(certificateInfo)) {
      DisconnectHandler.logger.info(EncodedStrings.decode(946980750 + 27331, -946980750 - 29390, key) + clientId +
                                    EncodedStrings.decode(946980750 + 27330, -946980750 - 26175, key) + certificateInfo.description())
      result.complete(AcceptResult.Accepted)
      return
    }

    // Suspends the coroutine until the handler's acceptance future completes; the limiter is then
    // queried again, so the check below sees the state at the time of the answer.
    val accepted = handler.startAcceptance(clientId, certificateInfo, request).await()

    // A decline while the guest limit is reached is reported as GuestLimit.
    if (handler.componentManager().service<GuestLimiter>().isLimitReached() && accepted == AcceptResult.Declined) {
      DisconnectHandler.logger.debug(EncodedStrings.decode(946980750 + 27342, -946980750 - 41487, key) + clientId +
                                     EncodedStrings.decode(946980750 + 27345, -946980750 - 44851, key) + AcceptResult.GuestLimit)
      result.complete(AcceptResult.GuestLimit)
    }
    else {
      // Any result other than a decline under the limit, including Accepted, is passed on
      // unchanged.
      DisconnectHandler.logger.debug(EncodedStrings.decode(946980750 + 27344, -946980750 - 36081, key) + clientId +
                                     EncodedStrings.decode(946980750 + 27339, -946980750 - 33674, key) + accepted)
      result.complete(accepted)
    }
  }
}

/** Holds the encoded literals of this file and decodes each one on first use. */
private object EncodedStrings {
  /**
   * Applied cyclically by unpack: chunk character i is XORed with key xor MASKS[i % 7].
   */
  private val MASKS = intArrayOf(95, 66, 75, 8, 102, 69, 3)
  /**
   * Indexed by the low byte of an entry's first character, so it holds 256 entries.
   */
  private val SHIFTS = intArrayOf(
    250, 156, 27, 2, 97, 233, 143, 213, 130, 132, 0, 19, 201, 182, 179, 78,
    112, 63, 74, 42, 113, 239, 125, 231, 202, 124, 237, 173, 244, 120, 136, 208,
    186, 133, 114, 17, 89, 31, 210, 43, 131, 87, 212, 15, 81, 80, 98, 170,
    23, 161, 214, 55, 73, 146, 86, 109, 66, 163, 134, 207, 152, 8, 85, 144,
    32, 94, 160, 188, 203, 13, 243, 35, 22, 96, 70, 46, 123, 121, 216, 88,
    3, 246, 49, 149, 14, 100, 242, 52, 69, 174, 200, 77, 254, 162, 252, 224,
    11, 253, 228, 99, 138, 157, 199, 56, 240, 104, 50, 245, 167, 180, 34, 25,
    230, 236, 128, 209, 159, 155, 71, 51, 165, 129, 36, 229, 151, 187, 206, 221,
    60, 175, 1, 241, 5, 103, 126, 106, 189, 119, 168, 193, 30, 218, 255, 181,
    64, 184, 220, 185, 53, 234, 58, 76, 251, 238, 145, 249, 223, 110, 232, 7,
    158, 135, 147, 247, 219, 54, 105, 38, 227, 169, 29, 116, 127, 24, 59, 150,
    75, 28, 41, 176, 140, 21, 37, 101, 122, 215, 225, 226, 62, 139, 39, 90,
    196, 16, 33, 177, 9, 4, 107, 79, 47, 117, 197, 194, 20, 183, 92, 72,
    211, 137, 235, 91, 217, 204, 118, 26, 153, 82, 192, 45, 102, 95, 108, 148,
    205, 67, 10, 190, 164, 68, 93, 18, 84, 61, 222, 172, 83, 111, 191, 166,
    57, 44, 115, 40, 154, 48, 65, 141, 6, 178, 12, 248, 198, 142, 195, 171)
  /**
   * Both arrays have 14 slots; an index of 14 or more throws, and decode fails on a slot that
   * unpack never filled.
   */
  private val encoded: Array<String?> = arrayOfNulls(14)
  private val decoded: Array<String?> = arrayOfNulls(14)

  init {
    val count = unpack("", ')'.code, 28, 0)
    unpack("", 0x12, 19, count)
  }

  // Splits a blob into length-prefixed chunks and stores each unmasked chunk.
  private fun unpack(blob: String, firstLength: Int, key: Int, start: Int): Int {
    var count = start
    var length = firstLength
    // Starts at -1 so the first increment lands on 0; later increments step past the length
    // character that precedes each chunk.
    var position = -1
    while (true) {
      position++
      val chars = blob.substring(position, position + length).toCharArray()
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor MASKS[index % 7])).toChar()
      }
      encoded[count++] = String(chars).intern()
      position += length
      if (position >= blob.length) return count
      // The character right after a chunk gives the next chunk's length.
      length = blob[position].code
    }
  }

  fun decode(first: Int, second: Int, key: Int): String {
    // Only the low 16 bits are kept; the result must be below 14.
    val index = (first xor key xor 0x59d7) and 0xffff
    decoded[index]?.let { return it }
    val chars = encoded[index]!!.toCharArray()
    val shift = SHIFTS[chars[0].code and 0xff]
    val mixed = second xor key
    // Subtracting the shift wraps into 0..255, for example 10 - 20 = -10, and adding 256 gives
    // 246.
    var even = (mixed and 0xff) - shift
    if (even < 0) {
      even += 256
    }
    var odd = ((mixed and 0xffff) ushr 8) - shift
    if (odd < 0) {
      odd += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor even).toChar()
        // The even-position key is rotated right by 3 bits within a byte and mixed with the
        // decoded character, for example 0x01 becomes 0x20 before the XOR.
        even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor odd).toChar()
        odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
      }
    }
    val value = String(chars).intern()
    // Cached so that later calls with the same index return without decoding again.
    decoded[index] = value
    return value
  }
}
