package com.jetbrains.rdserver.ui

import com.intellij.openapi.application.ApplicationManager
import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

/** Hosts the backend components that guests' clients show. */
class BackendClientComponentHost {

  /** The window a shown component hangs on and that window's position on the screen. */
  fun getAnchorComponentAndScreenPosition(component: Component): Pair<Component, Point>? {
    val anchor = SwingUtilities.getWindowAncestor(component) ?: return null
    if (!anchor.isShowing) return null
    return anchor to anchor.locationOnScreen
  }

  companion object {
    fun getInstanceIfCreated(): BackendClientComponentHost? =
      ApplicationManager.getApplication().getServiceIfCreated(BackendClientComponentHost::class.java)
  }
}
