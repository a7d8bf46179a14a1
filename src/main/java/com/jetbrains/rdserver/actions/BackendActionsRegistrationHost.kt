/*
 * Builds the protocol models through which a client's session registers backend actions. An action
 * is looked up by its id in the action manager and its template presentation is converted, with
 * the icon encoded as an image. The access requirements that the action filter gives for this
 * session are attached.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.actions.aesthetics
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.platform.codeWithMe.permissions.toProtocol
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rdserver.toProtocolModel

/**
 * Makes the registration models of a session's backend actions.
 */
class BackendActionsRegistrationHost(private val session: ClientProjectSession) {
    companion object {
        /**
         * Null when the session has no such service.
         */
        fun getInstance(session: ClientProjectSession): BackendActionsRegistrationHost? =
            session.getService(BackendActionsRegistrationHost::class.java)
    }

    /** The model of a registered action; null for an action the action manager doesn't know. */
    fun createModel(action: AnAction, immediateResult: Boolean): ActionRegistrationModel? {
        // Without an id the action can't be named on the protocol, so no model is made; shortcuts
        // are left empty here.
        val id = ActionManager.getInstance().getId(action) ?: return null
        return createActionModel(id, action, emptyList(), immediateResult)
    }

    fun createActionModel(id: String, action: AnAction, shortcuts: List<String>, immediateResult: Boolean = false): ActionModel {
        val presentation = action.templatePresentation
        val accessRequirements = ActionFilterProvider.getAccessRequirements(session, id, action).toProtocol()
        return ActionModel(id, presentation.text, presentation.description, presentation.icon?.toProtocolModel(), shortcuts, emptyList(),
                           accessRequirements, action.aesthetics, immediateResult)
    }
}
