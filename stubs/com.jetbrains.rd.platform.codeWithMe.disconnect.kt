// Stand-in for the host's disconnect reasons (com.jetbrains.rd.platform.codeWithMe.disconnect).
package com.jetbrains.rd.platform.codeWithMe.disconnect

class DisconnectReason(val message: String) {
    override fun toString() = message
}
