// Stand-in for the host IDE's icons (com.intellij.icons).
package com.intellij.icons

import javax.swing.Icon
import javax.swing.UIManager

object AllIcons {
    object General {
        @JvmField
        val Warning: Icon? = UIManager.getIcon("OptionPane.warningIcon")
    }
}
