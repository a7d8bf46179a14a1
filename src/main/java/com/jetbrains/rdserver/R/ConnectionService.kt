package com.jetbrains.rdserver.R

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.certificate.ConfirmationHost
import com.jetbrains.rdserver.certificate.ConnectionListener
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

/** The project's session: guests join it through its URI until it is terminated. */
@Service(Service.Level.PROJECT)
class ConnectionService(private val project: Project) {
  private val sessionLifetimes = SequentialLifetimes(project.lifetime)
  private var sessionUri: CompletableFuture<URI>? = null

  fun getSessionUri(): URI? = sessionUri?.takeIf { it.isDone && !it.isCompletedExceptionally }?.get()

  /** The URI of the running session, or of a new one that listens for guests on this host. */
  @Synchronized
  fun getOrStartSessionUri(): CompletionStage<URI> = sessionUri ?: sessionLifetimes.next().let { lifetime ->
    CompletableFuture.supplyAsync {
      val (address, port) = ConnectionListener.getInstance().listen(lifetime, project.service<ConfirmationHost>())
      URI("tcp", null, address.hostAddress, port, null, null, null)
    }
  }.also { sessionUri = it }

  @Synchronized
  fun terminateSession() {
    sessionLifetimes.terminateCurrent()
    sessionUri = null
  }

  companion object {
    fun getInstance(project: Project): ConnectionService = project.service()

    /** Session settings an administrator sets at the OS level. */
    fun osRegistryConfig(): OsRegistryConfigProvider = OsRegistryConfigProvider("rdserver")
  }
}
