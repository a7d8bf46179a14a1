package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.rd.ide.model.ClientFlowModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList

/** The application-level session of a connected client. */
open class RemoteAppSession(clientId: ClientId, kind: ClientKind, val lifetime: Lifetime) : ClientAppSessionImpl(clientId, kind) {
    /** The client's flow of clipboard changes. */
    val clientFlowModel = ClientFlowModel()

    /** The popups the client shows, as their models. */
    val popups = ViewableList<BeAbstractPopup>()
}
