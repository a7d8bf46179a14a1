// Stand-in for the host's session users and settings (com.jetbrains.rd.platform.codeWithMe.users): the users joined to a project.
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableSet
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

val UserModel.clientId: ClientId get() = ClientId(id)

val UserModel.isHost: Boolean get() = clientId == ClientId.localId

object CodeWithMeSystemSettings {
    class Setting<T>(val value: T, val osOriginLocation: String?)

    class LobbyUrl(val serverURL: URI, val isSetExplicitly: Boolean) {
        val isEditable: Boolean get() = true
    }

    private const val LOBBY_URL_KEY = "rdserver.lobby.url"

    @JvmField
    val DEFAULT_LOBBY_URL: URI = URI("https://lobby.example")

    val wellKnownLobbyServersDomains: Set<String> = setOf(DEFAULT_LOBBY_URL.host)

    val lobbyUrl: LobbyUrl @JvmName("lobbyUrl") get() = getLobbyUrl()

    @JvmStatic
    fun getLobbyUrl(): LobbyUrl =
        PropertiesComponent.getInstance().getValue(LOBBY_URL_KEY)?.let { LobbyUrl(URI(it), true) } ?: LobbyUrl(DEFAULT_LOBBY_URL, false)

    @JvmStatic
    fun setLobbyUrlToPropertiesComponent(url: URI) {
        PropertiesComponent.getInstance().setValue(LOBBY_URL_KEY, url.toString())
    }

    /** No OS policy turns sessions off here. */
    @JvmStatic
    fun isCodeWithMeEnabled(): Setting<Boolean> = Setting(true, null)
}

/** The project's session: its users, whether it is on and which clients follow the host. */
class UserManager {
    val users = CopyOnWriteArrayList<UserModel>()
    val followers = ViewableSet<ClientId>()
    val sessionEnabled = Property(false)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): UserManager = project.hostService(UserManager::class.java) { UserManager() }
    }
}
