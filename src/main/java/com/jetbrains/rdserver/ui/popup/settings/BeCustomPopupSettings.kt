package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/** What a kind of popup adds to the common settings, to the content's model and to the popup's model. */
open class BeCustomPopupSettings {
  var closeOnEnter: Boolean = true

  open fun modifyBeContent(content: BeControl, lifetime: Lifetime): BeControl = content

  open fun modifySettings(settings: BePopupSettings) {}

  open fun modifyModel(settings: BePopupSettings, popup: BeAbstractPopup, lifetime: Lifetime) {}
}
