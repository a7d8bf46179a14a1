/*
 * Tests ActionConverterUtil, which turns IDE actions into guest-side controls and backend action
 * models. Under the guest's client id, it converts an action group into controls and maps a list
 * of actions to backend actions. It also wraps a control with the actions that a component lists
 * under ActionUtil.ACTIONS_KEY and attaches a data context to a control. Actions are registered
 * with ActionManager first because the converted models carry action ids, and the finally block
 * removes the actions, sessions and project again.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.ide.model.uiautomation.BeActionButton
import com.jetbrains.ide.model.uiautomation.BeContextActionBehavior
import com.jetbrains.ide.model.uiautomation.BeSeparator
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.ui.converters.TrackOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import javax.swing.JPanel
import javax.swing.KeyStroke

class ActionConverterUtilTest {
    /**
     * An action whose perform is a no-op; only its text, shortcut and registered id matter here.
     */
    private class TestAction(text: String) : AnAction(text) {
        override fun actionPerformed(e: AnActionEvent) {}
    }

    @Test
    fun `groups, separators and a component's actions become the guest's controls and backend actions`() {
        val lifetime = LifetimeDefinition()
        val project = ProjectManager.getInstance().openProject(Project("converter-project"))
        val appSession = RemoteAppSession(ClientId("converter-guest"), ClientKind.GUEST, lifetime)
        val projectSession = RemoteProjectSession(project, appSession, ClientKind.GUEST)
        val sessions = ClientSessionsManager.getInstance()
        sessions.registerSession(appSession)
        sessions.registerSession(projectSession)
        // ctrl C gives copy a shortcut, which the context action behavior later carries.
        val copy = TestAction("Copy").apply { shortcutSet = ShortcutSet(KeyboardShortcut(KeyStroke.getKeyStroke("ctrl C"))) }
        val paste = TestAction("Paste")
        ActionManager.getInstance().registerAction("test.Copy", copy)
        ActionManager.getInstance().registerAction("test.Paste", paste)
        try {
            // Conversion runs under the guest's client id, with the project session for the opened
            // project registered.
            ClientId.withClientId(appSession.clientId) {
                // Copy, a separator, a nested non-popup group holding paste, and an empty popup
                // group named More.
                val group = DefaultActionGroup(copy, Separator(), DefaultActionGroup(paste), DefaultActionGroup("More", true))
                val controls = ActionConverterUtil.convertAction(group, ActionPlaces.POPUP, DataContext.EMPTY_CONTEXT, TrackOptions(), lifetime)
                // Four controls: the nested non-popup group is inlined as its single paste button,
                // while the popup group stays one button labeled with its text.
                assertEquals(4, controls.size)
                assertEquals("test.Copy", (controls[0] as BeActionButton).actionId)
                assertSame(BeSeparator::class.java, controls[1].javaClass)
                assertEquals("test.Paste", (controls[2] as BeActionButton).actionId)
                assertEquals("More", (controls[3] as BeActionButton).text)

                // The unregistered action is left out, so three actions give two backend actions
                // in input order.
                val beActions = ActionConverterUtil.actionsToBeActions(listOf(copy, TestAction("Unregistered"), paste), lifetime)
                assertEquals(listOf("test.Copy", "test.Paste"), beActions.map { it.actionId })

                val component = JPanel().apply { putClientProperty(ActionUtil.ACTIONS_KEY, listOf(copy)) }
                val control = BeSpacer()
                // A component that lists actions under ACTIONS_KEY gets its control wrapped in a
                // context action behavior holding the control and one action with copy's shortcut.
                val wrapped = ActionConverterUtil.wrapWithActionBehaviors(component, control, lifetime) as BeContextActionBehavior
                assertSame(control, wrapped.content)
                assertEquals("test.Copy", wrapped.actions.single().action.actionId)
                assertNotNull(wrapped.actions.single().shortcut)
                // A component without listed actions gets the control itself back, unwrapped.
                assertSame(control, ActionConverterUtil.wrapWithActionBehaviors(JPanel(), control, lifetime))

                // Attaching the data context sets the control's dataId.
                ActionConverterUtil.wrapWithDataContextBehavior(control, component, lifetime, JPanel())
                assertNotNull(control.dataId.value)
            }
        } finally {
            // Cleanup reverses setup: actions are unregistered, the project session is removed
            // before the app session, the project is closed and the lifetime ends last.
            ActionManager.getInstance().unregisterAction("test.Copy")
            ActionManager.getInstance().unregisterAction("test.Paste")
            sessions.unregisterSession(projectSession)
            sessions.unregisterSession(appSession)
            ProjectManager.getInstance().closeProject(project)
            lifetime.terminate()
        }
    }
}
