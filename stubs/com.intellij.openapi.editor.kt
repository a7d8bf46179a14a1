// Stand-in for the host IDE's editors (com.intellij.openapi.editor): documents, editors and carets.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
    val text: String
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
}

class Caret {
    var offset: Int = 0
        private set
    var selectionStart: Int = 0
        private set
    var selectionEnd: Int = 0
        private set

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }

    fun setSelection(startOffset: Int, endOffset: Int) {
        selectionStart = startOffset
        selectionEnd = endOffset
    }
}

class CaretModel {
    val primaryCaret = Caret()
    /**
     * Always exactly one caret, where the platform's caret model can hold several.
     */
    val allCarets: List<Caret> get() = listOf(primaryCaret)
    val caretCount: Int get() = allCarets.size
}

interface Editor : UserDataHolder {
    val document: Document
    val project: Project?
    val caretModel: CaretModel
    val markupModel: MarkupModel
}
