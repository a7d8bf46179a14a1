package com.jetbrains.rdserver.requests

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BackendIdeGatewayHelper {
  companion object {
    fun getInstance(): BackendIdeGatewayHelper = service()
  }

  /** Waits until the modifications queued to the event dispatch thread before the call have run. */
  suspend fun awaitAsyncModifications(project: Project) {
    if (project.isDisposed) return
    suspendCoroutine { continuation -> application.invokeLater { continuation.resume(Unit) } }
  }
}
