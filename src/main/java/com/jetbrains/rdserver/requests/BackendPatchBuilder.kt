/*
 * Collects a bulk update's changes and, on build, derives the versions the client must hold before
 * the patch and after it. The seeding call fills the expected maps and adds a leading selection
 * change. pushChange appends later changes in order, and build folds each change's version over
 * copies of the expected maps.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.RdChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchVersions
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.TextControlId

/** Collects the changes of a bulk update, the versions the client must have before it and the ones it has after. */
class BackendPatchBuilder {
  private val changes = ArrayList<RdChange>()
  private val expectedDocuments = LinkedHashMap<RdDocumentId, RdDocumentVersion>()
  private val expectedEditors = LinkedHashMap<TextControlId, RdEditorVersion>()

  fun pushChange(change: RdChange) {
    changes.add(change)
  }

  /** Expects the editor's and its document's versions, and puts the editor's present caret state first. */
  fun pushInitialSelectionHintAndEditorVersion(id: TextControlId, editor: Editor, editorVersion: RdEditorVersion?, documentVersion: RdDocumentVersion?) {
    if (documentVersion != null) expectedDocuments[id.documentId] = documentVersion
    if (editorVersion != null) {
      expectedEditors[id] = editorVersion
      val caret = editor.caretModel.primaryCaret
      // The selection change carries the expected editor version itself, so the editor's updated
      // version equals the expected one unless a later change replaces it.
      pushChange(RdSelectionChangeBase(id, editorVersion, caret.offset, caret.selectionStart, caret.selectionEnd))
    }
  }

  fun build(): RdPatch {
    // The maps are copied so the expected versions stay as seeded. For example, a document
    // expected at v1 whose changes carry v2 and then v3 ends as v3 in the updated map, while the
    // expected map still holds v1.
    val updatedDocuments = LinkedHashMap(expectedDocuments)
    val updatedEditors = LinkedHashMap(expectedEditors)
    for (change in changes) {
      when (change) {
        is RdDocumentChangeBase -> updatedDocuments[change.documentId] = change.version
        is RdSelectionChangeBase -> updatedEditors[change.editorId] = change.version
      }
    }
    return RdPatch(changes.toList(), versions(expectedDocuments, expectedEditors), versions(updatedDocuments, updatedEditors))
  }

  /**
   * The keys and values of one LinkedHashMap iterate in the same order, so the i-th id pairs with
   * the i-th version.
   */
  private fun versions(documents: Map<RdDocumentId, RdDocumentVersion>, editors: Map<TextControlId, RdEditorVersion>) =
    RdPatchVersions(documents.keys.toList(), documents.values.toList(), editors.keys.toList(), editors.values.toList(), null)
}
