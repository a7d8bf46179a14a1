// Stand-in for the host's guest acceptance dialog (com.jetbrains.rd.platform.codeWithMe.ui): it shows nothing.
package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent
import javax.swing.JPanel

abstract class CWMBaseAcceptUserDialog(
    val project: Project,
    val userName: String,
    val clientId: ClientId,
    val isUnattendedMode: Boolean,
) : DialogWrapper(project) {
    protected open fun createRightPane(): JComponent = JPanel().apply { addExtraContent() }

    protected open fun JPanel.addExtraContent() {}

    protected open fun onClose() {}
}
