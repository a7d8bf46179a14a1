/*
 * Gives each component registered for the projector a fresh integer id and keeps it, with its
 * placeholder and foster parent, in a map that is safe to read from any thread.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The components shown through the projector, by id, for as long as their lifetimes live. */
class UnattendedHostUiComponentProjector {
  class Registration(val component: Component, val placeholderComponent: Component?, val fosterParent: Component?)

  private val lastId = AtomicInteger()
  val components = ConcurrentHashMap<Int, Registration>()

  fun registerComponentForProjector(lifetime: Lifetime, component: Component, placeholderComponent: Component?, fosterParent: Component?): Int {
    /**
     * Ids start at 1 and grow with each call, so each registration gets its own key, as addUnique
     * expects.
     */
    val id = lastId.incrementAndGet()
    components.addUnique(lifetime, id, Registration(component, placeholderComponent, fosterParent))
    return id
  }

  companion object {
    val instance: UnattendedHostUiComponentProjector
      get() = service()
  }
}
