/*
 * Checks that the chooser builder for a remote guest copies each fluent setter into the popup's
 * settings, and that showing the popup gives the guest a tree grid built through the list's
 * renderer. The guest session is registered with the sessions manager before the popup is made,
 * and is removed in the finally block before its lifetime ends. Selecting a grid line and firing
 * enter should reach all three callbacks with the raw list value, take the popup off the session
 * and leave an OK result.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.SwingConstants

class BackendBePopupChooserBuilderTest {
    @Test
    fun `the builder's calls fill the settings, and the guest's popup shows the list and chooses from it`() {
        val lifetime = LifetimeDefinition()
        val session = RemoteAppSession(ClientId("chooser-guest"), ClientKind.GUEST, lifetime)
        ClientSessionsManager.getInstance().registerSession(session)
        val list = JList(arrayOf("main", "develop", "release", "hotfix"))
        // The renderer uppercases each value, so the grid labels (MAIN, DEVELOP and so on) can be
        // told apart from the raw values the callbacks receive (release).
        list.cellRenderer = ListCellRenderer { _, value, _, _, _ -> JLabel(value.uppercase()) }
        val selected = ArrayList<String>()
        val chosen = ArrayList<String>()
        val chosenSets = ArrayList<Set<String>>()

        // apply keeps the builder as the receiver for the rest of the chain, whatever the three
        // callback setters return.
        val popup = BackendBePopupChooserBuilder(session, list)
            .apply {
                setItemSelectedCallback(Consumer { selected.add(it) })
                setItemChosenCallback(Consumer { chosen.add(it) })
                setItemsChosenCallback(Consumer { chosenSets.add(it.toSet()) })
            }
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

        // The cast shows that createPopup returns a BackendBeAbstractPopup, whose settings hold
        // what each setter wrote.
        val settings = (popup as BackendBeAbstractPopup).settings
        assertSame(session, settings.session)
        assertSame(list, settings.content)
        assertEquals("Pick", settings.title)
        assertEquals("Press Enter", settings.adText)
        assertEquals("pick.size", settings.dimensionServiceKey)
        // setModalContext is read back as isModal, and setUseDimensionServiceForXYLocation as
        // isUseKeyForXYLocation.
        assertTrue(settings.isResizable && settings.isMovable && settings.isModal && settings.isUseKeyForXYLocation)
        assertFalse(settings.isRequestFocus || settings.isCancelKeyEnabled)

        try {
            popup.show()
            // single() fails unless showing the popup added exactly one popup model to the guest
            // session.
            val model = session.popups.single()
            val grid = model.content.descendantsOfType(BeTreeGrid::class.java).single()
            val lines = grid.fakeRoot.children
            assertEquals(listOf("MAIN", "DEVELOP", "RELEASE", "HOTFIX"), lines.map { (it.cells.single() as BeLabel).text.value })
            // Marking the third line (index 2, shown as RELEASE) selected and then firing enter
            // chooses it, and each callback then receives the source value "release".
            lines[2].isSelected.set(true)
            grid.enter.fire(Unit)
            assertEquals(listOf("release"), selected)
            assertEquals(listOf("release"), chosen)
            assertEquals(listOf(setOf("release")), chosenSets)
            // Choosing closes the popup: its model leaves the session's list and its result
            // becomes OK.
            assertTrue(session.popups.isEmpty())
            assertEquals(DialogResult.OK, model.result.value)
        } finally {
            ClientSessionsManager.getInstance().unregisterSession(session)
            lifetime.terminate()
        }
    }
}
