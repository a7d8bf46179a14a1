/*
 * Accepts connections on a server socket channel while the lifetime lives. Unless any session is
 * accepted, a connection must first send exactly the session token's bytes, or it is closed and
 * skipped. Each kept channel is handed to the lifetime, to be closed when it ends.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.security.MessageDigest

/** Takes the guests' connections on the listening socket until the lifetime ends; a guest first sends the session's token. */
internal class AcceptLoop(
  private val port: Int,
  private val lifetime: Lifetime,
  private val serverSocketChannel: ServerSocketChannel,
  private val autoAcceptConnection: Boolean,
  private val acceptAnySession: Boolean,
  private val connectionManager: ConfirmationHost,
  private val sessionTokenProvider: () -> Pair<String, ByteArray>,
) {
  fun run() {
    while (lifetime.isAlive) {
      val channel = try {
        serverSocketChannel.accept()
      }
      catch (e: IOException) {
        // A failed accept ends the loop, logged only while the lifetime lives.
        if (lifetime.isAlive) LOG.warn(e)
        return
      }
      if (!acceptAnySession && !hasSessionToken(channel)) {
        LOG.warn("A connection on port $port did not send the session's token")
        channel.close()
        continue
      }
      LOG.info("Connection on port $port from ${channel.remoteAddress}, accepted without asking: $autoAcceptConnection")
      lifetime.onTermination(channel)
    }
  }

  private fun hasSessionToken(channel: SocketChannel): Boolean {
    // The token is fetched per connection; its length sets how many bytes are read.
    val expected = sessionTokenProvider().second
    val received = ByteBuffer.allocate(expected.size)
    while (received.hasRemaining() && channel.read(received) >= 0) {
      // reads until the token's length
    }
    // MessageDigest.isEqual looks at every byte rather than stopping at the first difference.
    return MessageDigest.isEqual(expected, received.array())
  }

  companion object {
    private val LOG = logger<AcceptLoop>()
  }
}
