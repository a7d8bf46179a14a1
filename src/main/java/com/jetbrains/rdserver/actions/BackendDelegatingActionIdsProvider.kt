package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.AddToGroupRuleModel
import com.jetbrains.rdserver.core.RemoteProjectSession

/**
 * Tells which actions run on the backend for a guest's session and which ids and shortcuts are blocked.
 */
interface BackendDelegatingActionIdsProvider {
    companion object {
        val EP_NAME = ExtensionPointName<BackendDelegatingActionIdsProvider>("com.jetbrains.rdserver.backendDelegatingActionIdsProvider")
    }

    /** The ids of the actions that run on the backend. */
    fun getActions(): List<String>

    fun getHintParentGroupIds(session: RemoteProjectSession): Map<String, List<AddToGroupRuleModel>>
    fun getEditorActionWithImmediateResultIds(session: RemoteProjectSession): Set<String>
    fun getActionIds(session: RemoteProjectSession): Set<String>
    fun getAccessRequirements(actionId: String, session: RemoteProjectSession): AccessRequirements?
    fun isBlackListed(actionId: String, session: RemoteProjectSession): Boolean
    fun isBlackListed(actionId: String, shortcut: Shortcut, session: RemoteProjectSession): Boolean
}
