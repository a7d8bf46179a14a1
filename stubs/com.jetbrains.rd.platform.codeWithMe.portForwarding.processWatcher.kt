// Stand-in for the host's process port watcher (com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher): no OS
// port tables are read here, so it reports no ports.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortListeningOptions
import com.jetbrains.rd.util.lifetime.Lifetime

class PortForwardingProcessWatcher(val pid: Long, val handler: ListeningPortHandler, val options: PortListeningOptions) {
    fun startWatch(lifetime: Lifetime) {}

    companion object {
        @JvmStatic
        fun create(pid: Long, handler: ListeningPortHandler, options: PortListeningOptions) = PortForwardingProcessWatcher(pid, handler, options)
    }
}
