// Stand-in for the host IDE's extended markup (com.intellij.openapi.editor.ex): markup models and their highlighters.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Disposable

/**
 * Offsets stay as constructed in this stub, unlike the platform's highlighters, which move with
 * document edits.
 */
class RangeHighlighterEx(val id: Long, startOffset: Int, endOffset: Int, layer: Int, textAttributesKey: TextAttributesKey?) :
    RangeHighlighter(startOffset, endOffset, layer, textAttributesKey)

interface MarkupModelEx : MarkupModel {
    val allHighlighters: Array<RangeHighlighterEx>
    fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributesKey: TextAttributesKey?): RangeHighlighterEx
    fun addMarkupModelListener(parentDisposable: Disposable, listener: MarkupModelListener)
    fun fireAttributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleOrColorChanged: Boolean)
}
