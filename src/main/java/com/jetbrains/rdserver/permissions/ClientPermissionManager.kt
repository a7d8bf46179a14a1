/*
 * Holds one client project session's permissions and answers write checks from them. A file is
 * writable only when the files level is FullAccess and the file itself reports writable.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rdserver.permissions.impl.MutablePermissionModel

/** A client's permissions in a project; they start at the most the OS settings allow. */
class ClientPermissionManager(private val session: ClientProjectSession) {
  companion object {
    fun getInstance(session: ClientProjectSession): ClientPermissionManager =
      session.service()
  }

  /**
   * Built on first use from the OS registry's maximum; any changes are made to this same mutable
   * object.
   */
  val model: MutablePermissionModel by lazy { OsRegistryPermissionRestrictions.maximumAllowedPermissionsModel() }

  fun hasFileWriteAccess(): Boolean = model.files == FileAccessLevel.FullAccess

  fun isWritable(file: VirtualFile): Boolean = hasFileWriteAccess() && file.isWritable
}
