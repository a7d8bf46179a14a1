/*
 * Tracks the pending acceptance of each joining guest by client id. The first request opens the
 * host's accept dialog on the event dispatch thread, and later requests for that id share its
 * future until it completes. When the session is disconnected, every pending acceptance is
 * declined and each guest's session in the project is terminated.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.GuestTerminationReason
import com.jetbrains.rd.platform.codeWithMe.disconnect.DisconnectReason
import com.jetbrains.rd.platform.codeWithMe.guests.GuestTerminationRequest
import com.jetbrains.rdserver.connect.AcceptResult
import com.jetbrains.rdserver.ui.dialogs.CWMHostAcceptUserDialog
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/** Lets guests in, asking the host where needed, and lets them all go when the session is disconnected. */
class DisconnectHandler(private val project: Project) {
  private val acceptances = ConcurrentHashMap<String, CompletableFuture<AcceptResult>>()

  fun componentManager(): ComponentManager = project

  /** The controller of an unattended host joins without being asked for. */
  internal fun canAccept(certificateInfo: CertificateInfo): Boolean = UnattendedHostManager.getInstance().controllerClientId == certificateInfo.clientId

  internal fun startAcceptance(clientId: String, certificateInfo: CertificateInfo, request: ClientRequest): CompletableFuture<AcceptResult> =
    acceptances.computeIfAbsent(clientId) {
      CompletableFuture<AcceptResult>().also { result ->
        result.whenComplete { _, _ -> acceptances.remove(clientId) }
        application.invokeLater {
          val accepted = CWMHostAcceptUserDialog(project, certificateInfo.title, certificateInfo.clientId).showAndGet()
          result.complete(if (accepted) AcceptResult.Accepted else AcceptResult.Declined)
        }
      }
    }

  fun handleReason(reason: DisconnectReason) {
    logger.info("Session disconnected: $reason")
    // complete() has no effect on an answer already given, so only pending dialogs' results become
    // Declined.
    acceptances.values.forEach { it.complete(AcceptResult.Declined) }
    val confirmationHost = project.service<ConfirmationHost>()
    for (guest in ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST)) {
      // Guests are told they were kicked, with the disconnect reason's message.
      confirmationHost.terminateGuest(guest.clientId, GuestTerminationRequest(GuestTerminationReason.KICKED, reason.message))
    }
  }

  companion object {
    val logger = Logger.getInstance(DisconnectHandler::class.java)
  }
}
