package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.EdtScheduler
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution

/** The session of a connected client in one project. */
open class RemoteProjectSession(project: Project, override val appSession: RemoteAppSession, kind: ClientKind) :
    ClientProjectSessionImpl(appSession.clientId, kind, project, appSession) {
    val lifetime get() = appSession.lifetime

    /** The protocol's model of the project, exchanged with this client on the event dispatch thread. */
    val solution = Solution(Protocol(EdtScheduler))
}
