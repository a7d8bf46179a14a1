/*
 * Contributes an editor's own markup, so both the session-wide suppression and the editor's own
 * suppression reasons stop sending.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteProjectSession

/** Sends the highlighters of an editor's own markup model. */
class BackendEditorMarkupModelContributor(
  session: RemoteProjectSession,
  lifetime: Lifetime,
  val editor: Editor,
  protocolMarkupModel: RdMarkupModel,
) : BackendMarkupModelContributor(session, lifetime, editor.document, protocolMarkupModel, editor) {
  /**
   * When the editor's last reason ends, the suppressors resend its registered highlighters.
   */
  override fun isSuppressed(): Boolean = super.isSuppressed() || BackendMarkupSuppressors.isSuppressed(editor)
}
