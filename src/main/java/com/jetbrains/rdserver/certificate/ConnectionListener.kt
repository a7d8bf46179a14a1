/*
 * Opens a server socket for incoming connections, hands accepting to a background loop, and ties
 * both to a Lifetime. listen fills in the loopback address and a free port searched from 5990,
 * then bindAndAccept binds, logs, starts a daemon thread running AcceptLoop, and registers close
 * and join on termination. If binding throws BindException, checkPorts first logs, on Linux only,
 * the ports PortCheckAction reports and the process PortProbeAction finds for each, and the
 * exception is then rethrown. Log texts come from a packed table that the companion's init unpacks
 * once and decodeString decodes lazily into a cache.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.rd.platform.codeWithMe.util.NetUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.runBlocking
import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

/**
 * Obtained through getInstance, which resolves it with service().
 */
@Service
class ConnectionListener {

  /**
   * Starting point for the free-port search when the caller gives no port.
   */
  private val defaultPort = 5990

  fun listen(
    lifetime: Lifetime,
    connectionManager: ConfirmationHost,
    address: InetAddress? = null,
    port: Int? = null,
    autoAcceptConnection: Boolean = false,
    acceptAnySession: Boolean = false,
    sessionTokenProvider: () -> Pair<String, ByteArray> = EmptySessionTokenProvider,
  ): Pair<InetAddress, Int> {
    val realAddress = address ?: Inet4Address.getLoopbackAddress()
    // An explicit port, including 0, skips the search and is passed straight to bind.
    val realPort = port ?: NetUtil.findFirstAvailablePort(realAddress, defaultPort)
    // The returned pair holds the caller's address (or loopback) and the port actually bound.
    return bindAndAccept(lifetime, realPort, connectionManager, autoAcceptConnection, acceptAnySession, realAddress, sessionTokenProvider)
  }

  private fun bindAndAccept(
    lifetime: Lifetime,
    port: Int,
    connectionManager: ConfirmationHost,
    autoAcceptConnection: Boolean,
    acceptAnySession: Boolean,
    address: InetAddress,
    sessionTokenProvider: () -> Pair<String, ByteArray>,
  ): Pair<InetAddress, Int> {
    val stringKey = 31924316466405L.toInt()
    // For port 0 or below the port suffix is left off the log line, because the real port is known
    // only after bind.
    val portString = if (port <= 0) "" else decodeString(175469731, 175463922, stringKey) + port
    logger.info(decodeString(175469728, 175464919, stringKey) + portString)
    val serverSocketChannel = ServerSocketChannel.open()
    // SO_REUSEADDR lets the port be rebound while an earlier socket on it is still in a wait
    // state.
    serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
    val socketAddress = InetSocketAddress(address, port)
    try {
      serverSocketChannel.bind(socketAddress)
    } catch (e: BindException) {
      // The diagnostics run before the rethrow, so the caller still gets the original
      // BindException.
      runBlocking { checkPorts(socketAddress) }
      throw e
    }
    // Read back after bind so that port 0 reports the port the OS picked.
    val resolvedSocketAddress = serverSocketChannel.localAddress as InetSocketAddress
    val resolvedPort = resolvedSocketAddress.port
    // Closing the channel on termination releases the port; under standard NIO rules a blocked
    // accept on a closed channel throws instead of waiting forever.
    lifetime.onTermination {
      serverSocketChannel.close()
    }
    logger.info(decodeString(175469742, 175445952, stringKey) + resolvedSocketAddress.hostString + resolvedPort)
    // A daemon thread, so a still-running accept loop does not keep the JVM alive.
    val acceptThread = thread(isDaemon = true, name = decodeString(175469743, 175466516, stringKey)) {
      AcceptLoop(
        port = resolvedPort,
        lifetime = lifetime,
        serverSocketChannel = serverSocketChannel,
        autoAcceptConnection = autoAcceptConnection,
        acceptAnySession = acceptAnySession,
        connectionManager = connectionManager,
        sessionTokenProvider = sessionTokenProvider,
      ).run()
    }
    // Termination waits for the accept thread to finish.
    lifetime.onTermination { acceptThread.join() }
    return address to resolvedPort
  }

  /**
   * Only logs; it never throws for a failed probe, because runSuspendAction turns such failures
   * into null.
   */
  private suspend fun checkPorts(socketAddress: InetSocketAddress) {
    val stringKey = 29194975438012L.toInt()
    val port = socketAddress.port
    if (!SystemInfo.isLinux) {
      logger.info(decodeString(-2082702091, -2082726622, stringKey))
      return
    }
    if (port <= 0) {
      logger.warn(decodeString(-2082702092, 2082703316, stringKey) + port)
      return
    }

    // null here means PortCheckAction threw, while an empty list means it ran and found nothing.
    val ports = runSuspendAction { PortCheckAction(port).run() }
    if (ports == null) {
      logger.warn(decodeString(-2082702093, -2082715749, stringKey) + port +
                  decodeString(-2082702094, -2082733806, stringKey))
      return
    }
    if (ports.isEmpty()) {
      logger.warn(decodeString(-2082702095, -2082733761, stringKey) + port)
      return
    }
    logger.info(decodeString(-2082702096, -2082716336, stringKey) + port +
                decodeString(-2082702097, 2082712264, stringKey) + ports.joinToString())
    for (boundPort in ports) {
      logger.warn(port.toString() + decodeString(-2082702098, 2082709877, stringKey) + boundPort +
                  decodeString(-2082702099, -2082727838, stringKey))
      // Each reported port is probed separately, and a failed probe is logged and skipped so the
      // loop continues.
      val owningProcessId = runSuspendAction { PortProbeAction(boundPort).run() }
      if (owningProcessId == null) {
        logger.warn(decodeString(-2082702100, -2082731750, stringKey) + boundPort)
      } else {
        logger.warn(port.toString() + decodeString(-2082702101, 2082711742, stringKey) + boundPort +
                    decodeString(-2082702102, 2082704206, stringKey) + owningProcessId)
      }
    }
  }

