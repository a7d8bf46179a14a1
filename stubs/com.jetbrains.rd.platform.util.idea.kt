// Stand-in for the host's lifetimed services (com.jetbrains.rd.platform.util.idea).
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.util.Disposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A service whose lifetime ends when it is disposed. */
abstract class LifetimedService : Disposable {
    private val definition = LifetimeDefinition()
    val serviceLifetime get() = definition.lifetime

    override fun dispose() = definition.terminate()
}
