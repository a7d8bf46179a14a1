// Stand-in for the host IDE's editor utilities (com.intellij.openapi.editor.ex.util).
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor

object EditorUtil {
    /** The data an editor gives its actions: itself and its project. */
    @JvmStatic
    fun getEditorDataContext(editor: Editor): DataContext = DataContext { dataId ->
        when (dataId) {
            CommonDataKeys.EDITOR.name -> editor
            CommonDataKeys.PROJECT.name -> editor.project
            else -> null
        }
    }
}
