package com.jetbrains.rdserver.requests

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rdserver.core.RemoteAppSession

/** Turns what a block does to a client's documents and editors into one patch for the client. */
class BackendPatchEngine(val session: RemoteAppSession) {
  companion object {
    val logger = getLogger<BackendPatchEngine>()

    fun getInstance(session: RemoteAppSession): BackendPatchEngine =
      session.service()
  }

  /** The builder of the bulk update that runs; none outside one. */
  var currentPatchBuilder: BackendPatchBuilder? = null
    private set

  suspend fun executeBulkUpdate(block: suspend () -> Unit): RdPatch {
    check(currentPatchBuilder == null) { "A bulk update of ${session.clientId} already runs" }
    val builder = BackendPatchBuilder()
    currentPatchBuilder = builder
    try {
      block()
    }
    finally {
      currentPatchBuilder = null
    }
    return builder.build()
  }

  /** A bulk update in an editor: the patch expects the editor's and its document's present versions. */
  suspend fun executeBulkUpdate(editor: Editor, block: suspend () -> Unit): RdPatch =
    executeBulkUpdate { BackendPatchEngineExecuteBulkUpdate2(editor, this, block)() }
}
