/*
 * Converts an IntelliJ action into a protocol registration model for a client project session,
 * choosing the model kind from the action's runtime type. Groups resolve their children through
 * BeActionManager, separators keep only their text, and qualifying toggles record their current
 * selection. All other actions go to BackendActionsRegistrationHost, with a bare ActionModel as
 * the last resort. The group and toggle branches both evaluate the action against a synthetic
 * event whose data context exposes only the session's project.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.actions.ActionModelProvider
import com.jetbrains.rd.actions.aesthetics
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.GroupModel
import com.jetbrains.rd.ide.model.ListedAccessRequirementsModel
import com.jetbrains.rd.ide.model.SeparatorModel
import com.jetbrains.rd.ide.model.ToggleActionModel
import com.jetbrains.rd.platform.codeWithMe.permissions.toProtocol
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rd.ui.bindable.BeActionManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.toProtocolModel

/**
 * Backend-based provider for action conversion.
 * Group children are resolved to their backend actions using [BeActionManager].
 */
internal class BackendActionModelProvider : ActionModelProvider {
    override fun createModel(session: ClientProjectSession, lifetime: Lifetime, id: String, action: AnAction): ActionRegistrationModel {
        // Conditions are tested in order, and the first match decides the model type.
        return when {
            action is ActionGroup -> {
                // Children for which getBeAction returns null are dropped by mapNotNull. For
                // example, a group with three children, one of them unresolved, yields two
                // presentations.
                val convertedGroupActions = action.getChildren(createEvent(session, action)).mapNotNull { anAction ->
                    BeActionManager.getInstance(session.appSession).getBeAction(lifetime, session, anAction)?.presentation
                }
                // Only the group branch computes access requirements; the other branches pass an
                // empty ListedAccessRequirementsModel.
                val accessRequirements = ActionFilterProvider.getAccessRequirements(session, id, action)
                val templatePresentation = action.templatePresentation
                GroupModel(
                    action.isPopup,
                    convertedGroupActions,
                    action.kind,
                    id,
                    templatePresentation.text,
                    templatePresentation.description,
                    templatePresentation.icon?.toProtocolModel(),
                    emptyList(),
                    emptyList(),
                    accessRequirements.toProtocol(),
                    action.aesthetics,
                    false
                )
            }

            action is Separator -> SeparatorModel(action.text)

            // Custom-component toggles and registered toggles fall through to the generic conversion
            action is ToggleAction && action !is CustomComponentAction && ActionManager.getInstance().getId(action) == null -> {
                val templatePresentation = action.templatePresentation
                // Selection is read once, at model creation, so the model holds a snapshot of the
                // state at that moment.
                val selected = action.isSelected(createEvent(session, action))
                ToggleActionModel(
                    selected,
                    id,
                    templatePresentation.text,
                    templatePresentation.description,
                    templatePresentation.icon?.toProtocolModel(),
                    emptyList(),
                    emptyList(),
                    ListedAccessRequirementsModel(emptyList()),
                    action.aesthetics,
                    false
                )
            }

            else -> {
                val actionsHandler = BackendActionsRegistrationHost.getInstance(session)
                // The chain tries createModel first, then createActionModel. If the host is null
                // or both calls return null, it falls back to an ActionModel built from the
                // template presentation.
                actionsHandler?.createModel(action, false)
                    ?: actionsHandler?.createActionModel(id, action, emptyList())
                    ?: ActionModel(id, action.templatePresentation.text, action.templatePresentation.description, action.templatePresentation.icon?.toProtocolModel(), emptyList(), emptyList(), ListedAccessRequirementsModel(emptyList()), action.aesthetics, false)
            }
        }
    }

    /**
     * The presentation is a fresh copy of the template, so changes made through this event do not
     * alter the action's template presentation.
     */
    private fun createEvent(session: ClientProjectSession, action: AnAction) = AnActionEvent.createFromDataContext(
        ActionPlaces.UNKNOWN,
        Presentation().also { it.copyFrom(action.templatePresentation) },
        createDataContext(session)
    )

    private fun createDataContext(session: ClientProjectSession): DataContext {
        return DataContext { dataId ->
            when(dataId) {
                // Only the project key is answered; every other data id yields null, so actions
                // see editor, file and similar data as absent.
                CommonDataKeys.PROJECT.name -> session.project
                else -> null
            }
        }
    }
}
