package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.requests.BackendPatchEngine

/** Keeps the caret state of a backend editor and of its client's editor in step. */
class BackendEditorSynchronizer(private val session: RemoteProjectSession, val textControlId: TextControlId, val editor: Editor) {
  companion object {
    internal val KEY = Key<BackendEditorSynchronizer>("BackendEditorSynchronizer")
  }

  /** The version of the caret state the client has; none before the initial state is sent. */
  var version: RdEditorVersion? = null
    private set

  /** Puts the editor's caret state into the current patch. */
  fun sendInitialCaretState() {
    val version = version ?: RdEditorVersion(0).also { version = it }
    val caret = editor.caretModel.primaryCaret
    BackendPatchEngine.getInstance(session.appSession).currentPatchBuilder
      ?.pushChange(RdSelectionChangeBase(textControlId, version, caret.offset, caret.selectionStart, caret.selectionEnd))
  }

  internal fun applyChange(change: RdSelectionChangeBase) {
    val caret = editor.caretModel.primaryCaret
    caret.moveToOffset(change.offset)
    caret.setSelection(change.selectionStart, change.selectionEnd)
    version = change.version
  }
}

/** The synchronizer of an editor that a client's session has open. */
fun Editor.getSynchronizer(): BackendEditorSynchronizer? = getUserData(BackendEditorSynchronizer.KEY)
