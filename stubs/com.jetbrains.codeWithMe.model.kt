// Stand-in for the protocol's generated session models (com.jetbrains.codeWithMe.model).
package com.jetbrains.codeWithMe.model

enum class ConnectionKind { Direct, Relay, P2P }

class ClientRequest(val clientId: String, val name: String)

data class LauncherSettings(val hostBuild: String, val launchNameBase: com.intellij.codeWithMe.launcher.LaunchNameBase)

enum class GuestTerminationReason { EXIT, KICKED }

class UserModel(val id: String, val name: String)

data class RdPortId(val port: Int, val uuid: java.util.UUID)

class ForwardedRdPortInfo(val remotePort: RdPortId) {
    val clientPort = com.jetbrains.rd.util.reactive.Property<Int?>(null)
}

class ExposedRdPortInfo(val remotePort: RdPortId) {
    val exposedUrl = com.jetbrains.rd.util.reactive.Property<String?>(null)
}

class PortForwardingSuggestion(val suggestionId: java.util.UUID, val port: Int) {
    val forwardedPort = com.jetbrains.rd.util.reactive.Property<ForwardedRdPortInfo?>(null)
    val exposedPorts = com.jetbrains.rd.util.reactive.ViewableList<ExposedRdPortInfo>()
    val generateHttpScratch = com.jetbrains.rd.util.reactive.Signal<Unit>()
}

class SessionPortForwarding {
    val availablePorts = com.jetbrains.rd.util.reactive.ViewableMap<Int, PortForwardingSuggestion>()
}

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
