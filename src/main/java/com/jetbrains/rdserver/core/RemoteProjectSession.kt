package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project

/** The session of a connected client in one project. */
open class RemoteProjectSession(project: Project, override val appSession: RemoteAppSession, kind: ClientKind) :
    ClientProjectSessionImpl(appSession.clientId, kind, project, appSession) {
    val lifetime get() = appSession.lifetime
}
