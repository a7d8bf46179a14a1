// Stand-in for the host IDE's focus manager (com.intellij.openapi.wm): AWT's keyboard focus.
package com.intellij.openapi.wm

import java.awt.Component
import java.awt.Frame
import java.awt.KeyboardFocusManager

class IdeFocusManager {
    val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

    /** Gives the focus back to the host's shown frame. */
    fun requestDefaultFocus(forced: Boolean) {
        Frame.getFrames().lastOrNull { it.isShowing }?.requestFocus()
    }

    companion object {
        private val instance = IdeFocusManager()

        @JvmStatic
        fun getGlobalInstance() = instance
    }
}
