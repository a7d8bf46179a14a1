// Stand-in for the host IDE's Swing components (com.intellij.ui.components).
package com.intellij.ui.components

import javax.swing.JScrollPane

open class JBScrollPane : JScrollPane()
