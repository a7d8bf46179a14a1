/*
 * Mirrors the highlighters of an IntelliJ markup model into the contributor's protocol markup
 * model, and keeps the file's highlighting setting in step in both directions. consume picks a
 * markup model and hands it to bind, which sends the existing highlighters, then listens for new
 * or changed ones. bind also wires the protocol daemon settings property to the per-file
 * highlighting settings. A shared Boxed flag, checked by the inbound handler, is wrapped around
 * the backend's own writes to that property.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSettingListener
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingSettingsPerFile
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.platform.daemon.toModel
import com.jetbrains.rd.util.Boxed
import com.jetbrains.rd.util.lifetime.Lifetime

@Suppress("UnstableApiUsage")
class BackendMarkupModelBinder(
  val project: Project,
) : BackendProtocolMarkupModelExtensionHandler {

  override fun consume(
    lifetime: Lifetime,
    extensions: List<MarkupModelExtension>,
    contributor: BackendMarkupModelContributor,
  ) {
    // Editor contributors reuse the editor's markup model; otherwise the document's model is
    // fetched, created if absent, and binding is skipped entirely when none is returned.
    val markupModel = if (contributor is BackendEditorMarkupModelContributor) {
      contributor.editor.markupModel as MarkupModelEx
    }
    else {
      DocumentMarkupModel.forDocument(contributor.document, project, true) as MarkupModelEx?
      ?: return
    }
    contributor.bind(lifetime, markupModel)
  }

  internal fun BackendMarkupModelContributor.bind(lifetime: Lifetime, markupModel: MarkupModelEx) {
    val listener = object : MarkupModelListener {
      override fun afterAdded(highlighter: RangeHighlighterEx) {
        addOrUpdateRangeMarkers(listOf(highlighter))
      }

      override fun attributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleOrColorChanged: Boolean) {
        addOrUpdateRangeMarkers(listOf(highlighter))
      }
    }

    // existing highlighters are sent in batches of 200
    markupModel.allHighlighters.asIterable().chunked(200).forEach {
      addOrUpdateRangeMarkers(it)
    }

    // The listener is registered only after the initial snapshot is sent, and it is removed when
    // the lifetime ends through the nested disposable.
    markupModel.addMarkupModelListener(lifetime.createNestedDisposable(), listener)

    val guard = Boxed(false)
    val daemonSettingsProperty = protocolMarkupModel.daemon.settings

    // bind per file daemon settings
    PsiDocumentManager.getInstance(session.project).getPsiFile(document)?.let { psi ->
      guard.withValue {
        val fileLevelSetting = HighlightingSettingsPerFile.getInstance(session.project).getHighlightingSettingForRoot(psi)
        daemonSettingsProperty.set(fileLevelSetting.toModel())
      }
    }

    // Handles changes coming from the protocol and maps them onto FileHighlightingSetting by
    // matching enum names. Values arriving while the guard is set are ignored.
    daemonSettingsProperty.advise(lifetime) { model ->
      if (guard.value) return@advise
      val psi = PsiDocumentManager.getInstance(session.project).getPsiFile(document) ?: return@advise
      HighlightingSettingsPerFile.getInstance(session.project)
        .setHighlightingSettingForRoot(psi, FileHighlightingSetting.valueOf(model.state.name))
    }

    session.project.messageBus.connect(lifetime.createNestedDisposable()).subscribe(
      FileHighlightingSettingListener.SETTING_CHANGE,
      FileHighlightingSettingListener { root, setting ->
        val psi = PsiDocumentManager.getInstance(session.project).getPsiFile(document) ?: return@FileHighlightingSettingListener
        // Only changes whose root belongs to this document's file are forwarded.
        if (root.containingFile == psi) {
          guard.withValue {
            val model = setting.toModel()
            // An unchanged state is not written again, so no redundant property update goes out.
            val sameSetting = daemonSettingsProperty.valueOrNull?.state == model.state
            if (!sameSetting) {
              daemonSettingsProperty.set(model)
            }
          }
        }
      }
    )
  }
}
