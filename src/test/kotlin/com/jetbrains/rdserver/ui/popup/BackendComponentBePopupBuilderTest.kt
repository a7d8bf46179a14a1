/*
 * Checks that the component popup builder for a remote guest stores each setter's value in the
 * popup's settings, and that a popup counts as a project popup only when a project is given. The
 * test then turns on the lux system property, shows the popup on the event dispatch thread and
 * expects the guest's popup model to hold a BeneluxView. The finally block undoes the property,
 * the session registration and the lifetime.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.ui.popup.ComponentPopupBuilderImpl
import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities

class BackendComponentBePopupBuilderTest {
    @Test
    fun `the builder's calls fill the settings, and with lux the guest's popup draws the panel remotely`() {
        val lifetime = LifetimeDefinition()
        val session = RemoteAppSession(ClientId("component-guest"), ClientKind.GUEST, lifetime)
        val content = JPanel().apply {
            add(JLabel("Find:"))
            add(JTextField(10))
        }
        val ok = Runnable {}

        // The builder wraps a ComponentPopupBuilderImpl for the same panel, and no project is
        // passed, so this popup is not a project popup.
        val popup = BackendComponentBePopupBuilder(content, session, ComponentPopupBuilderImpl(content, null))
            .setTitle("Find")
            .setResizable(true)
            .setMovable(true)
            .setFocusable(false)
            .setRequestFocus(true)
            .setCancelKeyEnabled(false)
            .setDimensionServiceKey(null, "find.size", true)
            .setOkHandler(ok)
            .setAdText("Press Enter")
            .createPopup() as BackendBeAbstractPopup

        val settings = popup.settings
        assertSame(content, settings.content)
        assertEquals("Find", settings.title)
        assertEquals("Press Enter", settings.adText)
        assertEquals("find.size", settings.dimensionServiceKey)
        assertSame(ok, settings.okHandler)
        assertTrue(settings.isResizable && settings.isMovable && settings.isRequestFocus && settings.isUseKeyForXYLocation)
        // isRequestFocus stays true while isFocusable is false, so the two settings are stored
        // independently.
        assertFalse(settings.isFocusable || settings.isCancelKeyEnabled)
        assertFalse(popup.isProjectPopup)

        val project = Project("component-project")
        val projectPopup = BackendComponentBePopupBuilder(content, session, ComponentPopupBuilderImpl(content, null), project)
            .createPopup() as BackendBeAbstractPopup
        assertSame(project, projectPopup.project)
        assertTrue(projectPopup.isProjectPopup)

        // Only showing needs the registered session; the settings checks above ran without it.
        ClientSessionsManager.getInstance().registerSession(session)
        // The test expects this property, set before show, to make the guest's content a
        // BeneluxView.
        System.setProperty("rdserver.lux.enabled", "true")
        try {
            // invokeAndWait returns only after show has finished on the event dispatch thread, so
            // the popup model is already in place for the next line.
            SwingUtilities.invokeAndWait { popup.show() }
            assertTrue(session.popups.single().content is BeneluxView)
        } finally {
            System.clearProperty("rdserver.lux.enabled")
            ClientSessionsManager.getInstance().unregisterSession(session)
            // The lifetime also ends on the event dispatch thread, the same thread show ran on.
            SwingUtilities.invokeAndWait { lifetime.terminate() }
        }
    }
}
