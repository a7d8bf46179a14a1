// Stand-in for the host's session wires (com.jetbrains.rd.platform.codeWithMe.protocol): a guest's connection and its transport.
package com.jetbrains.rd.platform.codeWithMe.protocol

interface StreamTransport

class SocketStreamTransport : StreamTransport

interface ICodeWithMeWire {
    val streamTransport: StreamTransport?
    fun getId(): String
}

enum class WireConnectStatus { Accepted, Rejected, GuestLimit }
