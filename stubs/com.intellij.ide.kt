// Stand-in for the host IDE's clipboard and activity services (com.intellij.ide).
package com.intellij.ide

import com.intellij.openapi.client.currentSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.ClipboardOwner
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.util.function.Predicate

/** The copy-paste manager of one client: each client session has its own. */
interface ClientCopyPasteManager : ClipboardOwner {
    fun areDataFlavorsAvailable(vararg flavors: DataFlavor): Boolean
    fun setContents(content: Transferable)
    fun getContents(): Transferable?
    fun <T> getContents(flavor: DataFlavor): T?
    fun stopKillRings()
    fun stopKillRings(document: Document)
    fun getAllContents(): Array<Transferable>
    fun removeIf(predicate: Predicate<in Transferable>): Boolean
    fun removeContent(t: Transferable?)
    fun moveContentToStackTop(t: Transferable?)

    /** The host's interface is Java: its getter reads as a property. */
    val ClientCopyPasteManager.contents: Transferable? get() = getContents()

    companion object {
        @JvmStatic
        fun getCurrentInstance(): ClientCopyPasteManager = currentSession.service()
    }
}

/** The system clipboard. */
class ClipboardSynchronizer {
    private val clipboard: Clipboard get() = Toolkit.getDefaultToolkit().systemClipboard

    val contents: Transferable? get() = clipboard.getContents(this)

    fun setContent(content: Transferable, owner: ClipboardOwner) = clipboard.setContents(content, owner)

    companion object {
        private val instance = ClipboardSynchronizer()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Counts user activity; the host updates its actions when it changes. */
class ActivityTracker {
    @Volatile
    var count: Int = 0
        private set

    fun inc() {
        count++
    }

    companion object {
        private val instance = ActivityTracker()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Tells idle listeners when nothing happened for a while; activity restarts its timer. */
class IdleTracker {
    @Volatile
    var lastActivity: Long = System.currentTimeMillis()
        private set

    fun restartIdleTimer() {
        lastActivity = System.currentTimeMillis()
    }
}

/** The system event queue, pushed on first use. */
class IdeEventQueue private constructor() : EventQueue() {
    public override fun dispatchEvent(event: AWTEvent) = super.dispatchEvent(event)

    companion object {
        private val queue by lazy { IdeEventQueue().also { Toolkit.getDefaultToolkit().systemEventQueue.push(it) } }

        @JvmStatic
        fun getInstance(): IdeEventQueue = queue
    }
}
