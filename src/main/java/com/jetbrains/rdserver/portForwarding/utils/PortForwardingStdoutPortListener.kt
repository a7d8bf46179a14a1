/*
 * Scans each chunk of process output for http or https links to localhost and passes each new port
 * to onPort. A link split between two chunks is not matched.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPort
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/** Finds the ports a process announces in its output as local http links, each once, while the lifetime lives. */
class PortForwardingStdoutPortListener(
  private val lifetime: Lifetime,
  private val onPort: (ListeningPort) -> Unit,
) : ProcessListener {
  private val reported = HashSet<Int>()

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    val text = event.text ?: return
    for (match in LOCAL_URL.findAll(text)) {
      // Digits that do not form a port in 1..65535, such as 0 or 99999, are skipped.
      val port = match.groupValues[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: continue
      // The set is used under its lock, since output may arrive on more than one thread. Once the
      // lifetime ends, ports are neither recorded nor reported.
      if (lifetime.isAlive && synchronized(reported) { reported.add(port) }) {
        onPort(ListeningPort(InetSocketAddress(port)))
      }
    }
  }

  companion object {
    private val LOCAL_URL = Regex("https?://localhost:(\\d{1,5})")
  }
}
