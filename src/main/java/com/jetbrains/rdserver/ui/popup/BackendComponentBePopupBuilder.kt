/*
 * Builds a popup for a remote client session by recording popup options in a BePopupSettings
 * object while passing most of the same calls on to a wrapped standard builder. Each setter first
 * forwards its argument to the wrapped builder when there is one. For the options the settings
 * object holds, it then stores the value there, and it returns this for chaining. createPopup
 * hands control to the wrapped builder, which must be a ComponentPopupBuilderImpl, and gives it a
 * factory that constructs a BackendBeAbstractPopup from the gathered settings. Options with no
 * settings field are only forwarded, so they change the wrapped builder's state alone.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ActiveIcon
import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.MaskProvider
import com.intellij.openapi.ui.popup.MouseChecker
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Pair
import com.intellij.ui.ActiveComponent
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.ComponentPopupBuilderImpl
import com.intellij.util.BooleanFunction
import com.intellij.util.Processor
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionListener
import java.awt.event.KeyEvent

import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.SwingConstants

/**
 * The wrapped builder may be null while setters run, since every forward uses a safe call.
 * createPopup, however, needs it to be non-null and of type ComponentPopupBuilderImpl, or the
 * non-null assertion or the cast throws. The project given here is used only to choose the boolean
 * flag passed to the popup.
 */
