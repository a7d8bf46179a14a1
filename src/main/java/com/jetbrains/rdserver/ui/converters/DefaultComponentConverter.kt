package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollPane
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.lux.createDirectTransferComponent
import com.jetbrains.rdserver.lux.isDirectTransferAvailable
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList

/** A list becomes a tree grid in its scroll pane; any other component is drawn remotely where the guest's session can take it. */
class DefaultComponentConverter : RdConverterRegistry.Converter {
  override fun convert(component: Component, options: TrackOptions, lifetime: Lifetime): BeControl? {
    if (component is JList<*>) return BeScrollPane(component.toTreeGrid(lifetime))
    val session = options.clientId?.let { ClientSessionsManager.getAppSession(it) } as? RemoteAppSession ?: return null
    return if (isDirectTransferAvailable(session)) createDirectTransferComponent(lifetime, session, component) else null
  }

  /** A line per element, labelled as the list shows it; a line the guest selects becomes the list's selection. */
  private fun <T> JList<T>.toTreeGrid(lifetime: Lifetime): BeTreeGrid = BeTreeGrid().also { grid ->
    for (index in 0 until model.size) {
      val value = model.getElementAt(index)
      val selected = isSelectedIndex(index)
      val shown = cellRenderer.getListCellRendererComponent(this, value, index, selected, false)
      val line = BeTreeGridLine(listOf(label((shown as? JLabel)?.text ?: value.toString())))
      line.isSelected.set(selected)
      line.isSelected.change.advise(lifetime) { if (it) selectedIndex = index }
      grid.fakeRoot.children.add(line)
    }
  }
}
