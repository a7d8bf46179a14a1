/*
 * Forwards the project's notifications into a map keyed by increasing ids, skipping any
 * notification that a registered filter blocks; only the title and content reach the model.
 * bindWithModel must be called before anything arrives, and its subscription is tied to the
 * project's lifetime.
 */
package com.jetbrains.rdserver.ui

import com.intellij.notification.Notification
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.NewNotificationModel
import com.jetbrains.codeWithMe.model.RdNotificationDisplayType
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.concurrent.atomic.AtomicInteger

/** Sends the project's notifications to guests: each one that no filter blocks becomes a model under its own id. */
class BackendNotificationsHost(private val project: Project) {
  val notifications = ViewableMap<Int, NewNotificationModel>()
  private val lastId = AtomicInteger()

  fun bindWithModel() {
    project.messageBus.connect(project.getLifetime()).subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        if (BackendNotificationFilter.EP_NAME.extensionList.any { it.blockNotification(notification) }) return
        // incrementAndGet makes the first id 1 and gives each notification a fresh key, so no
        // notification overwrites another.
        notifications[lastId.incrementAndGet()] = NewNotificationModel(notification.title, notification.content)
      }
    })
  }
}

fun NotificationDisplayType.toModel(): RdNotificationDisplayType = RdNotificationDisplayType.valueOf(name)
