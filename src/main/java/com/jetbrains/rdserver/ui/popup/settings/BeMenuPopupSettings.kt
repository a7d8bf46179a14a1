/*
 * Turns a list popup step into a menu for a guest. The content is replaced by a tree grid of the
 * values' texts, and Enter or a mouse click on that grid chooses the selected line. Lines follow
 * the order of the values, so a line's index is its value's index. Choosing closes the popup with
 * OK and may open a nested menu as a new backend popup.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup

/** A list popup's step shown as a menu: one line per value; choosing a line chooses its value. */
class BeMenuPopupSettings(
  private val session: ClientAppSession,
  private val listPopup: ListPopupImpl,
  private val step: ListPopupStep<Any?>,
  private val childPopupBehavior: BeChildPopupBehavior,
) : BeCustomPopupSettings() {
  /**
   * The values are read once, so the lines and the indexes used when choosing refer to the same
   * list.
   */
  private val values = step.getValues()

  override fun modifyBeContent(content: BeControl, lifetime: Lifetime): BeControl = BeTreeGrid().apply {
    values.forEach { fakeRoot.children.add(BeTreeGridLine(listOf(label(step.getTextFor(it))))) }
  }

  override fun modifyModel(settings: BePopupSettings, popup: BeAbstractPopup, lifetime: Lifetime) {
    val grid = popup.content as? BeTreeGrid ?: return
    // With no selected line, indexOfFirst gives -1 and nothing is chosen.
    val onChoose = { _: Unit ->
      val index = grid.fakeRoot.children.indexOfFirst { it.isSelected.value }
      if (index >= 0) choose(values[index], popup)
    }
    grid.enter.advise(lifetime, onChoose)
    grid.mouseClicked.advise(lifetime, onChoose)
  }

  private fun choose(value: Any?, popup: BeAbstractPopup) {
    val next = step.onChosen(value, true)
    popup.result.set(DialogResult.OK)
    // Only a nested list step opens a child menu, shown as a new popup whose fresh settings carry
    // this session.
    if (next is ListPopupStep<*> && childPopupBehavior == BeChildPopupBehavior.ShowOnButtonClick) {
      val child = ListPopupImpl(next, listPopup)
      @Suppress("UNCHECKED_CAST")
      BackendBeAbstractPopup(BePopupSettings(session), BeMenuPopupSettings(session, child, next as ListPopupStep<Any?>, childPopupBehavior)).show()
    }
  }
}