class BackendComponentBePopupBuilder(
  component: JComponent,
  session: ClientAppSession,
  private val originalComponentPopupBuilder: ComponentPopupBuilder?, private val project: Project? = null
) : ComponentPopupBuilder {

  /**
   * This settings object collects everything the setters record. Apart from the constructor's
   * project, it is the only state handed to the popup factory.
   */
  private val settings = BePopupSettings(session)

  init {
    // The content is set at construction, so the settings hold the component before any setter or
    // createPopup runs.
    settings.content = component
  }

  override fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setCancelOnOtherWindowOpen(cancelOnWindow)
    settings.cancelOnOtherWindowOpen = cancelOnWindow
    return this
  }

  override fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setCancelOnClickOutside(cancel)
    settings.cancelOnClickOutside = cancel
    return this
  }

  override fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setCancelOnWindowDeactivation(cancelOnWindowDeactivation)
    settings.cancelOnWindowDeactivation = cancelOnWindowDeactivation
    return this
  }

  override fun setCancelCallback(shouldProceed: Computable<Boolean>): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setCancelCallback(shouldProceed)
    settings.cancelCallback = shouldProceed
    return this
  }

  override fun setCancelKeyEnabled(enabled: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setCancelKeyEnabled(enabled)
    settings.isCancelKeyEnabled = enabled
    return this
  }

  override fun setResizable(forceResizable: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setResizable(forceResizable)
    settings.isResizable = forceResizable
    return this
  }

  override fun setTitle(title: String?): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setTitle(title)
    settings.title = title
    return this
  }

  /**
   * The text is forwarded here once, without an alignment. The two-argument overload below only
   * stores the text and does not forward it, so the wrapped builder is not called twice.
   */
  override fun setAdText(text: String?): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setAdText(text)
    return setAdText(text, SwingConstants.LEFT)
  }

  override fun setSettingButtons(button: Component): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setSettingButtons(button)
    settings.leftToolbarComponent = button
    return this
  }

  override fun setModalContext(modal: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setModalContext(modal)
    settings.isModal = modal
    return this
  }

  override fun setMovable(forceMovable: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setMovable(forceMovable)
    settings.isMovable = forceMovable
    return this
  }

  override fun setFocusable(focusable: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setFocusable(focusable)
    settings.isFocusable = focusable
    return this
  }

  override fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setRequestFocus(requestFocus)
    settings.isRequestFocus = requestFocus
    return this
  }

  override fun setCouldPin(callback: Processor<in JBPopup>?): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setCouldPin(callback)
    settings.pinCallback = callback
    return this
  }

  override fun setMinSize(minSize: Dimension?): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setMinSize(minSize)
    settings.minimumSize = minSize
    return this
  }

  /**
   * The project argument goes only to the wrapped builder. Just the key and the location flag are
   * kept in the settings, and the constructor's project is left unchanged.
   */
  override fun setDimensionServiceKey(project: Project?, key: String?, useForXYLocation: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setDimensionServiceKey(project, key, useForXYLocation)
    settings.dimensionServiceKey = key
    settings.isUseKeyForXYLocation = useForXYLocation
    return this
  }

  override fun setKeyEventHandler(handler: BooleanFunction<in KeyEvent>): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setKeyEventHandler(handler)
    settings.keyEventHandler = handler
    return this
  }

  override fun setCommandButton(commandButton: ActiveComponent): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setCommandButton(commandButton)
    settings.rightToolbarComponent = commandButton
    return this
  }

  /**
   * Keyboard actions are only forwarded; the settings keep no copy of the list.
   */
  override fun setKeyboardActions(keyboardActions: List<Pair<ActionListener, KeyStroke>>): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setKeyboardActions(keyboardActions)
    return this
  }

  /**
   * Each call adds to the settings' listener collection instead of replacing it, so several
   * listeners can be registered in turn.
   */
  override fun addListener(listener: JBPopupListener): ComponentPopupBuilder {
    originalComponentPopupBuilder?.addListener(listener)
    settings.popupListeners.add(listener)
    return this
  }

  override fun setOkHandler(okHandler: Runnable?): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setOkHandler(okHandler)
    settings.okHandler = okHandler
    return this
  }

  /**
   * Both branches build the same popup and differ only in the fourth argument. For example, a
   * builder constructed with a project yields BackendBeAbstractPopup(settings, null, project,
   * true), and one constructed without a project yields BackendBeAbstractPopup(settings, null,
   * null, false). The wrapped builder's own createPopup decides when the factory runs.
   */
  override fun createPopup(): JBPopup {
    if (project != null) {
      return (originalComponentPopupBuilder!! as ComponentPopupBuilderImpl).createPopup {
        BackendBeAbstractPopup(settings, null, project, true)
      }
    }
    else {
      return (originalComponentPopupBuilder!! as ComponentPopupBuilderImpl).createPopup {
        BackendBeAbstractPopup(
          settings,
          null, project, false)
      }
    }
  }

  /**
   * From here on, most overrides only forward to the wrapped builder. Their values never reach the
   * settings, so the popup factory sees them only through whatever the wrapped builder does with
   * them.
   */
  override fun setLocateByContent(byContent: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setLocateByContent(byContent)
    return this
  }

  /**
   * The alignment argument is accepted but not stored; only the text reaches the settings. This
   * overload does not forward to the wrapped builder.
   */
  fun setAdText(text: String?, textAlignment: Int): ComponentPopupBuilder {
    settings.adText = text
    return this
  }

  override fun setAdvertiser(advertiser: JComponent?): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setAdvertiser(advertiser)
    return this
  }

  override fun setShowBorder(show: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setShowBorder(show)
    return this
  }

  override fun setFocusOwners(focusOwners: Array<out Component>): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setFocusOwners(focusOwners)
    return this
  }

  override fun addUserData(`object`: Any?): ComponentPopupBuilder {
    originalComponentPopupBuilder?.addUserData(`object`)
    return this
  }

  override fun setMayBeParent(mayBeParent: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setMayBeParent(mayBeParent)
    return this
  }

  override fun setBelongsToGlobalPopupStack(isInStack: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setBelongsToGlobalPopupStack(isInStack)
    return this
  }

  override fun setAlpha(alpha: Float): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setAlpha(alpha)
    return this
  }

  /**
   * This forwards only. The project captured in the constructor still decides the flag chosen in
   * createPopup.
   */
  override fun setProject(project: Project?): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setProject(project)
    return this
  }

  override fun setNormalWindowLevel(b: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setNormalWindowLevel(b)
    return this
  }

  override fun setRequestFocusCondition(project: Project, condition: Condition<in Project>): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setRequestFocusCondition(project, condition)
    return this
  }

  override fun setShowShadow(show: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setShowShadow(show)
    return this
  }

  override fun setMaskProvider(maskProvider: MaskProvider?): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setMaskProvider(maskProvider)
    return this
  }

  override fun setCancelOnMouseOutCallback(shouldCancel: MouseChecker): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setCancelOnMouseOutCallback(shouldCancel)
    return this
  }

  /**
   * Unlike the neighbouring forward-only setters, the title icon is also stored in the settings.
   */
  override fun setTitleIcon(icon: ActiveIcon): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setTitleIcon(icon)
    settings.titleIcon = icon
    return this
  }

  /**
   * The cancel button is only forwarded; the settings have no field for it.
   */
  override fun setCancelButton(cancelButton: IconButton): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setCancelButton(cancelButton)
    return this
  }

  /**
   * Screen-bounds placement is only forwarded, like the other options without a settings field.
   */
  override fun setLocateWithinScreenBounds(within: Boolean): ComponentPopupBuilder {
    originalComponentPopupBuilder?.setLocateWithinScreenBounds(within)
    return this
  }
}
