package com.jetbrains.rdserver.ui

import com.intellij.notification.Notification
import com.intellij.openapi.extensions.ExtensionPointName

/** Keeps notifications from guests: a notification any filter blocks is not sent. */
interface BackendNotificationFilter {
  fun blockNotification(notification: Notification): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<BackendNotificationFilter>("com.jetbrains.rdserver.backendNotificationFilter")
  }
}
