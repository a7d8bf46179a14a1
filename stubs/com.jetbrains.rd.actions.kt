// Stand-in for the host's remote action support (com.jetbrains.rd.actions): access requirements, model providers, shortcut rules.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.DumbAware
import com.jetbrains.rd.ide.model.ActionAestheticsModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

sealed class AccessRequirements {
    data class Listed(val requirements: List<String>) : AccessRequirements()
    object Forbidden : AccessRequirements()
}

interface ActionModelProvider {
    fun createModel(session: ClientProjectSession, lifetime: Lifetime, id: String, action: AnAction): ActionRegistrationModel

    companion object {
        val EP_NAME = ExtensionPointName<ActionModelProvider>("com.jetbrains.rd.actionModelProvider")
    }
}

val AnAction.aesthetics: ActionAestheticsModel get() = ActionAestheticsModel(this is DumbAware)

private const val MODIFIERS = InputEvent.SHIFT_DOWN_MASK or InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK or
    InputEvent.META_DOWN_MASK or InputEvent.ALT_GRAPH_DOWN_MASK

private fun Shortcut.letterModifiers(): Int? {
    val stroke = (this as? KeyboardShortcut)?.firstKeyStroke ?: return null
    return if (stroke.keyCode in KeyEvent.VK_A..KeyEvent.VK_Z) stroke.modifiers and MODIFIERS else null
}

/** A letter typed with Shift alone: it types an upper-case letter. */
fun Shortcut.isUpperLetter(): Boolean = letterModifiers() == InputEvent.SHIFT_DOWN_MASK

/** A letter with no modifier as the first keystroke: it types a letter. */
fun Shortcut.isSingleFirstLetter(): Boolean = letterModifiers() == 0

/** An access level of a guest's permissions. */
interface AccessLevelMarker
