package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

var RangeHighlighter.textAttributesKeys by userData<Array<TextAttributesKey>>()

fun <TOld, TNew> calculateDiff(old: THighlighterIterator<TOld>, iterator: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
  val removed = arrayListOf<TOld>()
  val added = arrayListOf<TNew>()
  while (!old.atEnd() || !iterator.atEnd()) {
    while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
      removed.add(old.current)
      old.advance()
    }
    while (!iterator.atEnd() && (old.atEnd() || old.end > iterator.end)) {
      added.add(iterator.current)
      iterator.advance()
    }
    if (old.atEnd() || iterator.atEnd()) continue

    if (old.start != iterator.start
        || old.end != iterator.end
        || !old.textAttributesKeys.contentEquals(iterator.textAttributesKeys)) {
      removed.add(old.current)
      added.add(iterator.current)
    }
    iterator.advance()
    old.advance()
  }
  assert(old.atEnd() && iterator.atEnd())
  return removed to added
}


fun <T> THighlighterIterator<T>.toList(): List<T> {
  val list = arrayListOf<T>()
  try {
    while (!atEnd()) {
      list.add(this.current)
      this.advance()
    }
  }
  catch (e: Throwable) {
    this.dispose()
    throw e
  }
  this.dispose()
  return list
}
