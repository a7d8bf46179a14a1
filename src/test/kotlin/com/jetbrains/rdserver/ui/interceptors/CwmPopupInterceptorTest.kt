/*
 * Tests which list popups the popup interceptor moves to a guest client. With a guest and a local
 * host session registered, several popups are shown from one ListPopupStep, and the guest's popups
 * list is checked. Only a top-level ListPopupImpl shown under the guest's client id ends up there,
 * as a tree grid of labels. Choosing a row through the grid calls the step's onChosen and closes
 * the popup.
 */
package com.jetbrains.rdserver.ui.interceptors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ComboBoxPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import javax.swing.JPanel

class CwmPopupInterceptorTest {
    @Test
    fun `a guest's top-level list popup is shown on its client and nested, combo-box and others' popups are not`() {
        val lifetime = LifetimeDefinition()
        val guest = RemoteAppSession(ClientId("popup-guest"), ClientKind.GUEST, lifetime)
        val host = ClientAppSessionImpl(ClientId.localId, ClientKind.LOCAL)
        val sessions = ClientSessionsManager.getInstance()
        sessions.registerSession(guest)
        sessions.registerSession(host)
        try {
            val chosen = ArrayList<String>()
            // Records each chosen value and returns null, so a choice opens no further step.
            val step = object : ListPopupStep<String> {
                override fun getValues() = listOf("Copy", "Paste")
                override fun getTextFor(value: String) = value
                override fun getTitle() = "Edit"
                override fun onChosen(selectedValue: String, finalChoice: Boolean): PopupStep<*>? {
                    chosen.add(selectedValue)
                    return null
                }
            }
            val point = RelativePoint(JPanel(), Point(4, 2))

            ClientId.withClientId(guest.clientId) {
                // A popup nested in another, a combo-box popup and an action group popup, all
                // shown under the guest's client id.
                ListPopupImpl(step, ListPopupImpl(step)).show(point)
                ComboBoxPopup(step).show(point)
                PopupFactoryImpl.ActionGroupPopup(step).show(point)
            }
            // Shown outside the guest's client id scope.
            ListPopupImpl(step).show(point)
            assertTrue(guest.popups.isEmpty())

            ClientId.withClientId(guest.clientId) { ListPopupImpl(step).show(point) }
            // The intercepted popup becomes one guest popup whose content is a tree grid with a
            // row per value and one label cell per row.
            val grid = guest.popups.single().content as BeTreeGrid
            val lines = grid.fakeRoot.children
            assertEquals(listOf("Copy", "Paste"), lines.map { (it.cells.single() as BeLabel).text.value })

            // Selecting the second row and firing enter chooses "Paste" and removes the popup from
            // the guest.
            lines[1].isSelected.set(true)
            grid.enter.fire(Unit)
            assertEquals(listOf("Paste"), chosen)
            assertTrue(guest.popups.isEmpty())
        } finally {
            sessions.unregisterSession(guest)
            sessions.unregisterSession(host)
            lifetime.terminate()
        }
    }
}
