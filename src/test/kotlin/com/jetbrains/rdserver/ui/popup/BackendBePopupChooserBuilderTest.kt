package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JList
import javax.swing.SwingConstants

class BackendBePopupChooserBuilderTest {
    @Test
    fun `the builder's calls fill the settings and createPopup gives the backend popup`() {
        val session = RemoteAppSession(ClientId("chooser-guest"), ClientKind.GUEST, LifetimeDefinition())
        val list = JList(arrayOf("one", "two"))

        val popup = BackendBePopupChooserBuilder(session, list)
            .setTitle("Pick")
            .setResizable(true)
            .setMovable(true)
            .setModalContext(true)
            .setRequestFocus(false)
            .setCancelKeyEnabled(false)
            .setDimensionServiceKey("pick.size")
            .setUseDimensionServiceForXYLocation(true)
            .setAdText("Press Enter", SwingConstants.LEFT)
            .createPopup()

        val settings = (popup as BackendBeAbstractPopup).settings
        assertSame(session, settings.session)
        assertSame(list, settings.content)
        assertEquals("Pick", settings.title)
        assertEquals("Press Enter", settings.adText)
        assertEquals("pick.size", settings.dimensionServiceKey)
        assertTrue(settings.isResizable && settings.isMovable && settings.isModal && settings.isUseKeyForXYLocation)
        assertFalse(settings.isRequestFocus || settings.isCancelKeyEnabled)
    }
}
