/*
 * Shows a popup on a guest's client instead of in Swing. show converts the settings' content, lets
 * the custom settings reshape the content and the model, then adds the model to the session's
 * popups. One nested lifetime of the session ties these steps together: a result from the guest
 * ends it, and its end removes the popup and tells the listeners. The point passed to show is
 * ignored.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.ui.converters.RdConverterRegistry
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.popup.settings.BeCustomPopupSettings
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

/**
 * A popup drawn by a guest's client: showing it builds its model from [settings] and the custom settings and hands
 * the model to the guest's session until the guest closes it.
 */
class BackendBeAbstractPopup(
  val settings: BePopupSettings,
  private var customSettings: BeCustomPopupSettings?,
  val project: Project? = null,
  val isProjectPopup: Boolean = false,
) : AbstractPopup() {

  /**
   * The custom settings edit the common settings at once; the new custom settings only matter to a
   * later show.
   */
  fun setCustomSettings(custom: BeCustomPopupSettings) {
    customSettings = custom
    custom.modifySettings(settings)
  }

  fun show() {
    val session = settings.session as? RemoteAppSession ?: return
    val lifetime = session.lifetime.createNested()
    val content = settings.content?.let { RdConverterRegistry.convert(it, TrackOptions(session.clientId), lifetime) } ?: BeSpacer()
    val model = BeAbstractPopup(customSettings?.modifyBeContent(content, lifetime) ?: content)
    customSettings?.modifyModel(settings, model, lifetime)
    // Any non-null result closes the popup; for OK the OK handler runs before the lifetime ends.
    model.result.advise(lifetime) { result ->
      if (result == DialogResult.OK) settings.okHandler?.run()
      if (result != null) lifetime.terminate()
    }
    // If the lifetime has already ended by this point, nothing is shown and no listener hears of
    // the popup.
    if (!lifetime.isAlive) return
    settings.popupListeners.forEach { it?.beforeShown(LightweightWindowEvent(this)) }
    session.popups.add(model)
    lifetime.onTermination {
      session.popups.remove(model)
      settings.popupListeners.forEach { it?.onClosed(LightweightWindowEvent(this, model.result.value == DialogResult.OK)) }
    }
  }

  override fun show(point: RelativePoint) = show()
}
