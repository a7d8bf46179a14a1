/*
 * Tests how a document's markup and its file highlighting setting are mirrored into an
 * RdMarkupModel for a guest session. The first test fills a document markup model with
 * highlighters and runs every registered protocol extension handler against a
 * BackendMarkupModelContributor. It records each list that the model's highlighters signal fires,
 * so the size and order of the fired lists can be checked. It also drives the highlighting setting
 * from both the protocol side and the project's per-file settings. The second test checks that an
 * editor contributor reads the editor's markup model rather than the document's, and both tests
 * run inside withGuestSession.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingSettingsPerFile
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.FileHighlightingSettingModel
import com.jetbrains.rd.ide.model.FileHighlightingSettingState
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.core.RemoteProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class BackendMarkupModelBinderTest {
  /** Runs [block] with a guest's session registered in a new project; the session and its lifetime end after it. */
  private fun withGuestSession(name: String, block: (Project, RemoteProjectSession, LifetimeDefinition) -> Unit) {
    // A fresh temp directory per call gives each test its own project path; the name only prefixes
    // it.
    val project = Project(Files.createTempDirectory(name).toString())
    val sessionLifetime = LifetimeDefinition()
    val appSession = RemoteAppSession(ClientId("$name-guest"), ClientKind.GUEST, sessionLifetime)
    val session = RemoteProjectSession(project, appSession, ClientKind.GUEST)
    ClientSessionsManager.getInstance().registerSession(appSession)
    ClientSessionsManager.getInstance().registerSession(session)
    try {
      block(project, session, sessionLifetime)
    }
    finally {
      // Sessions are removed in reverse registration order, project session first, and the
      // lifetime handed to the block ends only after both are gone.
      ClientSessionsManager.getInstance().unregisterSession(session)
      ClientSessionsManager.getInstance().unregisterSession(appSession)
      sessionLifetime.terminate()
    }
  }

  @Test
  fun `consume sends the highlighters in batches, then added and changed ones, and binds the file's setting both ways`() =
    withGuestSession("markup") { project, session, sessionLifetime ->
      val document = DocumentImpl("x".repeat(500))
      val markupModel = DocumentMarkupModel.forDocument(document, project, true) as MarkupModelEx
      // 450 one-character highlighters at offsets 0..449 on layer 0 with no attributes, enough to
      // need more than one batch.
      repeat(450) { markupModel.addRangeHighlighter(it, it + 1, 0, null) }
      val protocolModel = RdMarkupModel(emptyList())
      val batches = ArrayList<List<HighlighterModel>>()
      // Each fire of the highlighters signal is one batch; it is advised on the session lifetime
      // so recording continues past the contributor's lifetime, which is terminated below.
      protocolModel.highlighters.advise(sessionLifetime) { batches.add(it.highlighters) }
      val lifetime = LifetimeDefinition()
      val contributor = BackendMarkupModelContributor(session, lifetime, document, protocolModel)

      BackendProtocolMarkupModelExtensionHandler.EP_NAME.getExtensions(project)
        .forEach { it.consume(lifetime, protocolModel.extensions, contributor) }

      // The initial 450 arrive split as 200 + 200 + 50, consistent with batches capped at 200.
      assertEquals(listOf(200, 200, 50), batches.map { it.size })
      // A highlighter added after binding arrives alone as the fourth batch, carrying its id,
      // range 5..9, layer 1 and the attribute key's name.
      val added = markupModel.addRangeHighlighter(5, 9, 1, TextAttributesKey("ERROR"))
      val addedModel = HighlighterModel(added.id, 5, 9, 1, "ERROR", null)
      assertEquals(listOf(addedModel), batches.last())
      // An attributes change resends the same model as a fifth one-element batch.
      markupModel.fireAttributesChanged(added, false, true)
      assertEquals(5, batches.size)
      assertEquals(listOf(addedModel), batches.last())

      val settings = HighlightingSettingsPerFile.getInstance(project)
      val psi = PsiDocumentManager.getInstance(project).getPsiFile(document)!!
      val daemonSettings = protocolModel.daemon.settings
      // Before any change the protocol setting starts at FORCE_HIGHLIGHTING.
      assertEquals(FileHighlightingSettingState.FORCE_HIGHLIGHTING, daemonSettings.valueOrNull?.state)
      // Protocol to IDE: setting the protocol value updates the per-file setting of the document's
      // PSI file.
      daemonSettings.set(FileHighlightingSettingModel(FileHighlightingSettingState.SKIP_HIGHLIGHTING))
      assertEquals(FileHighlightingSetting.SKIP_HIGHLIGHTING, settings.getHighlightingSettingForRoot(psi))
      // IDE to protocol: changing the per-file setting updates the protocol value.
      settings.setHighlightingSettingForRoot(psi, FileHighlightingSetting.ESSENTIAL)
      assertEquals(FileHighlightingSettingState.ESSENTIAL, daemonSettings.valueOrNull?.state)
      // A change made for another file's PSI must not reach this document's protocol setting.
      val otherPsi = PsiDocumentManager.getInstance(project).getPsiFile(DocumentImpl("y"))!!
      settings.setHighlightingSettingForRoot(otherPsi, FileHighlightingSetting.SKIP_INSPECTION)
      assertEquals(FileHighlightingSettingState.ESSENTIAL, daemonSettings.valueOrNull?.state)

      // once the lifetime ends, neither markup nor settings reach the protocol model
      lifetime.terminate()
      markupModel.addRangeHighlighter(1, 2, 0, null)
      settings.setHighlightingSettingForRoot(psi, FileHighlightingSetting.NONE)
      assertEquals(5, batches.size)
      assertEquals(FileHighlightingSettingState.ESSENTIAL, daemonSettings.valueOrNull?.state)
    }

  /**
   * Only the highlighter added to the editor's own markup model is sent; the one at 0..1 in the
   * document markup model is not.
   */
  @Test
  fun `an editor's contributor is bound to the editor's own markup model`() =
    withGuestSession("editor-markup") { project, session, lifetime ->
      val editor = EditorImpl(DocumentImpl("text"), project)
      (DocumentMarkupModel.forDocument(editor.document, project, true) as MarkupModelEx).addRangeHighlighter(0, 1, 0, null)
      val own = (editor.markupModel as MarkupModelEx).addRangeHighlighter(1, 3, 0, null)
      val protocolModel = RdMarkupModel(emptyList())
      val sent = ArrayList<Long>()
      protocolModel.highlighters.advise(lifetime) { list -> list.highlighters.mapTo(sent) { it.id } }

      // Consuming with an empty extension list still sends the editor's highlighters.
      BackendMarkupModelBinder(project).consume(lifetime, emptyList(), BackendEditorMarkupModelContributor(session, lifetime, editor, protocolModel))

      assertEquals(listOf(own.id), sent)
    }
}
