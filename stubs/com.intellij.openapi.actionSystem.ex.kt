// Stand-in for the host IDE's action extensions (com.intellij.openapi.actionSystem.ex).
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
    fun createCustomComponent(presentation: Presentation, place: String): JComponent
}

object ActionUtil {
    /** Performs an action; the stand-in host is never in dumb mode and has no action listeners to call. */
    @JvmStatic
    fun performDumbAwareWithCallbacks(action: com.intellij.openapi.actionSystem.AnAction, event: com.intellij.openapi.actionSystem.AnActionEvent, performRunnable: Runnable) =
        performRunnable.run()
}
