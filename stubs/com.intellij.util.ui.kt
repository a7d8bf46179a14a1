// Stand-in for the host IDE's UI utilities (com.intellij.util.ui): the EDT invocation manager, thread checks and theme colours.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.SwingUtilities

abstract class EdtInvocationManager {
    abstract fun isEventDispatchThread(): Boolean
    abstract fun invokeLater(task: Runnable)
    abstract fun invokeAndWait(task: Runnable)

    companion object {
        @Volatile
        private var instance: EdtInvocationManager? = null

        @JvmStatic
        fun setEdtInvocationManager(manager: EdtInvocationManager): EdtInvocationManager? = instance.also { instance = manager }
    }

    open class SwingEdtInvocationManager : EdtInvocationManager() {
        override fun isEventDispatchThread() = SwingUtilities.isEventDispatchThread()
        override fun invokeLater(task: Runnable) = SwingUtilities.invokeLater(task)
        override fun invokeAndWait(task: Runnable) = if (isEventDispatchThread()) task.run() else SwingUtilities.invokeAndWait(task)
    }
}

object JBUI {
    object CurrentTheme {
        object Validator {
            /**
             * Fixed colours, unlike the platform, which reads these from the current theme, so
             * they differ between light and dark themes.
             */
            @JvmStatic
            fun warningBackgroundColor(): Color = Color(0xF5, 0xE6, 0xC4)

            @JvmStatic
            fun warningBorderColor(): Color = Color(0xE2, 0xA5, 0x3A)
        }
    }
}

object EDT {
    @JvmStatic
    fun isCurrentThreadEdt(): Boolean = SwingUtilities.isEventDispatchThread()
}

object UIUtil {
    private const val FOSTER_PARENT = "JComponent.fosterParent"
    private const val SHOWING = "JComponent.markedAsShowing"

    @JvmStatic
    fun setFosterParent(component: JComponent, parent: Component?) = component.putClientProperty(FOSTER_PARENT, parent)

    @JvmStatic
    fun markAsShowing(component: JComponent, value: Boolean) = component.putClientProperty(SHOWING, if (value) true else null)
}

class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right)
