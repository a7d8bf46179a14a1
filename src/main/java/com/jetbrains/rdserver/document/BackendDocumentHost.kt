/*
 * Maps protocol document ids to synchronizers for one remote project session. Bindings are made
 * for a lifetime, and client text changes are routed by document id to the synchronizer, which
 * applies them.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteProjectSession
import java.util.concurrent.ConcurrentHashMap

/** The documents a client's session has open, by their protocol ids. */
class BackendDocumentHost(private val session: RemoteProjectSession) {
  companion object {
    private val logger = logger<BackendDocumentHost>()

    fun getInstance(session: RemoteProjectSession): BackendDocumentHost =
      session.service()
  }

  private val synchronizers = ConcurrentHashMap<RdDocumentId, BackendDocumentSynchronizer>()

  /** Binds a document to its protocol id while the lifetime lives. */
  fun bindDocument(lifetime: Lifetime, documentId: RdDocumentId, document: Document): BackendDocumentSynchronizer {
    val synchronizer = BackendDocumentSynchronizer(session, documentId, document)
    // Rebinding an id replaces the old synchronizer, and remove(key, value) keeps an earlier
    // lifetime's end from dropping the new one: bind A under L1, rebind under L2, end L1, and A
    // stays bound to the second.
    synchronizers[documentId] = synchronizer
    lifetime.onTermination { synchronizers.remove(documentId, synchronizer) }
    return synchronizer
  }

  fun tryGetSynchronizer(documentId: RdDocumentId): BackendDocumentSynchronizer? = synchronizers[documentId]

  /**
   * Scans all bindings; if a document is bound under several ids, whichever the map yields first
   * is returned.
   */
  fun tryGetSynchronizer(document: Document): BackendDocumentSynchronizer? = synchronizers.values.firstOrNull { it.document == document }

  /** Applies the client's text change to its document. */
  fun applyChange(change: RdDocumentChangeBase) {
    val synchronizer = tryGetSynchronizer(change.documentId) ?: return logger.warn("No document ${change.documentId}")
    synchronizer.applyChange(change)
  }
}
