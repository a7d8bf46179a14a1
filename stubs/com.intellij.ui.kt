// Stand-in for the host IDE's UI components (com.intellij.ui): labels, borders and editor notifications.
package com.intellij.ui

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.util.function.Function
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.LineBorder
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class HyperlinkLabel(text: String) : JLabel(text) {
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

class EditorNotificationPanel(val status: Status) : JPanel() {
    enum class Status { Info, Success, Warning, Error }

    private val label = JLabel().also { add(it) }
    private var closeAction: Runnable? = null

    fun setText(text: String) {
        label.text = text
    }

    fun createActionLabel(text: String, action: Runnable) = HyperlinkLabel(text).also { link ->
        link.addHyperlinkListener { if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) action.run() }
        add(link)
    }

    fun setCloseAction(action: Runnable) {
        closeAction = action
    }
}

interface EditorNotificationProvider {
    fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}

class EditorNotifications {
    fun updateNotifications(provider: EditorNotificationProvider) {}

    companion object {
        @JvmStatic
        fun getInstance(project: Project): EditorNotifications = project.getService(EditorNotifications::class.java)
            ?: EditorNotifications().also { project.registerServiceInstance(EditorNotifications::class.java, it) }
    }
}
