// Stand-in for the host IDE's action extensions (com.intellij.openapi.actionSystem.ex).
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
    fun createCustomComponent(presentation: Presentation, place: String): JComponent
}
