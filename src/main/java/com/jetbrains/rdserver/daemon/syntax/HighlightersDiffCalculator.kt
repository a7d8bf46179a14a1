/*
 * Diffs two highlighter iterators in one merge-style pass into old entries to remove and new ones
 * to add.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

var RangeHighlighter.textAttributesKeys by userData<Array<TextAttributesKey>>()

fun <TOld, TNew> calculateDiff(old: THighlighterIterator<TOld>, new: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
  val removed = arrayListOf<TOld>()
  val added = arrayListOf<TNew>()
  while (!old.atEnd() || !new.atEnd()) {
    // Old entries starting earlier are removed; old 0..5 against new 2..4 drops the old one.
    while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
      removed.add(old.current)
      old.advance()
    }
    while (!new.atEnd() && (old.atEnd() || old.end > new.end)) {
      added.add(new.current)
      new.advance()
    }
    // If one side is exhausted, loop so the inner loops drain the other.
    if (old.atEnd() || new.atEnd()) continue

    // Aligned entries differing in range or keys are replaced.
    if (old.start != new.start
        || old.end != new.end
        || !old.textAttributesKeys.contentEquals(new.textAttributesKeys)) {
      removed.add(old.current)
      added.add(new.current)
    }
    new.advance()
    old.advance()
  }
  assert(old.atEnd() && new.atEnd())
  return removed to added
}


fun <T> THighlighterIterator<T>.toList(): List<T> {
  val list = arrayListOf<T>()
  // The iterator is disposed on success and failure; errors are rethrown.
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
