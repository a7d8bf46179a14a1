/*
 * Converts IntelliJ actions attached to Swing components into Be model controls and backend action
 * descriptors. wrapWithActionBehaviors reads the actions registered on a component and passes them
 * to wrapWithContextActionsBehavior, which wraps the control in a BeContextActionBehavior when at
 * least one action maps to a backend action. convertAction walks an action tree into a flat list
 * of controls. It expands non-popup groups using an event whose data context falls back to the
 * first open project. Action lookups use the BeActionManager of the current project session's app
 * session, so these methods need such a session to be current.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeContextAction
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.GridOrientation
import com.jetbrains.rd.platform.util.getCurrentProjectSession
import com.jetbrains.rd.ui.bedsl.actionButton
import com.jetbrains.rd.ui.bindable.BeActionManager
import com.jetbrains.rd.ui.util.getContextActionShortcut
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.BeHostRemoteDataContextManager
import com.jetbrains.rdserver.ui.converters.TrackOptions
import javax.swing.JComponent

class ActionConverterUtil {
    companion object {

        fun wrapWithDataContextBehavior(control: BeControl, contextComponent: JComponent, lifetime: Lifetime, componentForModel: JComponent? = null) {
            // When registration returns null, nothing below runs: the dataId keeps its old value
            // and no foster parent is set.
            BeHostRemoteDataContextManager.getInstance().registerContextComponent(contextComponent, lifetime)?.let {
                if (componentForModel != null) {
                    // This makes contextComponent act as the UI parent of componentForModel, so
                    // lookups from that component reach the registered context.
                    UIUtil.setFosterParent(componentForModel, contextComponent)
                }
                // The registration result is stored as a string so the model control can refer
                // back to this context component.
                control.dataId.value = it.toString()
            }
        }

        /**
         * Actions that BeActionManager cannot map are skipped. Each mapped action carries the
         * shortcut descriptions derived from its own shortcut set.
         */
        private fun wrapWithContextActionsBehavior(control: BeControl, actions: List<AnAction>, lifetime: Lifetime): BeControl {

            val beActions = mutableListOf<BeContextAction>()

            val currentProjectSession = ClientSessionsManager.getCurrentProjectSession()
            val beActionManager = BeActionManager.getInstance(currentProjectSession.appSession)
            actions.forEach { action ->
                beActionManager.getBeAction(lifetime, currentProjectSession, action)?.let {
                    val shortcutDescriptions = getContextActionShortcut(action.shortcutSet)
                    beActions.add(BeContextAction(it, shortcutDescriptions))
                }
            }

            // If none of the actions map, the original control is returned unwrapped, so no empty
            // behavior is created. For example, three actions that all map to null give back
            // `control` itself.
            if (beActions.isEmpty()) {
                return control
            }

            // The behavior wraps the control and replaces it, so callers must use the returned
            // value rather than the original.
            val behavior = BeContextActionBehavior(control)
            behavior.actions.addAll(beActions)
            return behavior
        }

        fun wrapWithActionBehaviors(component: JComponent, beControl: BeControl, lifetime: Lifetime): BeControl {
            var control = beControl
            // These are the actions registered on the component through ActionUtil. An empty list
            // leaves beControl unchanged.
            val actions = ActionUtil.getActions(component)
            if (actions.isNotEmpty()) {
                control = wrapWithContextActionsBehavior(control, actions, lifetime)
            }
            return control
        }

        fun actionsToBeActions(actions: List<AnAction>, lifetime: Lifetime): List<BeBackendIdeAction> {
            val currentProjectSession = ClientSessionsManager.getCurrentProjectSession()
            val beActionManager = BeActionManager.getInstance(currentProjectSession.appSession)

            // Input order is kept, and actions without a backend counterpart are dropped.
            return actions.mapNotNull { anAction ->
                beActionManager.getBeAction(lifetime, currentProjectSession, anAction)
            }
        }

        internal fun convertAction(
                action: AnAction,
                place: String,
                dataContext: DataContext,
                trackOptions: TrackOptions,
                lifetime: Lifetime
        ): List<BeControl> {
            // Non-popup groups are flattened into their children's controls
            if (action is ActionGroup && !action.isPopup) {
                // Children are requested with an event, so groups that build their children
                // dynamically produce them for this place and context.
                val actions = action.getChildren(createEvent(place, dataContext))
                return actions.flatMap { child ->
                    convertAction(child, place, dataContext, trackOptions, lifetime)
                }
            }

            // A Separator returns immediately as a one-element list. Every other action, including
            // popup groups, becomes a single action button.
            val control = when (action) {
                is Separator -> return listOf(BeSeparator(GridOrientation.Horizontal))
                else -> action.actionButton(lifetime)
            }
            return listOf(control)
        }

        private fun createDataContext(dataContext: DataContext): DataContext {
            // The wrapped context is queried first. Only when it yields null for the project key
            // does the first open project, or null if none are open, stand in.
            return DataContext { dataId ->
                val delegateData = dataContext.getData(dataId)
                if (delegateData != null) return@DataContext delegateData
                when {
                    CommonDataKeys.PROJECT.`is`(dataId) -> ProjectManager.getInstance().openProjects.firstOrNull()
                    else -> null
                }
            }
        }

        private fun createEvent(place: String, dataContext: DataContext): AnActionEvent {
            // No input event is passed, so the event carries only the place and the wrapped data
            // context.
            return AnActionEvent.createFromDataContext(place, null, createDataContext(dataContext))
        }
    }
}
