// Stand-in for the host IDE's tool window extraction (com.intellij.ui.viewModel.extraction).
package com.intellij.ui.viewModel.extraction

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.extensions.ExtensionPointName

enum class ToolWindowExtractorMode {
    MIRROR, UNSUPPORTED;

    val isUnsupported: Boolean get() = this == UNSUPPORTED
}

interface ToolWindowViewModelExtractor {
    fun isApplicable(toolWindowId: String, clientId: ClientId): Boolean

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("com.intellij.toolWindowExtractor")
    }
}
