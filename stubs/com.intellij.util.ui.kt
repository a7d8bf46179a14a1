// Stand-in for the host IDE's UI utilities (com.intellij.util.ui): foster parents, insets and theme colours.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Insets
import javax.swing.JComponent

object UIUtil {
    private const val FOSTER_PARENT = "JComponent.fosterParent"
    private const val SHOWING = "JComponent.markedAsShowing"

    @JvmStatic
    fun setFosterParent(component: JComponent, parent: Component?) = component.putClientProperty(FOSTER_PARENT, parent)

    @JvmStatic
    fun markAsShowing(component: JComponent, value: Boolean) = component.putClientProperty(SHOWING, if (value) true else null)
}

class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right)

object JBUI {
    object CurrentTheme {
        object Validator {
            @JvmStatic
            fun warningBackgroundColor(): Color = Color(0xF5, 0xE6, 0xC4)
        }
    }
}
