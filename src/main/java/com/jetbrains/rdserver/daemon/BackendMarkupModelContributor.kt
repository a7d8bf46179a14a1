package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.rd.ide.model.HighlighterList
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.document.BackendDocumentHost

/**
 * Sends the highlighters of a document's markup to a client's protocol markup model.
 * While its lifetime lives it is found through its [owner], the document or the editor it serves.
 */
open class BackendMarkupModelContributor(
  val session: RemoteProjectSession,
  lifetime: Lifetime,
  val document: Document,
  val protocolMarkupModel: RdMarkupModel,
  owner: UserDataHolder = document,
) : UserDataHolderBase() {
  companion object {
    internal val KEY = Key<BackendMarkupModelContributor>("BackendMarkupModelContributor")
  }

  /** The highlighters registered with the contributor, by id. */
  class Storage {
    private val registered = LinkedHashMap<Long, RangeHighlighterEx>()

    val allRegistered: List<RangeHighlighterEx>
      get() = synchronized(registered) { registered.values.toList() }

    internal fun register(highlighter: RangeHighlighterEx) = synchronized(registered) { registered[highlighter.id] = highlighter }
  }

  val storage = Storage()

  init {
    owner.putUserData(KEY, this)
    lifetime.onTermination { owner.putUserData(KEY, null) }
    BackendMarkupSuppressors.fullSuppressionEnded.advise(lifetime) { if (it == session.appSession && !isSuppressed()) recoverMarkupState() }
  }

  fun <T> getExtension(key: Key<T>): T? = getUserData(key)

  fun currentDocumentVersion(): RdDocumentVersion? = BackendDocumentHost.getInstance(session).tryGetSynchronizer(document)?.version

  fun createModel(marker: RangeHighlighterEx, version: RdDocumentVersion?): HighlighterModel? {
    if (!marker.isValid) return null
    return HighlighterModel(marker.id, marker.startOffset, marker.endOffset, marker.layer, marker.textAttributesKey?.externalName, version)
  }

  /** Registers the highlighters and sends them, unless markup synchronization is suppressed. */
  fun addOrUpdateRangeMarkers(highlighters: List<RangeHighlighterEx>) {
    highlighters.forEach { storage.register(it) }
    if (!isSuppressed()) send(highlighters)
  }

  /** Sends every registered highlighter again. */
  fun recoverMarkupState() = send(storage.allRegistered)

  protected open fun isSuppressed(): Boolean = BackendMarkupSuppressors.isFullySuppressed(session.appSession)

  private fun send(highlighters: List<RangeHighlighterEx>) {
    val version = currentDocumentVersion()
    protocolMarkupModel.highlighters.fire(HighlighterList(highlighters.mapNotNull { createModel(it, version) }))
  }
}

/** The contributor of a document or an editor, while one serves it. */
fun UserDataHolder.getMarkupModelContributor(): BackendMarkupModelContributor? = getUserData(BackendMarkupModelContributor.KEY)
