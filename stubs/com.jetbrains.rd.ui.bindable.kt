// Stand-in for the host's remote UI bindings (com.jetbrains.rd.ui.bindable): backend actions as the guest sees them.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.ActionPresentationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.toProtocolModel

object ActionFilterProvider {
    fun getAccessRequirements(session: ClientProjectSession, id: String, action: AnAction): AccessRequirements = AccessRequirements.Listed(emptyList())
}

class BeActionManager(private val session: ClientAppSession) {
    /** The backend action for a registered action; an action without an id has none. */
    fun getBeAction(lifetime: Lifetime, session: ClientProjectSession, action: AnAction): BeBackendIdeAction? {
        val id = ActionManager.getInstance().getId(action) ?: return null
        val presentation = action.templatePresentation
        return BeBackendIdeAction(id, ActionPresentationModel(id, presentation.text, presentation.description, presentation.icon?.toProtocolModel()))
    }

    companion object {
        fun getInstance(session: ClientAppSession) = BeActionManager(session)
    }
}
