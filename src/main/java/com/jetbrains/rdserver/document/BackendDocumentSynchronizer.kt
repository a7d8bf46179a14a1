package com.jetbrains.rdserver.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.requests.BackendPatchEngine

/** Keeps the text of a backend document and of its client's copy in step. */
class BackendDocumentSynchronizer(private val session: RemoteProjectSession, val documentId: RdDocumentId, val document: Document) {
  /** The version of the text the client has; none before the initial text is sent. */
  var version: RdDocumentVersion? = null
    private set

  /** Puts the document's whole text into the current patch. */
  fun sendInitialTextChange() {
    val version = version ?: RdDocumentVersion(0).also { version = it }
    BackendPatchEngine.getInstance(session.appSession).currentPatchBuilder
      ?.pushChange(RdDocumentChangeBase(documentId, version, 0, "", document.text))
  }

  internal fun applyChange(change: RdDocumentChangeBase) {
    require(document.text.startsWith(change.oldText, change.startOffset)) { "The text of $documentId at ${change.startOffset} differs" }
    document.replaceString(change.startOffset, change.startOffset + change.oldText.length, change.newText)
    version = change.version
  }
}
