// Stand-in for the host's remote drawing utilities (com.jetbrains.rd.platform.codeWithMe.lux.util): a guest's input as AWT events.
package com.jetbrains.rd.platform.codeWithMe.lux.util

import com.jetbrains.rd.ide.model.LxInputEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxMouseEvent
import java.awt.AWTEvent
import java.awt.Component
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

/** The guest's input event as an AWT event whose source is [window]. */
fun LxInputEvent.fromLx(window: Component): AWTEvent = when (this) {
    is LxMouseEvent -> MouseEvent(window, id, System.currentTimeMillis(), modifiers, x, y, clickCount, false, button)
    is LxKeyEvent -> KeyEvent(window, id, System.currentTimeMillis(), modifiers, keyCode, keyChar)
    else -> throw IllegalArgumentException("Unknown input event $this")
}
