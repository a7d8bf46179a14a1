// Stand-in for the host IDE's tool window internals (com.intellij.openapi.wm.ex).
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.util.messages.Topic
import javax.swing.JComponent

interface ToolWindowEx : ToolWindow {
    val decorator: JComponent?
}

interface ToolWindowManagerListener {
    fun toolWindowShown(toolWindow: ToolWindow) {}

    companion object {
        @JvmField
        val TOPIC = Topic(ToolWindowManagerListener::class.java)
    }
}
