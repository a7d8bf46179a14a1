// Stand-in for the host IDE's markup (com.intellij.openapi.editor.markup): range highlighters.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.UserDataHolderBase

open class RangeHighlighter(
    val startOffset: Int,
    val endOffset: Int,
    val layer: Int = 0,
    val textAttributesKey: TextAttributesKey? = null,
) : UserDataHolderBase() {
    var isValid: Boolean = true
}

interface MarkupModel
