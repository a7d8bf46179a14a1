@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.LxAbstractComponent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.lux.adaptor.LuxComponentAdapter
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.awt.peer.LuxDialogPeer
import com.sun.java.swing.SwingUtilities3
import sun.awt.AWTAccessor
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/** A session's Swing components drawn remotely ("luxified"): each in a dialog of its own whose peer sends its drawing to a model. */
class LuxHostService {
  companion object {
    /** Whether the host draws components remotely (started with -Drdserver.lux.enabled=true). */
    val luxEnabled: Boolean
      get() = java.lang.Boolean.getBoolean("rdserver.lux.enabled")

    fun instance(session: RemoteAppSession): LuxHostService = session.service()
  }

  private val lastLuxId = AtomicInteger()
  private val lifetimes = ConcurrentHashMap<Int, LifetimeDefinition>()

  /** The models of the luxified components by lux id, as the guest sees them. */
  val components = ViewableMap<Int, LxAbstractComponent>()
  val imageCache = LuxImageCache()

  fun luxifyComponent(lifetime: Lifetime, component: Component, fosterParent: Component?): LuxComponentAdapter {
    val luxId = lastLuxId.incrementAndGet()
    val componentLifetime = lifetime.createNested()
    val configuration = LuxGraphicsConfiguration()
    val window = JDialog(fosterParent?.let { SwingUtilities.getWindowAncestor(it) }, null, Dialog.ModalityType.MODELESS, configuration)
    window.isUndecorated = true
    // Swing's paint manager then asks the window for a flip strategy, whose back buffer is the peer's, not for a blit one that needs volatile images
    SwingUtilities3.setVsyncRequested(window, true)
    val panel = JPanel(BorderLayout())
    panel.add(component)
    window.contentPane = panel
    val model = LxAbstractComponent()
    val adapter = LuxComponentAdapter(componentLifetime, this, luxId, model, panel, window, configuration)
    AWTAccessor.getComponentAccessor().setPeer(window, LuxDialogPeer(adapter))
    window.addNotify()
    window.pack()
    lifetimes[luxId] = componentLifetime
    components[luxId] = model
    componentLifetime.onTermination { window.dispose() }
    return adapter
  }

  fun unluxifyComponent(luxId: Int) {
    components.remove(luxId)
    lifetimes.remove(luxId)?.terminate()
  }
}
