// Stand-in for the host IDE's UI thread checks (com.intellij.util.ui).
package com.intellij.util.ui

import javax.swing.SwingUtilities

object EDT {
    @JvmStatic
    fun isCurrentThreadEdt(): Boolean = SwingUtilities.isEventDispatchThread()
}
