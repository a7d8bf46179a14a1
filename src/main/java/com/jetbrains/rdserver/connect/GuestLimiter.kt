/*
 * Counts the project's guest sessions; the exposed property is refreshed only when these methods
 * are called.
 */
package com.jetbrains.rdserver.connect

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/** Counts the project's guests against the most the host lets in. */
@Service(Service.Level.PROJECT)
class GuestLimiter(private val project: Project) {
  private val count = Property(0)

  fun guestCount(): IPropertyView<Int> {
    currentCount()
    return count
  }

  /**
   * The limit comes from the registry and is unlimited by default; with a limit of 2 and two
   * guests, 2 >= 2 reports it reached.
   */
  fun isLimitReached(): Boolean = currentCount() >= Registry.intValue("rdserver.guests.limit", Int.MAX_VALUE)

  private fun currentCount() = ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST).size.also { count.value = it }
}
