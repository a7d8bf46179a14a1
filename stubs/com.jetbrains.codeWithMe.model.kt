// Stand-in for the protocol's generated session models (com.jetbrains.codeWithMe.model).
package com.jetbrains.codeWithMe.model

enum class ConnectionKind { Direct, Relay, P2P }

class NewNotificationModel(val title: String, val content: String) {
    val isExpired = com.jetbrains.rd.util.reactive.Property(false)
}

enum class RdNotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }

class RdNotificationGroupModel(
    val id: String,
    val displayType: RdNotificationDisplayType,
    val isLogByDefault: Boolean,
    val toolWindowId: String?,
    val isHideFromSettings: Boolean,
    val title: String?,
)
