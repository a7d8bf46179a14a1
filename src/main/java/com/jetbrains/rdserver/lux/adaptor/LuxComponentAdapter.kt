/*
 * Connects a Swing JDialog and its content panel to a remote component model. Size, position and
 * visibility sync both ways between the window and the model. Drawing commands are queued, each
 * with a diff of the graphics state, and sent in batches. Input events from the model are replayed
 * through the IDE event queue. A shared reentrancy flag stops a change coming from one side from
 * being written back to it, and queued operations leave only when flush is called.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adaptor

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.IdeFocusManager
import com.jetbrains.rd.ide.model.LxAbstractComponent
import com.jetbrains.rd.ide.model.LxClearStateCommand
import com.jetbrains.rd.ide.model.LxDrawCommand
import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.platform.codeWithMe.lux.awt.LuxGraphicsState
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.platform.codeWithMe.lux.util.fromLx
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphics2D
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.awt.peer.LuxDialogPeer
import com.jetbrains.rdserver.lux.services.LuxHostService
import sun.awt.AWTAccessor
import java.awt.AWTEvent
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Image
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.awt.geom.AffineTransform
import javax.swing.JDialog
import javax.swing.SwingUtilities

open class LuxComponentAdapter(
  val lifetime: Lifetime,
  val luxService: LuxHostService,
  val luxId: Int,
  val componentModel: LxAbstractComponent,
  val panel: Component,
  val window: JDialog,
  var configuration: LuxGraphicsConfiguration
) {
  companion object {
    protected val logger = Logger.getInstance(LuxComponentAdapter::class.java)
  }

  private val drawOperations = mutableListOf<LxDrawOperation>()

  /**
   * Baseline for diffs: each queued operation carries only the graphics-state changes since the
   * previous queued operation.
   */
  private val lastGraphicsState = LuxGraphicsState()
  private var lastComponentUnderCursor: Component? = null

  /**
   * Set for the duration of every sync method. Any sync call made while another is running returns
   * without effect, so a model update that moves or resizes the window is not echoed back into the
   * model.
   */
  private var reenterLock = false

  protected val dialogPeer: LuxDialogPeer
    get() = AWTAccessor.getComponentAccessor().getPeer(window) as LuxDialogPeer

  init {
    lifetime.onTermination {
      clear()
      val manager = IdeFocusManager.getGlobalInstance()

      // If the window itself does not hold focus, default focus is requested only when the current
      // focus owner lies inside this window. With no focus owner at all, nothing is requested.
      if (!window.isFocusOwner) {
        val focusOwner = manager.focusOwner ?: return@onTermination
        if (!focusOwner.pathToRoot().any { it == window }) return@onTermination
      }

      manager.requestDefaultFocus(false)
    }

    bindProperties()
  }

  fun setVisible(v: Boolean) {
    if (reenterLock) return
    reenterLock = true
    try {
      if (v) {
        // Before showing, the current panel size and window location go to the model so it has
        // geometry before visibility flips.
        componentModel.size.set(panel.size.toLx())
        componentModel.position.set(window.location.toLx())
      }
      componentModel.visible.set(v)
      window.isVisible = v
    } finally {
      reenterLock = false
    }
  }

  fun sendLocationToModel() {
    if (reenterLock) return
    reenterLock = true
    try {
      componentModel.position.set(window.location.toLx())
    } finally {
      reenterLock = false
    }
  }

  fun sendSizeToModel() {
    if (reenterLock) return
    reenterLock = true
    try {
      val size = panel.size
      // A panel not yet laid out, e.g. 0x300, is not reported, so the model keeps its last real
      // size.
      if (size.width != 0 && size.height != 0) {
        componentModel.size.set(size.toLx())
      }
    } finally {
      reenterLock = false
    }
  }

  private fun bindProperties() {
    componentModel.position.advise(lifetime) {
      setLocationFromModel(it.x.toInt(), it.y.toInt())
    }

    componentModel.size.advise(lifetime) {
      setSizeFromModel(it.width, it.height)
    }

    componentModel.inputEvents.advise(lifetime) {
      processEvent(it.fromLx(window))
    }

    componentModel.visible.advise(lifetime) {
      if (reenterLock) return@advise
      reenterLock = true
      try {
        window.isVisible = it
        if (it) {
          window.pack()
          window.repaint()
        }
      } finally {
        reenterLock = false
      }
    }
  }

  private fun setLocationFromModel(x: Int, y: Int) {
    if (reenterLock) return
    reenterLock = true
    try {
      val newLocation = Point(x, y)
      // Returning inside try still runs finally, so the lock is always released.
      if (window.location == newLocation) return
      window.location = newLocation
      if (window.isVisible) window.repaint()
    } finally {
      reenterLock = false
    }
  }

  private fun setSizeFromModel(width: Int, height: Int) {
    if (reenterLock) return
    reenterLock = true
    try {
      val size = Dimension(width, height)
      if (panel.preferredSize == size) return
      // Zero-sized requests from the model are ignored, mirroring the check in sendSizeToModel.
      if (width == 0 || height == 0) return

      panel.preferredSize = size
      window.rootPane.preferredSize = size
      // Clearing the window's own preferred size lets pack derive it from the root pane's new
      // preferred size.
      window.preferredSize = null
      if (window.isVisible) {
        window.pack()
        window.repaint()
      }
    } finally {
      reenterLock = false
    }
  }

  fun queue(lg: LuxGraphics2D, command: LxDrawCommand) {
    val state = lg.state

    // The diff must be taken before copyInto updates the baseline; in the reverse order it would
    // always come out empty.
    val diff = state.produceDiffFrom(lastGraphicsState)

    state.copyInto(lastGraphicsState)

    drawOperations.add(LxDrawOperation(command, diff))
  }

  fun flush() {
    if (drawOperations.isNotEmpty()) {
      componentModel.drawOperations.fire(drawOperations)
      logger.trace("${drawOperations.size}")
      drawOperations.clear()
    }
  }

  fun clear() {
    drawOperations.clear()

    val clearCommand = LxClearStateCommand()

    // Resetting the baseline to a fresh default state makes the next queued diff relative to
    // defaults. The clear command is queued first so it leads the batch.
    LuxGraphicsState().copyInto(lastGraphicsState)
    drawOperations.add(LxDrawOperation(clearCommand, emptyList()))
  }

  fun cache(img: Image, bgColor: Color?, sx: Int, sy: Int, width: Int, height: Int, forceHidpi: Boolean): LxImage {
    return luxService.imageCache.cache(img, bgColor, sx, sy, width, height, forceHidpi)
  }

  fun repaint() {
    clear()
    window.repaint()
  }

  fun dispose() {
    luxService.unluxifyComponent(luxId)
  }

  fun updateCursor() {
    val cursor = lastComponentUnderCursor?.cursor ?: Cursor.getDefaultCursor()

    componentModel.cursor.set(cursor.toLx())
  }

  fun paint(g: Graphics) {
    this.panel.paint(g)
  }

  fun print(g: Graphics) {
    this.panel.print(g)
  }

  /**
   * Returns the window's location, the same point that sendLocationToModel reports, rather than a
   * value computed by AWT.
   */
  val locationOnScreen: Point get() = window.location

  fun getPreferredSize(): Dimension = window.preferredSize

  fun getMinimumSize(): Dimension = window.minimumSize

  fun setTransform(transform: AffineTransform) {
    this.lastGraphicsState.transform.setTransform(transform)

    // Only the x scale is reported, e.g. a 2.0 horizontal scale becomes 2.0f.
    componentModel.renderedScale.set(transform.scaleX.toFloat())

    if (!window.isVisible) return

    window.repaint()
  }

  private fun processEvent(event: AWTEvent) {
    if (event is MouseEvent) {
      // Remembers the deepest component under the mouse for updateCursor. On MOUSE_EXITED where
      // that component is the window itself, it is forgotten and the cursor reverts to the
      // default.
      val componentUnderCursor = SwingUtilities.getDeepestComponentAt(window, event.x, event.y)
      lastComponentUnderCursor = componentUnderCursor
      if (event.id == MouseEvent.MOUSE_EXITED) {
        if (componentUnderCursor == window) {
          lastComponentUnderCursor = null
          updateCursor()
        }
      }
    }

    // A press first dispatches a synthetic WINDOW_GAINED_FOCUS, so the dialog counts as focused
    // before the press itself is dispatched.
    if (event is MouseEvent && event.id == MouseEvent.MOUSE_PRESSED) {
      val e = WindowEvent(window, WindowEvent.WINDOW_GAINED_FOCUS)
      IdeEventQueue.getInstance().dispatchEvent(e)
    }

    IdeEventQueue.getInstance().dispatchEvent(event)
  }

  val bounds: Rectangle get() = window.bounds

  fun isFocusable() = window.isFocusable
}
