package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteProjectSession
import java.util.concurrent.ConcurrentHashMap

/** The editors a client's session has open, by their protocol ids. */
class BackendEditorHost(private val session: RemoteProjectSession) {
  companion object {
    private val logger = logger<BackendEditorHost>()

    fun getInstance(session: RemoteProjectSession): BackendEditorHost =
      session.service()

    /** The host of the current client's session in the project. */
    fun getInstance(project: Project): BackendEditorHost =
      getInstance(ClientSessionsManager.getProjectSession(project) as RemoteProjectSession)
  }

  private val synchronizers = ConcurrentHashMap<TextControlId, BackendEditorSynchronizer>()

  /** Binds an editor to its protocol id while the lifetime lives. */
  fun bindEditor(lifetime: Lifetime, textControlId: TextControlId, editor: Editor): BackendEditorSynchronizer {
    val synchronizer = BackendEditorSynchronizer(session, textControlId, editor)
    synchronizers[textControlId] = synchronizer
    editor.putUserData(BackendEditorSynchronizer.KEY, synchronizer)
    lifetime.onTermination {
      synchronizers.remove(textControlId, synchronizer)
      editor.putUserData(BackendEditorSynchronizer.KEY, null)
    }
    return synchronizer
  }

  fun tryGetSynchronizer(textControlId: TextControlId): BackendEditorSynchronizer? = synchronizers[textControlId]

  fun tryGetOwnRemoteEditor(textControlId: TextControlId): Editor? = synchronizers[textControlId]?.editor

  /** Applies the client's caret and selection to its editor. */
  fun applyChange(change: RdSelectionChangeBase) {
    val synchronizer = tryGetSynchronizer(change.editorId) ?: return logger.warn("No editor ${change.editorId}")
    synchronizer.applyChange(change)
  }
}
