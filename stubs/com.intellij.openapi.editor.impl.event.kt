// Stand-in for the host IDE's markup events (com.intellij.openapi.editor.impl.event).
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.ex.RangeHighlighterEx

interface MarkupModelListener {
    fun afterAdded(highlighter: RangeHighlighterEx) {}
    fun attributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleOrColorChanged: Boolean) {}
}
