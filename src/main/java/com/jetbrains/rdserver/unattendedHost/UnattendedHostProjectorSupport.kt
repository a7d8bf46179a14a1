package com.jetbrains.rdserver.unattendedHost

/** Whether this unattended host shows its components through the projector (started with -Drdserver.projector.enabled=true). */
object UnattendedHostProjectorSupport {
  val isRunningWithProjector: Boolean
    get() = java.lang.Boolean.getBoolean("rdserver.projector.enabled")
}
