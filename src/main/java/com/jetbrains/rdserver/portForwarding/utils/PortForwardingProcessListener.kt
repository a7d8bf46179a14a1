package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortListeningOptions
import com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher.PortForwardingProcessWatcher
import com.jetbrains.rd.util.lifetime.Lifetime

/** Watches the ports that a started process and its children listen on, until the process ends or the lifetime does. */
class PortForwardingProcessListener(
  private val lifetime: Lifetime,
  private val pid: Long,
  private val handler: ListeningPortHandler,
) : ProcessListener {
  private val processLifetime = lifetime.createNested()

  override fun startNotified(event: ProcessEvent) {
    PortForwardingProcessWatcher.create(pid, handler, PortListeningOptions.INCLUDE_SELF_AND_CHILDREN).startWatch(processLifetime)
  }

  override fun processTerminated(event: ProcessEvent) {
    processLifetime.terminate()
  }
}
