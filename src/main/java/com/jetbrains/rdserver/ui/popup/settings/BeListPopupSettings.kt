/*
 * Adapts a Swing-backed list popup to the backend UI model: it requests focus, uses the wrapped
 * component as content when none is set, and gives the content a hand cursor. It then wires up the
 * first tree grid found in the popup. For a JList, grid selection and an OK result feed the
 * configured callbacks from the list's own selection, and speed search filters; for anything else,
 * speed search only highlights. Clicks and Enter go through execute, which either closes with OK
 * or runs itemChosenRunnable.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.dsl.withCursor
import com.jetbrains.rd.ui.bedsl.extensions.applyToLiveDescendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import javax.swing.JComponent
import javax.swing.JList

open class BeListPopupSettings<T>(private val jComponent: JComponent?) : BeCustomPopupSettings() {
  var namerForFiltering: Function<in T, String>? = null
  var filterAlwaysVisible: Boolean = false
  var itemSelectedCallback: Consumer<in T>? = null
  var shouldScrollToPreselectedValue: Boolean = true
  var autoSelectIfEmpty: Boolean = false
  var itemsChosenCallBack: Consumer<in MutableSet<out T>>? = null
  var itemChosenCallBack: Consumer<in T>? = null
  var itemChosenRunnable: Runnable? = null

  override fun modifyBeContent(content: BeControl, lifetime: Lifetime): BeControl {
    return content.withCursor(BeCursor.HAND)
  }

  override fun modifySettings(settings: BePopupSettings) {
    settings.isRequestFocus = true
    // Content set by the caller wins; the wrapped component is only a fallback, and may itself be
    // null.
    if (settings.content == null) {
      settings.content = jComponent
    }
  }

  override fun modifyModel(settings: BePopupSettings, popup: BeAbstractPopup, lifetime: Lifetime) {
    // Without a tree grid nothing below is wired, including the click and Enter handlers.
    val beTreeGrid = popup.content.descendantsOfType(BeTreeGrid::class.java).firstOrNull() ?: return
    if (jComponent is JList<*> && itemSelectedCallback != null) {
      beTreeGrid.applyToLiveDescendantsOfType(BeTreeGridLine::class.java, lifetime) { line: BeTreeGridLine ->
        // report the list's selected value whenever a grid line becomes selected
        line.isSelected.advise (lifetime) {
          if (it) {
            val callback = itemSelectedCallback ?: return@advise
            // The value comes from the JList, not from the grid line, so a null list selection
            // skips the callback.
            val value = jComponent.selectedValue ?: return@advise
            @Suppress("UNCHECKED_CAST")
            callback.consume(value as T)
          }
        }
      }
    }
    if (jComponent is JList<*>) {
      // enable speedsearch
      beTreeGrid.configuration.speedSearch.set(BeSpeedSearch.ENABLED_FILTER_AUTO)
      // closing with OK chooses the list's selection
      popup.result.advise(lifetime) {
        // Any non-OK result or an empty selection calls neither callback; when both are set, the
        // single-item one runs first.
        if (it != DialogResult.OK || jComponent.isSelectionEmpty) return@advise
        @Suppress("UNCHECKED_CAST")
        itemChosenCallBack?.consume(jComponent.selectedValue as T)
        @Suppress("UNCHECKED_CAST")
        itemsChosenCallBack?.consume(jComponent.selectedValuesList.toMutableSet() as MutableSet<T>)
      }
    }
    else {
      beTreeGrid.configuration.speedSearch.set(BeSpeedSearch.ENABLED_HIGHLIGHT)
    }
    beTreeGrid.configuration.infiniteCycleScroll.set(true)
    beTreeGrid.mouseClicked.advise (lifetime) {
      this.execute(popup)
    }
    beTreeGrid.enter.advise (lifetime) {
      this.execute(popup)
    }
    if (shouldScrollToPreselectedValue) {
      beTreeGrid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
    }
    beTreeGrid.configuration.selectOnMouseOver.set(true)
  }

  private fun execute(popup: BeAbstractPopup) {
    // Setting OK here fires the result handler in modifyModel, so for a JList the chosen callbacks
    // run and itemChosenRunnable does not.
    if (closeOnEnter) {
      popup.result.set(DialogResult.OK)
      return
    }
    // Without an app session the runnable is skipped silently.
    val session = ClientSessionsManager.getAppSession() ?: return
    BackendFeelLuckyUiHelper.getInstance(session).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
      itemChosenRunnable?.run()
    }
  }
}
