/*
 * A message bus topic telling subscribers that guest permissions changed; the event carries no
 * details.
 */
package com.jetbrains.rdserver.permissions

import com.intellij.util.messages.Topic

interface PermissionManagerListener {
  fun permissionsChanged()

  companion object {
    @JvmField
    val TOPIC = Topic.create("guest permissions", PermissionManagerListener::class.java)
  }
}
