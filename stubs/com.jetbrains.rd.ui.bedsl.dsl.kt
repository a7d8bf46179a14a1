// Stand-in for the host's UI model DSL (com.jetbrains.rd.ui.bedsl.dsl).
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.rd.ide.model.IconModel

fun <T : BeControl> T.withCursor(cursor: BeCursor): T = apply { this.cursor.set(cursor) }

class MarginBuilder {
    internal var margins = intArrayOf(0, 0, 0, 0)

    fun margin(left: Int, top: Int, right: Int, bottom: Int) {
        margins = intArrayOf(left, top, right, bottom)
    }
}

fun BeControl.withMargin(init: MarginBuilder.() -> Unit): BeControl =
    MarginBuilder().apply(init).margins.let { BeMargin(this, it[0], it[1], it[2], it[3]) }

fun label(text: String, icon: IconModel? = null): BeLabel = BeLabel(false).apply {
    this.text.set(text)
    this.icon.set(icon)
}

fun BeLabel.setText(text: String) = this.text.set(text)

fun tab(tabName: BeLabel, isCloseable: Boolean, content: () -> BeControl): BeTab = BeTab(tabName, isCloseable, content())
