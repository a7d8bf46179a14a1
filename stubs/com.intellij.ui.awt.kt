// Stand-in for the host IDE's screen points (com.intellij.ui.awt): a point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val originalComponent: Component, val originalPoint: Point) {
    val point: Point get() = originalPoint
}