  /**
   * Returns null for any failure except ControlFlowException and CancellationException, which are
   * rethrown so platform control flow and coroutine cancellation (kotlinx's CancellationException
   * is this same class) still propagate.
   */
  private suspend fun <T> runSuspendAction(action: suspend () -> T): T? {
    try {
      return action()
    }
    catch (t: Throwable) {
      if (t is ControlFlowException || t is CancellationException) throw t
      logger.warn(t)
      return null
    }
  }

  companion object {
    fun getInstance(): ConnectionListener = service()

    // Seed for decoding a string table entry, chosen by the low byte of its first character.
    private val DECODE_SEEDS = intArrayOf(
      158, 224, 46, 229, 89, 110, 196, 123, 177, 76, 60, 165, 115, 214, 198, 42,
      209, 113, 247, 199, 248, 62, 203, 19, 136, 49, 6, 213, 95, 106, 114, 77,
      10, 161, 222, 16, 85, 227, 221, 99, 98, 61, 252, 105, 188, 207, 211, 91,
      182, 143, 219, 7, 118, 230, 124, 24, 93, 147, 94, 189, 174, 71, 127, 236,
      223, 190, 160, 126, 250, 38, 52, 66, 175, 215, 48, 164, 117, 22, 231, 238,
      235, 193, 142, 34, 172, 63, 181, 112, 44, 251, 100, 25, 104, 240, 220, 53,
      134, 101, 87, 102, 150, 185, 141, 109, 166, 12, 216, 243, 30, 246, 96, 107,
      9, 37, 131, 125, 241, 217, 180, 232, 157, 1, 36, 29, 18, 178, 140, 184,
      70, 59, 249, 195, 56, 152, 200, 206, 194, 3, 132, 138, 253, 154, 155, 57,
      192, 151, 121, 111, 75, 239, 137, 156, 176, 162, 179, 81, 26, 167, 72, 148,
      20, 255, 2, 205, 197, 78, 5, 79, 163, 169, 45, 55, 86, 242, 135, 122,
      191, 244, 58, 170, 54, 145, 82, 50, 80, 149, 27, 245, 8, 254, 15, 218,
      35, 159, 67, 14, 51, 11, 103, 119, 139, 23, 74, 187, 226, 228, 144, 43,
      73, 208, 171, 17, 13, 129, 201, 21, 83, 237, 92, 183, 120, 233, 33, 90,
      202, 31, 133, 173, 210, 41, 32, 128, 40, 168, 234, 212, 225, 153, 68, 88,
      186, 69, 97, 130, 28, 146, 64, 39, 116, 204, 4, 108, 84, 47, 0, 65,
    )

    /**
     * Packed entries filled once by init; decodedStrings caches their decoded text at the same
     * index.
     */
    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Unpacks the length-prefixed string table from two packed literals.
      val table = arrayOfNulls<String>(25)
      // count is the next table slot, offset the read position in data, chunkLength the length of
      // the next entry, and key the XOR key for the current pass.
      var count = 0
      var data = ""
      var dataLength = "".length
      var chunkLength = 8
      var offset = -1
      var key = 106
      var secondPass = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          // A fixed mask is chosen by position modulo 7 and combined with the pass key, so equal
          // characters at different positions unpack differently.
          val mask = when (position % 7) {
            0 -> 23
            1 -> 67
            2 -> 93
            3 -> 12
            4 -> 33
            5 -> 68
            else -> 110
          }
          chars[position] = (chars[position].code xor (key xor mask)).toChar()
          position++
        } while (position < chars.size)
        table[count++] = String(chars).intern()
        offset += chunkLength
        // Each entry is followed by one character holding the next entry's length, and that prefix
        // is skipped by the offset++ at the top of the loop.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // After the first literal runs out, the loop switches to the second literal with its own
        // first length and key; the second exhaustion ends the loop.
        if (secondPass) break
        data = ""
        dataLength = "".length
        chunkLength = 47
        offset = -1
        key = 111
        secondPass = true
      }
      encryptedStrings = table
      decodedStrings = arrayOfNulls(25)
    }

    private val logger = logger<ConnectionListener>()

    // Decodes one string table entry on first use and caches it.
    private fun decodeString(selector: Int, keyBits: Int, salt: Int): String {
      // Only the low 16 bits are kept, and callers must pass values that yield an index below 25.
      val index = (selector xor salt xor 0xffff9843.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first character's low byte selects the seed, so the keys depend on the entry itself
        // as well as on the call's arguments.
        val seed = DECODE_SEEDS[chars[0].code and 0xff]
        val mixed = keyBits xor salt
        // Subtracting the seed can go negative and is wrapped into 0..255, e.g. a low byte of 10
        // with seed 30 gives -20, then 236.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key comes from the second byte of the mixed value and is wrapped the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys; after each character its key is
        // rotated right by 3 within 8 bits and XORed with the just-decoded character, e.g. key 1
        // rotates to 32 before that XOR.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Cached, so later calls with the same index return the stored string without decoding
        // again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
