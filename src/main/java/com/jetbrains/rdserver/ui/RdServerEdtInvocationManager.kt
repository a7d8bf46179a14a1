package com.jetbrains.rdserver.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.util.ui.EdtInvocationManager

/** Runs tasks on the event dispatch thread under the client id they were posted with. */
class RdServerEdtInvocationManager : EdtInvocationManager.SwingEdtInvocationManager() {
  override fun invokeLater(task: Runnable) {
    val clientId = ClientId.current
    super.invokeLater { ClientId.withClientId(clientId) { task.run() } }
  }

  override fun invokeAndWait(task: Runnable) {
    val clientId = ClientId.current
    super.invokeAndWait { ClientId.withClientId(clientId) { task.run() } }
  }
}
