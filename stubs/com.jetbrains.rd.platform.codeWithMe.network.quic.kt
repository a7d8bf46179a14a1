// Stand-in for the host's QUIC transport (com.jetbrains.rd.platform.codeWithMe.network.quic).
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.protocol.StreamTransport

class QuicStreamTransport : StreamTransport
