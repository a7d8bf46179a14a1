// Stand-in for the host IDE's dialogs and message boxes (com.intellij.openapi.ui): they show nothing and answer what their caller set.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project

object Messages {
    @JvmStatic
    fun showErrorDialog(project: Project?, message: String, title: String) {}
}

abstract class DialogWrapper(project: Project?) {
    var isResizable: Boolean = true
    var isOKActionEnabled: Boolean = true
    var exitCode: Int = CANCEL_EXIT_CODE

    open fun show() {}

    fun showAndGet(): Boolean {
        show()
        return exitCode == OK_EXIT_CODE
    }

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
    }
}

interface GenericListComponentUpdater<T>
