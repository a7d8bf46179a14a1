/*
 * Checks the single registered backend delegating ids provider. The ids for a guest's session
 * equal its listed actions, a listed action has empty listed access requirements, an unknown id
 * has none, and shortcuts are judged by their keystrokes. The session is built without being
 * registered with the sessions manager.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.project.Project
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.core.RemoteProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.KeyStroke

class DefaultBackendDelegatingActionIdsProviderTest {
    private val session = RemoteProjectSession(Project("/tmp/ids"), RemoteAppSession(ClientId("guest"), ClientKind.GUEST, Lifetime.Eternal), ClientKind.GUEST)
    private val provider = BackendDelegatingActionIdsProvider.EP_NAME.extensionList.single()

    @Test
    fun `the backend actions are the listed ids, with their access requirements`() {
        val ids = provider.getActionIds(session)
        assertEquals(provider.getActions().toSet(), ids)
        assertTrue("CutLine" in ids)
        assertEquals(AccessRequirements.Listed(emptyList()), provider.getAccessRequirements("CutLine", session))
        assertNull(provider.getAccessRequirements("NotABackendAction", session))
        assertFalse(provider.isBlackListed("CutLine", session))
    }

    @Test
    fun `upper letters and single first letters are blocked, other shortcuts are not`() {
        assertTrue(provider.isBlackListed("CutLine", KeyboardShortcut(KeyStroke.getKeyStroke("shift A")), session))
        // A two-stroke shortcut whose first stroke is a bare letter is blocked, even though its
        // second stroke has Ctrl.
        assertTrue(provider.isBlackListed("CutLine", KeyboardShortcut(KeyStroke.getKeyStroke("A"), KeyStroke.getKeyStroke("ctrl B")), session))
        // Shift with a letter is blocked, but Ctrl and Shift together are not. A function key
        // without modifiers is not a letter and is not blocked.
        assertFalse(provider.isBlackListed("CutLine", KeyboardShortcut(KeyStroke.getKeyStroke("ctrl shift A")), session))
        assertFalse(provider.isBlackListed("CutLine", KeyboardShortcut(KeyStroke.getKeyStroke("F5")), session))
    }
}
