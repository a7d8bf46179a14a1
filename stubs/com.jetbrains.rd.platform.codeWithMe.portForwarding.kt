// Stand-in for the host's port forwarding (com.jetbrains.rd.platform.codeWithMe.portForwarding): the ports forwarded for all
// clients and for one client, and the ports a process listens on.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

sealed class ClientPortState {
    object Unassigned : ClientPortState()
    class Assigned(val clientPort: Int) : ClientPortState()
}

abstract class PortConfiguration {
    object TcpForwarding : PortConfiguration()
    class PerClientTcpForwarding(val clientPortState: ClientPortState) : PortConfiguration()
    class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

interface ForwardedPort {
    val hostPortNumber: Int
    val configuration: PortConfiguration
}

class ListeningPort(val socketAddress: InetSocketAddress)

interface ListeningPortHandler {
    fun onPortStartedListening(port: ListeningPort)
    fun onPortStoppedListening(port: ListeningPort)
}

enum class PortListeningOptions { INCLUDE_SELF_AND_CHILDREN, INCLUDE_CHILDREN }

interface PerClientPortListener {
    fun onNewPort(clientSession: ClientAppSession, forwardedPort: ForwardedPort)
    fun onPortRemoved(clientSession: ClientAppSession, removedPort: ForwardedPort)

    companion object {
        @JvmField
        val TOPIC = Topic.create("per-client ports", PerClientPortListener::class.java)
    }
}

open class PortsHolder {
    protected val ports = CopyOnWriteArrayList<ForwardedPort>()

    fun getPorts(hostPort: Int): List<ForwardedPort> = ports.filter { it.hostPortNumber == hostPort }
}

class GlobalPortForwardingManager : PortsHolder() {
    fun removePort(port: ForwardedPort) {
        ports.remove(port)
    }

    companion object {
        @JvmStatic
        fun getInstance(): GlobalPortForwardingManager = ApplicationManager.getApplication()
            .hostService(GlobalPortForwardingManager::class.java) { GlobalPortForwardingManager() }
    }
}

/** A client's forwarded ports; forwarding is on unless the client turned it off. */
class PerClientPortForwardingManager : PortsHolder() {
    var isPortForwardingEnabled: Boolean = true

    companion object {
        @JvmStatic
        fun getInstance(session: ClientAppSession): PerClientPortForwardingManager = (session as com.intellij.openapi.components.ComponentManager)
            .hostService(PerClientPortForwardingManager::class.java) { PerClientPortForwardingManager() }
    }
}
