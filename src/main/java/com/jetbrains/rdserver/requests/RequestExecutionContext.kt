package com.jetbrains.rdserver.requests

import com.jetbrains.rd.tracing.RequestTelemetryData
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteProjectSession

/** What the requests of one group share: the client's session, the group's time and a lifetime that ends after the group. */
class RequestExecutionContext(
  val remoteProjectSession: RemoteProjectSession,
  val requestGroupTime: RequestTelemetryData,
  val lifetime: Lifetime,
)
