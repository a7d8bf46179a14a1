/*
 * Tests calculateDiff and toList over THighlighterIterator, using a list-backed iterator of spans
 * so the expected removed and added results can be written as plain data.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlightersDiffCalculatorTest {
    private data class Span(val start: Int, val end: Int, val key: String)

    /**
     * Walks the span list by index; current is valid only while atEnd is false, and dispose only
     * sets the flag that the toList test checks.
     */
    private class SpanIterator(private val spans: List<Span>) : THighlighterIterator<Span> {
        private var index = 0
        var disposed = false
        override val current get() = spans[index]
        override val start get() = current.start
        override val end get() = current.end
        override val textAttributesKeys get() = arrayOf(TextAttributesKey(current.key))
        override fun atEnd() = index >= spans.size
        override fun advance() { index++ }
        override fun dispose() { disposed = true }
    }

    @Test
    fun `the diff removes changed and gone highlighters and adds changed and new ones`() {
        val kept = Span(0, 5, "KEYWORD")
        val recolored = Span(6, 9, "STRING")
        val gone = Span(10, 12, "NUMBER")
        val moved = Span(14, 18, "COMMENT")
        val old = listOf(kept, recolored, gone, moved)
        val new = listOf(kept, recolored.copy(key = "NUMBER"), moved.copy(start = 13), Span(20, 22, "STRING"))

        // Destructured as (removed, added), each holding spans taken from its own input iterator.
        val (removed, added) = calculateDiff(SpanIterator(old), SpanIterator(new))

        // kept is in neither list; a changed key or a moved start counts as one removal from old
        // plus one addition from new, and gone is only removed.
        assertEquals(listOf(recolored, gone, moved), removed)
        assertEquals(listOf(recolored.copy(key = "NUMBER"), moved.copy(start = 13), Span(20, 22, "STRING")), added)
    }

    @Test
    fun `toList walks to the end and disposes the iterator`() {
        val spans = listOf(Span(0, 1, "A"), Span(2, 3, "B"))
        val iterator = SpanIterator(spans)
        assertEquals(spans, iterator.toList())
        assertTrue(iterator.disposed)
    }
}
