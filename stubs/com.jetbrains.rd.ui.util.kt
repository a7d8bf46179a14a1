// Stand-in for the host's UI model utilities (com.jetbrains.rd.ui.util): shortcut texts and anchors.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeComponentPosition

fun getContextActionShortcut(shortcutSet: ShortcutSet): String? =
    shortcutSet.shortcuts.filterIsInstance<KeyboardShortcut>().firstOrNull()?.firstKeyStroke?.toString()

/** A point along a side: its start, middle or end. */
enum class Anchor(val value: Float) {
    START(0f), CENTER(0.5f), END(1f);

    companion object {
        fun toPosition(x: Anchor, y: Anchor): BeComponentPosition = BeComponentPosition.entries[y.ordinal * 3 + x.ordinal]
    }
}
