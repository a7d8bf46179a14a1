package com.jetbrains.rdserver.daemon

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Serves a protocol markup model's extensions for a contributor while the lifetime lives.
 * Handlers are registered for each project.
 */
interface BackendProtocolMarkupModelExtensionHandler {
  fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor)

  companion object {
    val EP_NAME = ExtensionPointName<BackendProtocolMarkupModelExtensionHandler>("com.jetbrains.rdserver.markupModelExtensionHandler")
  }
}
