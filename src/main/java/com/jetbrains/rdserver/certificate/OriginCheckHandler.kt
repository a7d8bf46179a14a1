/*
 * Guards endpoints of the IDE's built-in HTTP server so that only requests whose page comes from a
 * lobby server can act on a download link. isSupported picks GET or POST requests on two stored
 * path prefixes while a registry flag is on. isOriginAllowed then checks the Origin or Referer
 * header against the lobby server and a required scheme. process reads the body as a URL, vets it
 * with isAllowedDownloadUrl, and either answers it or saves it. Every literal text is held in
 * encoded form, unpacked into a 48-slot array at class load and decoded lazily into a parallel
 * cache by decryptString.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.codeWithMe.launcher.LaunchNameBase
import com.intellij.codeWithMe.launcher.LauncherConnectionInfo
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteDev.downloader.CodeWithMeClientDownloader
import com.intellij.util.io.host
import com.intellij.util.io.origin
import com.intellij.util.io.referrer
import com.jetbrains.codeWithMe.model.LauncherSettings
import com.jetbrains.rd.platform.codeWithMe.users.CodeWithMeSystemSettings
import com.jetbrains.rdserver.handlers.RequestBodyProcessor
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send
import java.net.URI
import java.nio.CharBuffer
import kotlin.text.Charsets

class OriginCheckHandler : HttpRequestHandler() {
  /**
   * Property initializers here run top to bottom, so encryptedStrings and decryptedStrings must
   * stay above every val that calls decryptString, or the first call would meet uninitialized
   * arrays.
   */
  companion object {
    // Masks for unpacking the stored string chunks
    private val CHUNK_MASKS = intArrayOf(45, 12, 125, 10, 49, 114, 61)

    // Substitution table used when decoding a stored string
    private val SUBSTITUTION = intArrayOf(
      83, 41, 33, 211, 179, 148, 151, 165, 183, 119,
      121, 16, 224, 120, 150, 123, 206, 203, 185, 85,
      133, 173, 90, 47, 239, 139, 80, 59, 92, 212,
      245, 130, 91, 6, 31, 213, 37, 1, 14, 29,
      21, 61, 197, 192, 246, 249, 129, 138, 142, 81,
      108, 4, 124, 72, 153, 223, 68, 43, 22, 207,
      146, 215, 127, 255, 171, 169, 69, 116, 42, 248,
      50, 131, 208, 218, 73, 227, 137, 157, 141, 20,
      187, 51, 234, 7, 35, 177, 38, 26, 118, 160,
      11, 229, 102, 128, 40, 98, 204, 78, 163, 105,
      24, 36, 174, 253, 176, 159, 115, 77, 95, 97,
      230, 195, 48, 45, 140, 166, 193, 70, 175, 62,
      226, 196, 114, 87, 104, 161, 49, 94, 60, 186,
      10, 74, 221, 100, 154, 65, 136, 182, 231, 75,
      219, 99, 109, 86, 220, 243, 52, 236, 32, 34,
      232, 156, 205, 241, 190, 13, 180, 168, 101, 201,
      15, 143, 93, 54, 235, 64, 184, 58, 39, 27,
      111, 237, 225, 170, 113, 250, 12, 238, 25, 55,
      242, 222, 82, 194, 158, 244, 126, 17, 5, 66,
      252, 178, 135, 210, 3, 46, 247, 155, 149, 217,
      8, 251, 189, 198, 57, 164, 67, 125, 107, 88,
      110, 202, 76, 240, 18, 53, 134, 228, 103, 112,
      191, 117, 214, 56, 144, 28, 147, 44, 63, 79,
      199, 145, 30, 9, 96, 172, 106, 152, 122, 181,
      23, 0, 167, 209, 233, 2, 89, 188, 71, 19,
      216, 200, 162, 132, 254, 84
    )

    // Strings are stored encrypted and decoded on first use
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache indexed by the same slot as encryptedStrings; a null entry means that slot has not
     * been decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(48)

    /**
     * Each call passes an index, a key part and a seed; Long.toInt keeps only the low 32 bits of
     * the literal.
     */
    @JvmField
    val X_USER_AGENT: String = decryptString(-1413790964, 1413793429, 11589235543617L.toInt())

    @JvmField
    val ORIGIN_HEADER: String = decryptString(-1413790961, -1413794392, 11589235543617L.toInt())

    @JvmField
    val CUSTOM_HEADER: String = decryptString(-1413790962, 1413784051, 11589235543617L.toInt())

    private val LOG = Logger.getInstance(OriginCheckHandler::class.java)

    private const val X_CONTENT_TYPE: String = ""

    /**
     * Compiled once at class load; matches needs the whole path to fit the pattern, not just a
     * substring of it.
     */
    private val ALLOWED_PATH_PATTERN = Regex(decryptString(-1413790963, 1413807468, 11589235543617L.toInt()))

    /**
     * The second call starts at the count the first returned, so both blocks' strings sit back to
     * back in slot order.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(48)
      val count = unpackChunks("", 7, 121, strings, 0)
      unpackChunks("", 27, 69, strings, count)
      return strings
    }

    // Splits the data into length-prefixed chunks and unmasks each of them
    private fun unpackChunks(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // Starting at -1 makes the first increment land on 0; for later chunks the increment steps
      // past the one-char length prefix read at the end of the previous pass.
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        var j = 0
        do {
          // Each char is xored with the call's key combined with a mask chosen by its place mod 7,
          // so chars 0 and 7 share a mask.
          chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
          j++
        } while (j < chars.size)
        // intern makes equal strings share one instance.
        out[count++] = String(chars).intern()
        position += length
        // Stops once the cursor reaches the end of the data; otherwise the char under the cursor
        // gives the next chunk's length.
        if (position >= data.length) {
          return count
        }
        length = data[position].code
      }
    }

    /**
     * The slot is the low 16 bits of index xor seed xor a fixed mask, and callers must pick values
     * that land below 48, or the array lookups throw.
     */
    private fun decryptString(index: Int, keyPart: Int, seed: Int): String {
      val slot = (index xor seed xor 0xffffcd60.toInt()) and 0xffff
      val cached = decryptedStrings[slot]
      if (cached != null) {
        return cached
      }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first encoded char, cut to 8 bits, picks a shift from SUBSTITUTION that is taken off
      // both starting keys.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = keyPart xor seed
      // The low byte of keyPart xor seed seeds the key for even positions, and the next byte seeds
      // the one for odd positions; for example, a byte of 10 with a shift of 200 gives -190,
      // wrapped to 66.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The next key is the current one rotated right by 3 within 8 bits, xored with the char
          // just decoded; for example, key 1 becomes 32 before that xor. Each char thus depends on
          // all earlier chars of its parity, so a slot is only decoded whole, from the start.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

  /**
   * The registry lookup defaults to true, so a missing key leaves the handler on.
   */
  override fun isSupported(request: FullHttpRequest): Boolean {
    val seed = 36056094735139L.toInt()
    val defaultSupported = (
      Registry.`is`(decryptString(155727426, 155716728, seed), true) &&
        request.method() in arrayOf(HttpMethod.GET, HttpMethod.POST)
      )
    return defaultSupported &&
      (request.uri().startsWith(decryptString(155727424, -155741644, seed)) ||
        request.uri().startsWith(decryptString(155727430, -155733658, seed)))
  }

  override fun isOriginAllowed(request: HttpRequest): OriginCheckResult {
    val seed = 80613263353510L.toInt()
    // Origin is preferred and Referer is the fallback; a request with neither is refused before
    // any parsing.
    val origin = request.origin ?: request.referrer ?: run {
      LOG.warn(decryptString(-1022170175, -1022188392, seed))
      return OriginCheckResult.FORBID
    }
    // Dropping trailing slashes makes an origin ending in "/" compare the same as one without it,
    // which matters for the prefix test in isLobbyOrigin.
    val originTrimmed = origin.trimEnd('/')

    LOG.debug(decryptString(-1022170162, 1022187587, seed) + request.host +
              decryptString(-1022170161, -1022192783, seed) + originTrimmed)

    // Catching Throwable turns any parse failure into FORBID rather than an error escaping the
    // handler.
    val originUri = try {
          URI(originTrimmed)
    } catch (e : Throwable) {
        LOG.warn(decryptString(-1022170164, -1022175730, seed) + originTrimmed, e)
        return OriginCheckResult.FORBID
    }

    // Check if origin corresponds to a valid lobby server
    if (!isLobbyOrigin(originUri)) {
      return OriginCheckResult.FORBID
    }
    // Even a lobby host fails here if its scheme differs from the one stored string.
    val isValidAllowedOrigin = originUri.scheme == decryptString(-1022170163, 1022178122, seed)
    if (!isValidAllowedOrigin) {
      LOG.warn(decryptString(-1022170166, 1022186388, seed) + originUri.scheme +
               decryptString(-1022170165, -1022167049, seed) + originUri +
               decryptString(-1022170168, -1022192884, seed))
      return OriginCheckResult.FORBID
    }
    else {
      LOG.info(decryptString(-1022170167, -1022178282, seed) + originTrimmed)
      return OriginCheckResult.ALLOW
    }
  }

  /**
   * With an explicitly set lobby URL, the origin must match its host and port and its full text
   * must start with that URL. Otherwise only the host is looked up in the well-known domain list,
   * with scheme and port ignored.
   */
  private fun isLobbyOrigin(requestOriginUri: URI): Boolean {
    val seed = 132276030881768L.toInt()
    val lobbyUrl = CodeWithMeSystemSettings.lobbyUrl
    if (lobbyUrl.isSetExplicitly) {
      val supportedLobbyUrl = lobbyUrl.serverURL.toString()
      // Ports are compared as reported, so an origin that omits its port matches only a server URL
      // whose port is reported the same way.
      val sameHost = requestOriginUri.host == lobbyUrl.serverURL.host && requestOriginUri.port == lobbyUrl.serverURL.port
      if (sameHost && requestOriginUri.toString().startsWith(supportedLobbyUrl)) {
        return true
      }
      else {
        LOG.warn(decryptString(371913369, -371913502, seed) + supportedLobbyUrl +
                 decryptString(371913370, -371914400, seed) + requestOriginUri)
        return false
      }
    }
    else {
      if (CodeWithMeSystemSettings.wellKnownLobbyServersDomains.contains(requestOriginUri.host)) {
        return true
      }

      LOG.warn(decryptString(371913371, -371898205, seed) + requestOriginUri.host)
      return false
    }
  }

  /**
   * Checks run in order: parse, lobby host, path pattern, then resolving launch parameters and
   * validating each download URL; the first failure logs and returns false.
   */
  private fun isAllowedDownloadUrl(url: String): Boolean {
    val seed = 55201240404610L.toInt()
    LOG.info(decryptString(1974247414, 1974243172, seed) + url)

    val downloadLink = try {
      URI(url)
    } catch (e : Throwable) {
      LOG.warn(decryptString(1974247415, 1974248135, seed) + url, e)
      return false
    }

    if (!isLobbyOrigin(downloadLink)) {
      return false
    }

    // Leading slashes are stripped, so "/a" and "//a" both reach the pattern as "a".
    val meaningfulPart = downloadLink.path.trimStart('/')

    // validate path
    if (!ALLOWED_PATH_PATTERN.matches(meaningfulPart)) {
      LOG.warn(decryptString(1974247413, 1974266237, seed) + url +
               decryptString(1974247418, -1974252681, seed) + ALLOWED_PATH_PATTERN.pattern +
               decryptString(1974247419, -1974267154, seed) + meaningfulPart)
      return false
    }

    try {
      // Resolving may throw; the catch below maps any such failure to false and logs the URL and
      // message.
      val startupLink = LauncherConnectionInfo.fromUri(downloadLink)
      val hostBuild = ApplicationInfo.getInstance().build.toString()
      val launchParams = startupLink.resolve(LauncherSettings(hostBuild, LaunchNameBase.current()))

      if (!CodeWithMeClientDownloader.isValidDownloadUrl(launchParams.clientDownloadUrl())) {
        LOG.warn(decryptString(1974247417, -1974253310, seed) + launchParams.clientDownloadUrl())
        return false
      }

      // The second URL is optional and checked only when present
      val jreUrl = launchParams.jreDownloadUrl() ?: return true
      if (!CodeWithMeClientDownloader.isValidDownloadUrl(jreUrl)) {
        LOG.warn(decryptString(1974247422, 1974257360, seed) + jreUrl)
        return false
      }
      return true
    }
    catch (e : Throwable) {
      LOG.warn(decryptString(1974247423, -1974256577, seed) + url +
               decryptString(1974247420, -1974252789, seed) + e.message, e)
      return false
    }
  }

  /**
   * Returning false tells the caller the request was not handled here; both branches vet the body
   * as a download URL before acting on it.
   */
  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val seed = 56854094471021L.toInt()
    if (request.uri().startsWith(decryptString(-1612377556, 1612374211, seed))) {
      // The whole body, decoded as UTF-8, is the URL under test; nothing else in the request is
      // read.
      val requestBody = request.content().toString(Charsets.UTF_8)
      LOG.info(decryptString(-1612377553, -1612372479, seed) + requestBody)

      if (!isAllowedDownloadUrl(requestBody)) {
        return false
      }

      val response = ( DefaultFullHttpResponse(
      HttpVersion.HTTP_1_1,
      HttpResponseStatus.OK,
      ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(""), Charsets.UTF_8)))
      // The content type comes from a stored string, and send writes the response to the request's
      // channel.
      response.headers().set(HttpHeaderNames.CONTENT_TYPE, decryptString(-1612377559, -1612372626, seed))
      response.send(context.channel(), request)
      return true
    }
      else if (request.uri().startsWith(decryptString(-1612377557, -1612361473, seed))) {
        val requestBody = request.content().toString(Charsets.UTF_8)
        LOG.info(decryptString(-1612377558, -1612360311, seed) + requestBody)

        if (!isAllowedDownloadUrl(requestBody)) {
          return false
        }
        // Only this branch keeps the body, handing it to RequestBodyProcessor with a null first
        // argument before replying with an OK status.
        RequestBodyProcessor().save(null, requestBody)

        HttpResponseStatus.OK.send(context.channel(), request)
        return true
      }
      else return false
  }

}
