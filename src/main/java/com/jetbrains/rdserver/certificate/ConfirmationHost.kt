/*
 * Handles the guests of one project. Asking whether a guest may join runs a guest acceptor on its
 * own daemon thread, which answers through the given future. Ending a guest removes its sessions
 * from the session manager.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.rd.platform.codeWithMe.guests.GuestTerminationRequest
import com.jetbrains.rdserver.connect.AcceptResult
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

/** Confirms the guests that ask to join the project and ends guests' sessions. */
@Service(Service.Level.PROJECT)
class ConfirmationHost(private val project: Project) {
  internal fun askForConfirmationIfNeeded(name: String, certificateInfo: CertificateInfo, acceptToken: ClientRequest?, result: CompletableFuture<AcceptResult>) {
    val clientId = certificateInfo.clientId.value
    // Without a token from the client, a new request is built from the certificate's client id and
    // the given name.
    val acceptor = GuestAcceptor(clientId, SessionTracker.getInstance(project).disconnectHandler, certificateInfo, result,
                                 acceptToken ?: ClientRequest(clientId, name))
    thread(isDaemon = true, name = "Guest acceptance of $name") {
      // runBlocking keeps this thread on accept() until it finishes; anything it throws fails the
      // result, so the caller's future still completes.
      runCatching { runBlocking { acceptor.accept() } }.onFailure { result.completeExceptionally(it) }
    }
  }

  fun terminateGuest(clientId: ClientId, request: GuestTerminationRequest) {
    DisconnectHandler.logger.info("Terminating guest $clientId: ${request.reason} ${request.message.orEmpty()}")
    val manager = ClientSessionsManager.getInstance()
    ClientSessionsManager.getProjectSession(project, clientId)?.let { manager.unregisterSession(it) }
    ClientSessionsManager.getAppSession(clientId)?.let { manager.unregisterSession(it) }
  }
}
