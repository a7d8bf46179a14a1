// Stand-in for the host IDE's UI scale (com.intellij.ui.scale): the user scale is 1.
package com.intellij.ui.scale

object JBUIScale {
    @JvmStatic
    fun scale(value: Float): Float = value
}
