package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import java.util.UUID

/** A forwarded or exposed host port, known to clients by its id. */
class PortImpl(
  override val hostPortNumber: Int,
  override val configuration: PortConfiguration,
  val myUuid: UUID = UUID.randomUUID(),
) : ForwardedPort
