// Stand-in for the host IDE's action extensions (com.intellij.openapi.actionSystem.ex).
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
    fun createCustomComponent(presentation: Presentation, place: String): JComponent
}

object ActionUtil {
    /** Performs an action; the stand-in host is never in dumb mode and has no action listeners to call. */
    @JvmStatic
    fun performDumbAwareWithCallbacks(action: AnAction, event: AnActionEvent, performRunnable: Runnable) =
        performRunnable.run()

    /** The client property under which a component keeps the actions registered on it. */
    @JvmField
    val ACTIONS_KEY = com.intellij.openapi.util.Key.create<List<AnAction>>("AnAction.shortcutSet")

    @JvmStatic
    fun getActions(component: JComponent): List<AnAction> {
        @Suppress("UNCHECKED_CAST")
        return component.getClientProperty(ACTIONS_KEY) as? List<AnAction> ?: emptyList()
    }
}
