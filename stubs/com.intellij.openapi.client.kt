// Stand-in for the host IDE's client sessions (com.intellij.openapi.client): the local session and the guests' sessions.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { ALL, LOCAL, CONTROLLER, GUEST, REMOTE }

interface ClientSession {
    val clientId: ClientId
    val isLocal: Boolean
    val isController: Boolean
    val isGuest: Boolean
    val isDisposed: Boolean
    fun <T : Any> getService(serviceClass: Class<T>): T?
}

interface ClientAppSession : ClientSession

interface ClientProjectSession : ClientSession {
    val project: Project
    val appSession: ClientAppSession
}

/** A session's services are made on their first use, from the client services that plugin.xml registers. */
abstract class ClientSessionBase(override val clientId: ClientId, private val kind: ClientKind, level: String) : ComponentManager(level), ClientSession {
    override val isLocal: Boolean get() = kind == ClientKind.LOCAL
    override val isController: Boolean get() = kind == ClientKind.CONTROLLER
    override val isGuest: Boolean get() = kind == ClientKind.GUEST
    override var isDisposed: Boolean = false

    fun matches(filter: ClientKind) = when (filter) {
        ClientKind.ALL -> true
        ClientKind.REMOTE -> kind != ClientKind.LOCAL
        else -> filter == kind
    }
}

open class ClientAppSessionImpl(clientId: ClientId, kind: ClientKind) : ClientSessionBase(clientId, kind, "appClient"), ClientAppSession

open class ClientProjectSessionImpl(clientId: ClientId, kind: ClientKind, override val project: Project, open override val appSession: ClientAppSession) :
    ClientSessionBase(clientId, kind, "projectClient"), ClientProjectSession

class ClientSessionsManager {
    private val appSessions = CopyOnWriteArrayList<ClientAppSession>()
    private val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()

    fun registerSession(session: ClientSession) {
        when (session) {
            is ClientProjectSession -> projectSessions.add(session)
            is ClientAppSession -> appSessions.add(session)
        }
    }

    fun unregisterSession(session: ClientSession) {
        appSessions.remove(session)
        projectSessions.remove(session)
    }

    companion object {
        private val instance = ClientSessionsManager()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? =
            instance.appSessions.firstOrNull { it.clientId == clientId }

        @JvmStatic
        fun getAppSessions(kind: ClientKind): List<ClientAppSession> =
            instance.appSessions.filter { (it as? ClientSessionBase)?.matches(kind) ?: true }

        @JvmStatic
        fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
            instance.projectSessions.firstOrNull { it.project == project && it.clientId == clientId }

        @JvmStatic
        fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
            instance.projectSessions.filter { it.project == project && ((it as? ClientSessionBase)?.matches(kind) ?: true) }
    }
}

/**
 * Throws unless a session for the current client id has been registered, and nothing here
 * registers a local one, unlike the platform, which creates its local session itself.
 */
val currentSession: ClientAppSession
    get() = ClientSessionsManager.getAppSession() ?: error("No session for ${ClientId.current}")
