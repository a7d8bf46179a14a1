// Stand-in for the host's network utilities (com.jetbrains.rd.platform.codeWithMe.util).
package com.jetbrains.rd.platform.codeWithMe.util

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

object NetUtil {
    /** The first port from [startPort] on that can be bound on [address]. */
    @JvmStatic
    fun findFirstAvailablePort(address: InetAddress, startPort: Int): Int = (startPort..65535).first { port ->
        try {
            ServerSocket(port, 1, address).close()
            true
        } catch (e: IOException) {
            false
        }
    }
}
