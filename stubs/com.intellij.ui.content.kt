// Stand-in for the host IDE's tool window contents (com.intellij.ui.content).
package com.intellij.ui.content

import java.beans.PropertyChangeListener
import javax.swing.Icon
import javax.swing.JComponent

interface Content {
    val component: JComponent
    val displayName: String?
    val icon: Icon?
    val isCloseable: Boolean
    fun addPropertyChangeListener(listener: PropertyChangeListener)
    fun removePropertyChangeListener(listener: PropertyChangeListener)
}

interface ContentManager {
    val contents: Array<Content>
}
