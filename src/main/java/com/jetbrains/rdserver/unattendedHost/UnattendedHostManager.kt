package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application

/** An unattended host runs with no one at it; the controller is the client that owns it. */
@Service(Service.Level.APP)
class UnattendedHostManager {
  fun isUnattendedMode(): Boolean = application.isHeadlessEnvironment

  val controllerClientId: ClientId?
    get() = ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).firstOrNull()?.clientId

  companion object {
    fun getInstance(): UnattendedHostManager = service()
  }
}
