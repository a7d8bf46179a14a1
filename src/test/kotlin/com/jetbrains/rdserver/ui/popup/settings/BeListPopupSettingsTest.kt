/*
 * Checks how BeListPopupSettings turns a JList into a guest popup. modifySettings puts the list
 * into the popup settings with focus requested, modifyBeContent gives the converted content a hand
 * cursor, and modifyModel configures the tree grid found inside that content. RdConverterRegistry
 * converts the list for the session's client, and the three steps share that content and lifetime.
 * Selecting a line reports its value through the selection callback, and a mouse click made under
 * the guest's client id runs the chosen runnable.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.ui.converters.RdConverterRegistry
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

class BeListPopupSettingsTest {
    @Test
    fun `the tree grid is configured and a selected and a chosen line are reported`() {
        val lifetime = LifetimeDefinition()
        val session = RemoteAppSession(ClientId("list-guest"), ClientKind.GUEST, lifetime)
        ClientSessionsManager.getInstance().registerSession(session)
        try {
            val list = JList(arrayOf("one", "two")).apply {
                // The renderer returns an empty JPanel, yet the assertions below expect the grid
                // labels to be the plain values, so the labels do not come from this renderer.
                cellRenderer = ListCellRenderer { _, _, _, _, _ -> JPanel() }
                // Index 0 is selected up front, so the first grid line starts out selected.
                selectedIndex = 0
            }
            val selected = ArrayList<String>()
            val chosen = ArrayList<Any?>()
            val listSettings = BeListPopupSettings<String>(list).apply {
                closeOnEnter = false
                itemSelectedCallback = Consumer { selected.add(it) }
                // The runnable records the helper's currentMarker for the session at the moment it
                // runs, and the test only requires that this value is not null.
                itemChosenRunnable = Runnable { chosen.add(BackendFeelLuckyUiHelper.getInstance(session).currentMarker) }
            }
            val settings = BePopupSettings(session)
            listSettings.modifySettings(settings)
            assertSame(list, settings.content)
            assertTrue(settings.isRequestFocus)

            val content = RdConverterRegistry.convert(list, TrackOptions(session.clientId), lifetime)
            // The cursor is checked on the value that modifyBeContent returns.
            assertEquals(BeCursor.HAND, listSettings.modifyBeContent(content, lifetime).cursor.value)
            // modifyModel receives a new BeAbstractPopup that wraps the same converted content, so
            // its effect is then read from the grid inside that content.
            listSettings.modifyModel(settings, BeAbstractPopup(content), lifetime)
            val grid = content.descendantsOfType(BeTreeGrid::class.java).single()
            val configuration = grid.configuration
            assertEquals(BeSpeedSearch.ENABLED_FILTER_AUTO, configuration.speedSearch.value)
            assertEquals(BeScrollSettings.AUTOSCROLL_TO_SELECTION, configuration.autoScroll.value)
            assertTrue(configuration.infiniteCycleScroll.value && configuration.selectOnMouseOver.value)

            val lines = grid.fakeRoot.children
            assertEquals(listOf("one", "two"), lines.map { (it.cells.single() as BeLabel).text.value })
            // Only the first line starts selected, which matches selectedIndex = 0.
            assertEquals(listOf(true, false), lines.map { it.isSelected.value })
            lines[1].isSelected.set(true)
            // The callback list holds "one", the line that was already selected, ahead of "two"
            // from this step.
            assertEquals(listOf("one", "two"), selected)

            // withClientId makes the guest's id current only for the click and restores the
            // previous id afterwards.
            ClientId.withClientId(session.clientId) { grid.mouseClicked.fire(Unit) }
            // single() also checks that the runnable ran exactly once for the one click.
            assertNotNull(chosen.single())
        } finally {
            ClientSessionsManager.getInstance().unregisterSession(session)
            lifetime.terminate()
        }
    }
}
