package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

fun <TOld, TNew> calculateDiff(old: THighlighterIterator<TOld>, new: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
  val inserted = mutableListOf<TNew>()
  val removed = mutableListOf<TOld>()

  while (!old.atEnd() || !new.atEnd()) {
    while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
      // Old atom becomes "orphan" and should be removed
      removed.add(old.current)
      old.advance()
    }

    while (!new.atEnd() && (old.atEnd() || old.end > new.end)) {
      // New atom is added as nested, with its interval being inner to 'main' interval
      inserted.add(new.current)
      new.advance()
    }

    if (!old.atEnd() && !new.atEnd()) {
      // Atoms at the same range with the same attributes are unchanged; anything else is replaced
      if (old.start != new.start || old.end != new.end || !old.textAttributesKeys.contentEquals(new.textAttributesKeys)) {
        removed.add(old.current)
        inserted.add(new.current)
      }
      new.advance()
      old.advance()
    }
  }

  assert(old.atEnd() && new.atEnd()) { "Something went wrong" }
  return Pair(removed, inserted)
}

fun <T> THighlighterIterator<T>.toList() : List<T> {
  val list = mutableListOf<T>()
  try {
    while(!atEnd()) {
      list.add(this.current)
      advance()
    }
  }
  finally {
    dispose()
  }
  return list
}
