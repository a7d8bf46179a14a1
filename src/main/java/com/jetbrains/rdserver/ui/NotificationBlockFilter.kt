package com.jetbrains.rdserver.ui

import com.intellij.notification.Notification

/** Checks whether a [Notification] should be blocked by a provided [BackendNotificationFilter]. */
private class NotificationBlockFilter(private val notification: Notification) {

    operator fun invoke(filter: BackendNotificationFilter): Boolean = filter.blockNotification(notification)
}
