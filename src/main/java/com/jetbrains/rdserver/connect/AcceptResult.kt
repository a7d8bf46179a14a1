package com.jetbrains.rdserver.connect

import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus

/** The host's answer to a guest that asks to join, and the status its wire gets. */
enum class AcceptResult(val status: WireConnectStatus) {
  Accepted(WireConnectStatus.Accepted),
  Declined(WireConnectStatus.Rejected),
  GuestLimit(WireConnectStatus.GuestLimit),
}
