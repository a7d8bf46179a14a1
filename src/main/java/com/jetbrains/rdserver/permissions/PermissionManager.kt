/*
 * Answers each guest's access levels from PermissionsMode.ReadOnly. No method looks at the client
 * id, so every guest gets the same levels.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

/** The guests' permissions in the project: a guest starts read-only. */
@Service(Service.Level.PROJECT)
class PermissionManager {
  private val defaultMode = PermissionsMode.ReadOnly

  fun getFileAccess(clientId: ClientId) = defaultMode.fileAccess!!
  fun getTerminalAccess(clientId: ClientId) = defaultMode.terminalAccess!!
  fun getRunAccess(clientId: ClientId) = defaultMode.runAccess!!
  /**
   * Tool window access is fixed here rather than read from the mode.
   */
  fun getToolWindowAccess(clientId: ClientId) = ToolWindowAccessLevel.Readonly

  companion object {
    fun getInstance(project: Project): PermissionManager = project.service()
  }
}
