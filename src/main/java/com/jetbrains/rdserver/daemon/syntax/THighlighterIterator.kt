package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey

/** Walks highlighters in the order of their ranges. */
interface THighlighterIterator<T> {
    val current: T
    val start: Int
    val end: Int
    val textAttributesKeys: Array<TextAttributesKey>
    fun atEnd(): Boolean
    fun advance()
    fun dispose()
}
