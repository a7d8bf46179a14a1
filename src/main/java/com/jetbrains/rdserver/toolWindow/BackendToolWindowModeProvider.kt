package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor

/** How a tool window reaches a client: mirrored when an extractor handles it, otherwise unsupported. */
object BackendToolWindowModeProvider {
  fun getBackendToolWindowMode(id: String?, clientId: ClientId): ToolWindowExtractorMode {
    if (id == null) return ToolWindowExtractorMode.UNSUPPORTED
    val extractor = ToolWindowViewModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(id, clientId) }
    return if (extractor != null) ToolWindowExtractorMode.MIRROR else ToolWindowExtractorMode.UNSUPPORTED
  }
}
