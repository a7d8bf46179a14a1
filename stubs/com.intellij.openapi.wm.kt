// Stand-in for the host IDE's focus manager (com.intellij.openapi.wm): AWT's keyboard focus.
package com.intellij.openapi.wm

import com.intellij.ide.plugins.PluginRegistry
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.awt.Component
import java.awt.Frame
import java.awt.KeyboardFocusManager

class IdeFocusManager {
    val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

    /** Gives the focus back to the host's shown frame. */
    fun requestDefaultFocus(forced: Boolean) {
        // The forced flag is ignored and nothing is returned, unlike the platform method, which
        // returns a callback.
        Frame.getFrames().lastOrNull { it.isShowing }?.requestFocus()
    }

    companion object {
        private val instance = IdeFocusManager()

        @JvmStatic
        fun getGlobalInstance() = instance
    }
}

interface ToolWindowFactory

class ToolWindowEP(val id: String, val factoryClass: String, private val pluginDescriptor: PluginDescriptor) {
    fun getPluginDescriptor(): PluginDescriptor = pluginDescriptor

    /**
     * The passed descriptor is ignored and the class is made through PluginRegistry, where the
     * platform loads it with that plugin's class loader.
     */
    fun getToolWindowFactory(pluginDescriptor: PluginDescriptor): ToolWindowFactory =
        PluginRegistry.instantiate(factoryClass, null) as ToolWindowFactory

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
    }
}

interface ToolWindow {
    val id: String
    val contentManagerIfCreated: ContentManager?
}

/** The project's tool windows; the stand-in host registers none. */
class ToolWindowManager {
    private val toolWindows = LinkedHashMap<String, ToolWindow>()

    val toolWindowIds: Array<String> get() = toolWindows.keys.toTypedArray()

    fun getToolWindow(id: String?): ToolWindow? = toolWindows[id]

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.hostService(ToolWindowManager::class.java) { ToolWindowManager() }
    }
}
