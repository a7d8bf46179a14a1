// Stand-in for the host IDE's tool window decorators (com.intellij.toolWindow).
package com.intellij.toolWindow

import javax.swing.JComponent
import javax.swing.JPanel

class InternalDecoratorImpl : JPanel() {
    var headerComponent: JComponent? = null
}
