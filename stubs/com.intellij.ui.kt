// Stand-in for the host IDE's UI (com.intellij.ui): UI interceptors, client properties, editor notification panels.
package com.intellij.ui

import com.intellij.ide.plugins.PluginRegistry
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

interface ActiveComponent

open class JBSplitter : JPanel()

object UiInterceptors {
    abstract class PersistentUiInterceptor<C>(private val type: Class<C>) {
        open fun shouldIntercept(component: C): Boolean = true
        open fun shouldIntercept(component: C, relativePoint: RelativePoint?): Boolean = shouldIntercept(component)
        abstract fun doIntercept(component: C, relativePoint: RelativePoint?)

        internal fun tryIntercept(component: Any, relativePoint: RelativePoint?): Boolean {
            if (!type.isInstance(component) || !shouldIntercept(type.cast(component), relativePoint)) return false
            doIntercept(type.cast(component), relativePoint)
            return true
        }
    }

    /** Persistent interceptors are the client services plugin.xml registers for them, one per session of the kind it names. */
    @JvmStatic
    fun tryIntercept(component: Any, relativePoint: RelativePoint?): Boolean =
        PluginRegistry.registrations
            .filter { it.kind == "service:appClient" && it.name == PersistentUiInterceptor::class.java.name }
            .flatMap { ClientSessionsManager.getAppSessions(ClientKind.valueOf(it.attributes.getValue("client").uppercase())) }
            .any { it.getService(PersistentUiInterceptor::class.java)?.tryIntercept(component, relativePoint) == true }
}

object ClientProperty {
    @JvmStatic
    fun <T> get(component: JComponent, key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return component.getClientProperty(key) as T?
    }

    @JvmStatic
    fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)

    @JvmStatic
    fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}

open class EditorNotificationPanel(background: Color) : JPanel() {
    private val label = JLabel().also { add(it) }
    private var closeAction: Runnable? = null

    init {
        this.background = background
    }

    fun setText(text: String) {
        label.text = text
    }

    fun setCloseAction(action: Runnable) {
        closeAction = action
    }
}
