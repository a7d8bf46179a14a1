// Stand-in for the host IDE's UI components (com.intellij.ui): labels, borders and editor notifications.
package com.intellij.ui

import com.intellij.ide.plugins.PluginRegistry
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint
import java.awt.Color
import java.util.function.Function
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.LineBorder
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class HyperlinkLabel(text: String) : JLabel(text) {
    /**
     * Listeners and the target are only stored and nothing here fires them, unlike the platform
     * label, which calls its listeners when the link is clicked.
     */
    private val listeners = ArrayList<HyperlinkListener>()
    private var target: String? = null

    fun setHyperlinkTarget(url: String?) {
        target = url
    }

    fun addHyperlinkListener(listener: HyperlinkListener) {
        listeners.add(listener)
    }
}

class RoundedLineBorder(color: Color, thickness: Int) : LineBorder(color, thickness, true)

open class EditorNotificationPanel private constructor(val status: Status?, background: Color?) : JPanel() {
    enum class Status { Info, Success, Warning, Error }

    constructor(status: Status) : this(status, null)
    constructor(background: Color) : this(null, background)

    private val label = JLabel().also { add(it) }
    private var closeAction: Runnable? = null

    init {
        background?.let { this.background = it }
    }

    fun setText(text: String) {
        label.text = text
    }

    fun createActionLabel(text: String, action: Runnable) = HyperlinkLabel(text).also { link ->
        link.addHyperlinkListener { if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) action.run() }
        add(link)
    }

    /**
     * The action is only stored and no close control is added to the panel, unlike the platform
     * panel, which shows one.
     */
    fun setCloseAction(action: Runnable) {
        closeAction = action
    }
}

interface EditorNotificationProvider {
    fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}

class EditorNotifications {
    /**
     * An empty body, unlike the platform, which collects the provider's notifications again for
     * open editors.
     */
    fun updateNotifications(provider: EditorNotificationProvider) {}

    companion object {
        @JvmStatic
        fun getInstance(project: Project): EditorNotifications = project.hostService(EditorNotifications::class.java) { EditorNotifications() }
    }
}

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
