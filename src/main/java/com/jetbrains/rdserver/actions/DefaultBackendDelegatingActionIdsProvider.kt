package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.Shortcut
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.actions.isSingleFirstLetter
import com.jetbrains.rd.actions.isUpperLetter
import com.jetbrains.rd.ide.model.AddToGroupRuleModel
import com.jetbrains.rd.util.Logger
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.trace
import com.jetbrains.rdserver.core.RemoteProjectSession

class DefaultBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {
    companion object {
        private val logger: Logger = getLogger<DefaultBackendDelegatingActionIdsProvider>()

        private val PARENT_GROUP_HINTS: Map<String, List<AddToGroupRuleModel>>

        private val EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS: Map<String, AccessRequirements.Listed>
        private val ACTION_IDS: Map<String, AccessRequirements>
        private val BLACK_LISTED_ACTION_IDS: Set<String>
        /**
         * Ids here count as blacklisted yet still have access requirements through
         * getAccessRequirements.
         */
        private val WEAK_BLACK_LISTED_ACTION_IDS: Map<String, AccessRequirements.Listed>
        private val BLACK_LISTED_SUBSTRINGS: Set<String>
        private val BLACK_LISTED_SHORTCUTS: Map<Shortcut, String>
    }

    override fun getHintParentGroupIds(session: RemoteProjectSession) = PARENT_GROUP_HINTS

    /**
     * Only ids are exposed here. Their requirements come from getAccessRequirements.
     */
    override fun getEditorActionWithImmediateResultIds(session: RemoteProjectSession) = EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS.keys
    override fun getActionIds(session: RemoteProjectSession) = ACTION_IDS.keys

    /**
     * Lookup order is ACTION_IDS, then immediate-result editor actions, then the weak deny list,
     * so an id in several maps takes its ACTION_IDS entry. Null means the id is in none of them.
     */
    override fun getAccessRequirements(actionId: String, session: RemoteProjectSession) = ACTION_IDS[actionId] ?: EDITOR_ACTION_WITH_IMMEDIATE_RESULT_IDS[actionId] ?: WEAK_BLACK_LISTED_ACTION_IDS[actionId]

    override fun isBlackListed(actionId: String, session: RemoteProjectSession): Boolean {

        val inDeniedList = BLACK_LISTED_ACTION_IDS.contains(actionId)
        val inWeakList = WEAK_BLACK_LISTED_ACTION_IDS.containsKey(actionId)
        val containSubstrings = BLACK_LISTED_SUBSTRINGS.any { actionId.contains(it) }

        // Any one match blocks the id. Substring checks are case-sensitive.
        val result = inDeniedList || inWeakList || containSubstrings

        if (result)
            logger.trace {
                b(775672260 + 14238, 775672260 + 28738, 112016266344871L.toInt()) + actionId +
                    b(775672260 + 14239, 775672260 + 41601, 112016266344871L.toInt()) + inDeniedList +
                    b(775672260 + 14236, 775672260 + 40224, 112016266344871L.toInt()) + inWeakList +
                    b(775672260 + 14237, -775672260 - 40785, 112016266344871L.toInt()) + containSubstrings
            }

        return result
    }

    override fun isBlackListed(actionId: String, shortcut: Shortcut, session: RemoteProjectSession): Boolean {
        // The letter checks run before the reserved-shortcut lookup, so these shortcuts are
        // blocked even for the action a listed shortcut is reserved for.
        if (shortcut.isUpperLetter()) {
            return true
        }

        if (shortcut.isSingleFirstLetter()) {
            return true
        }


        // A listed shortcut is blocked for every action except the one it is reserved for
        val conflictedShortcutActionId = BLACK_LISTED_SHORTCUTS[shortcut] ?: return false
        return actionId != conflictedShortcutActionId
    }
}
