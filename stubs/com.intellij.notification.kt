// Stand-in for the host IDE's notifications (com.intellij.notification).
package com.intellij.notification

import com.intellij.ide.plugins.PluginRegistry
import com.intellij.util.messages.Topic
import javax.swing.event.HyperlinkEvent

enum class NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }

fun interface NotificationListener {
    fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)
}

open class Notification(val groupId: String, val title: String, val content: String) {
    var listener: NotificationListener? = null

    var isExpired: Boolean = false
        private set

    /**
     * Only a flag is set here, whereas the host's expire also hides any balloon shown for the
     * notification.
     */
    fun expire() {
        isExpired = true
    }
}

interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC = Topic(Notifications::class.java)
    }
}

class NotificationGroup(
    val displayId: String,
    val displayType: NotificationDisplayType,
    val isLogByDefault: Boolean = true,
    val toolWindowId: String? = null,
    val isHideFromSettings: Boolean = false,
) {
    companion object {
        /** The display name of a group plugin.xml registers. */
        @JvmStatic
        fun getGroupTitle(groupId: String): String? = PluginRegistry.registrations
            .firstOrNull { it.name == "com.intellij.notificationGroup" && it.attributes["id"] == groupId }?.attributes?.get("displayName")
    }
}
