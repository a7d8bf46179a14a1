/*
 * Holds the values a popup builder receives, so that a backend popup can use them when it is shown
 * for the guest's session; nothing here acts on them. The backend popup reads the content,
 * okHandler and popupListeners fields, and custom settings may edit any field before show.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.ActiveIcon
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.BooleanFunction
import com.intellij.util.Processor
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.KeyEvent
import javax.swing.JComponent

/** What a popup builder was told, kept for the popup that a guest's [session] shows. */
class BePopupSettings(val session: ClientAppSession) {
  var content: JComponent? = null
  var title: String? = null
  var titleIcon: ActiveIcon? = null
  var adText: String? = null
  var font: Font? = null
  var footer: JComponent? = null
  var leftToolbarComponent: Component? = null
  var rightToolbarComponent: ActiveComponent? = null
  var minimumSize: Dimension? = null
  var dimensionServiceKey: String? = null
  var isUseKeyForXYLocation: Boolean = false
  var isRequestFocus: Boolean = false
  /**
   * The defaults make the popup focusable and closable by the cancel key, by an outside click and
   * by window deactivation, but not when another window opens. By default it is not resizable,
   * movable or modal.
   */
  var isFocusable: Boolean = true
  var isResizable: Boolean = false
  var isMovable: Boolean = false
  var isModal: Boolean = false
  var isCancelKeyEnabled: Boolean = true
  var cancelOnClickOutside: Boolean = true
  var cancelOnWindowDeactivation: Boolean = true
  var cancelOnOtherWindowOpen: Boolean = false
  var cancelCallback: Computable<Boolean>? = null
  var pinCallback: Processor<in JBPopup>? = null
  var keyEventHandler: BooleanFunction<in KeyEvent>? = null
  var okHandler: Runnable? = null
  val popupListeners: MutableList<JBPopupListener?> = ArrayList()
}
