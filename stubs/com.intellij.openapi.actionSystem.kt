// Stand-in for the host IDE's action system (com.intellij.openapi.actionSystem): actions, groups, presentations, events and data.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.KeyStroke

class Presentation(text: String? = null) {
    var text: String? = text
    var description: String? = null
    var icon: Icon? = null
    var isEnabled: Boolean = true
    var isVisible: Boolean = true
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) {
            isEnabled = value
            isVisible = value
        }

    fun copyFrom(other: Presentation) {
        text = other.text
        description = other.description
        icon = other.icon
        isEnabled = other.isEnabled
        isVisible = other.isVisible
    }

    fun clone() = Presentation().also { it.copyFrom(this) }
}

enum class ActionUpdateThread { BGT, EDT }

abstract class Shortcut {
    abstract val isKeyboard: Boolean
}

data class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke? = null) : Shortcut() {
    override val isKeyboard: Boolean get() = true
}

open class ShortcutSet(vararg val shortcuts: Shortcut)

fun interface DataContext {
    fun getData(dataId: String): Any?

    companion object {
        @JvmField
        val EMPTY_CONTEXT = DataContext { null }
    }
}

fun interface DataProvider {
    fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

    fun `is`(dataId: String): Boolean = name == dataId

    companion object {
        @JvmStatic
        fun <T> create(name: String) = DataKey<T>(name)
    }
}

object CommonDataKeys {
    @JvmField
    val PROJECT = DataKey.create<Project>("project")

    @JvmField
    val EDITOR = DataKey.create<com.intellij.openapi.editor.Editor>("editor")
}

object ActionPlaces {
    const val UNKNOWN = "unknown"
    const val MAIN_MENU = "MainMenu"
    const val POPUP = "popup"
}

class AnActionEvent(val place: String, val presentation: Presentation, val dataContext: DataContext) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)

    companion object {
        @JvmStatic
        fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext) =
            AnActionEvent(place, presentation ?: Presentation(), dataContext)

        @JvmStatic
        fun createFromAnAction(action: AnAction, event: java.awt.event.InputEvent?, place: String, dataContext: DataContext) =
            AnActionEvent(place, action.templatePresentation.clone(), dataContext)
    }
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
    val templatePresentation = Presentation(text).also {
        it.description = description
        it.icon = icon
    }
    var shortcutSet: ShortcutSet = ShortcutSet()

    open fun update(e: AnActionEvent) {}
    abstract fun actionPerformed(e: AnActionEvent)
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

abstract class ActionGroup(text: String? = null, popup: Boolean = false) : AnAction(text) {
    var isPopup: Boolean = popup

    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null, popup: Boolean = false) : ActionGroup(text, popup) {
    private val children = ArrayList<AnAction>()

    constructor(vararg actions: AnAction) : this() {
        children.addAll(actions)
    }

    fun add(action: AnAction) = children.add(action)
    fun addSeparator() = children.add(Separator())

    override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator(val text: String? = null) : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        @JvmStatic
        fun getInstance() = Separator()
    }
}

abstract class ToggleAction(text: String? = null) : AnAction(text) {
    abstract fun isSelected(e: AnActionEvent): Boolean
    abstract fun setSelected(e: AnActionEvent, state: Boolean)

    /**
     * Only the state is flipped here, whereas the host's toggle action also marks the event's
     * presentation as selected or not.
     */
    override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}

/** Actions by id: what plugin.xml registers and what the code registers itself. */
class ActionManager {
    private val actions = LinkedHashMap<String, AnAction>()

    fun getAction(id: String): AnAction? = synchronized(actions) { actions[id] }

    fun getId(action: AnAction): String? = synchronized(actions) { actions.entries.firstOrNull { it.value === action }?.key }

    /**
     * Here a second action under the same id replaces the first, whereas the host's manager
     * reports the id collision and keeps the first action.
     */
    fun registerAction(id: String, action: AnAction) = synchronized(actions) { actions[id] = action }

    fun unregisterAction(id: String) = synchronized(actions) { actions.remove(id) }

    fun getActionIds(): List<String> = synchronized(actions) { actions.keys.toList() }

    companion object {
        @JvmStatic
        fun getInstance(): ActionManager = ApplicationManager.getApplication().hostService(ActionManager::class.java) { ActionManager() }
    }
}
