package com.jetbrains.rdserver.actions

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent

/** Keeps the components whose data context a guest's actions run in, by the id the guest's model carries. */
class BeHostRemoteDataContextManager {
  private val components = ConcurrentHashMap<Int, JComponent>()
  private val lastId = AtomicInteger()

  /** Registers [component] while [lifetime] lives and gives its id; a dead lifetime registers nothing. */
  fun registerContextComponent(component: JComponent, lifetime: Lifetime): Int? {
    if (!lifetime.isAlive) return null
    val id = lastId.incrementAndGet()
    components.addUnique(lifetime, id, component)
    return id
  }

  companion object {
    fun getInstance(): BeHostRemoteDataContextManager = service()
  }
}
