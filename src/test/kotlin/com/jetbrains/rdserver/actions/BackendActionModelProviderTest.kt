/*
 * Checks the single registered action model provider for a guest's project session against one
 * action of each kind: a registered plain action, a popup group, a titled separator and a toggle.
 * The session is registered with the sessions manager before any model is made. Each model is cast
 * to the type its action kind should yield, so a wrong type fails the test with a cast error.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.actions.ActionModelProvider
import com.jetbrains.rd.ide.model.ActionModel
import com.jetbrains.rd.ide.model.GroupModel
import com.jetbrains.rd.ide.model.SeparatorModel
import com.jetbrains.rd.ide.model.ToggleActionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.core.RemoteProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackendActionModelProviderTest {
    /**
     * A minimal action that does nothing when performed and is used only for its text.
     */
    private class Plain(text: String) : AnAction(text) {
        override fun actionPerformed(e: AnActionEvent) {}
    }

    @Test
    fun `a group, a separator, a toggle and a plain action become their models`() {
        val project = Project("/tmp/models")
        val session = RemoteProjectSession(project, RemoteAppSession(ClientId("guest"), ClientKind.GUEST, Lifetime.Eternal), ClientKind.GUEST)
        ClientSessionsManager.getInstance().registerSession(session)
        val provider = ActionModelProvider.EP_NAME.extensionList.single()

        val plain = Plain("Run")
        ActionManager.getInstance().registerAction("Test.Run", plain)
        val plainModel = provider.createModel(session, Lifetime.Eternal, "Test.Run", plain) as ActionModel
        assertEquals("Test.Run", plainModel.id)
        assertEquals("Run", plainModel.text)

        // The group holds a registered action and an unregistered one. The expected children show
        // that only the registered action becomes a child model, under its registered id.
        val group = DefaultActionGroup("Tools", true).apply { add(plain); add(Plain("Unregistered")) }
        val groupModel = provider.createModel(session, Lifetime.Eternal, "Test.Tools", group) as GroupModel
        assertTrue(groupModel.isPopup)
        assertEquals(listOf("Test.Run"), groupModel.children.map { it.id })

        // The models are compared by equality, and the separator's text becomes the model's.
        assertEquals(SeparatorModel("Section"), provider.createModel(session, Lifetime.Eternal, "Test.Separator", Separator("Section")))

        var seenProject: Project? = null
        val toggle = object : ToggleAction("Wrap") {
            // isSelected records the project from the event's data, which shows that the provider
            // evaluates the toggle with the session's project in its data context.
            override fun isSelected(e: AnActionEvent) = true.also { seenProject = e.getData(CommonDataKeys.PROJECT) }
            override fun setSelected(e: AnActionEvent, state: Boolean) {}
        }
        val toggleModel = provider.createModel(session, Lifetime.Eternal, "Test.Wrap", toggle) as ToggleActionModel
        assertTrue(toggleModel.selected)
        assertEquals(project, seenProject)
        assertFalse(toggleModel.immediateResult)
    }
}
