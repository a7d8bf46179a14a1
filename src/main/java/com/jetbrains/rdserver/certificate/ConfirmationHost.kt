package com.jetbrains.rdserver.certificate

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.client.ClientRequest
import com.jetbrains.rd.platform.codeWithMe.guests.GuestTerminationRequest
import com.jetbrains.rdserver.connect.AcceptResult
import java.util.concurrent.CompletableFuture

/** Confirms the guests that ask to join the project and ends guests' sessions. */
@Service(Service.Level.PROJECT)
class ConfirmationHost(private val project: Project) {
  internal fun askForConfirmationIfNeeded(name: String, certificateInfo: CertificateInfo, acceptToken: ClientRequest?, result: CompletableFuture<AcceptResult>) {
    val handler = SessionTracker.getInstance(project).disconnectHandler
    if (handler.canAccept(certificateInfo)) {
      result.complete(AcceptResult.Accepted)
      return
    }
    handler.startAcceptance(certificateInfo.clientId.value, certificateInfo, null).thenAccept { result.complete(it) }
  }

  fun terminateGuest(clientId: ClientId, request: GuestTerminationRequest) {
    DisconnectHandler.logger.info("Terminating guest $clientId: ${request.reason} ${request.message.orEmpty()}")
    val manager = ClientSessionsManager.getInstance()
    ClientSessionsManager.getProjectSession(project, clientId)?.let { manager.unregisterSession(it) }
    ClientSessionsManager.getAppSession(clientId)?.let { manager.unregisterSession(it) }
  }
}
