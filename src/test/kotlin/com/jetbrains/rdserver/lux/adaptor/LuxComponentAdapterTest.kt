/*
 * Tests LuxComponentAdapter, which LuxHostService.luxifyComponent wraps around a Swing component
 * for a guest session. Each test creates the adapter on the event dispatch thread and advises the
 * component model's drawOperations signal to record every batch of draw operations. The model is
 * then checked against the window in both directions: visibility, size and position, mouse input
 * delivered to the component, cursor changes and repaints. The last test swaps the window's
 * graphics configuration to check the rendered scale and that the lux peer stays in place.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adaptor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.ide.model.LxClearStateCommand
import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.LxStringCommand
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.awt.peer.LuxDialogPeer
import com.jetbrains.rdserver.lux.services.LuxHostService
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import sun.awt.AWTAccessor
import java.awt.Cursor
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.SwingUtilities

class LuxComponentAdapterTest {
  private val lifetime = LifetimeDefinition()
  private val session = RemoteAppSession(ClientId("guest-lux"), ClientKind.GUEST, lifetime)
    .also { ClientSessionsManager.getInstance().registerSession(it) }

  /**
   * Runs the action on the EDT and blocks until it ends, so each call also lets events queued
   * before it run first.
   */
  private fun onEdt(action: () -> Unit) = SwingUtilities.invokeAndWait(action)

  @AfterEach
  fun tearDown() = onEdt { lifetime.terminate() }

  @Test
  fun `a luxified component is shown, moved, clicked, drawn and cleared through its model`() = onEdt {
    val pressed = mutableListOf<MouseEvent>()
    val label = JLabel("lux").apply {
      addMouseListener(object : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
          pressed += e
        }
      })
    }
    val adapter = LuxHostService.instance(session).luxifyComponent(lifetime, label, null)
    val model = adapter.componentModel
    val batches = mutableListOf<List<LxDrawOperation>>()
    // Each fire is one batch, copied with toList before it is stored.
    model.drawOperations.advise(lifetime) { batches += it.toList() }

    // Showing the window makes the model visible, sizes it to the panel and emits exactly one
    // batch, which holds a string command drawing the label text.
    adapter.window.isVisible = true
    assertTrue(model.visible.value)
    assertEquals(LxSize(adapter.panel.width, adapter.panel.height), model.size.value)
    assertTrue(batches.single().any { (it.command as? LxStringCommand)?.text == "lux" })

    // Model to window: position and size set on the model move the window and resize the panel.
    model.position.set(LxPoint(120f, 80f))
    model.size.set(LxSize(200, 100))
    assertEquals(Point(120, 80), adapter.window.location)
    assertEquals(Dimension(200, 100), adapter.panel.size)
    // Window to model: moving the window updates the model's position.
    adapter.window.setLocation(30, 40)
    assertEquals(LxPoint(30f, 40f), model.position.value)

    // A press at 150,50 in model coordinates is dispatched to the label as a mouse event.
    model.inputEvents.fire(LxMouseEvent(MouseEvent.MOUSE_PRESSED, 150, 50, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 1))
    assertSame(label, pressed.single().component)
    // A cursor set on the label shows up as the model's cursor type.
    label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    assertEquals(Cursor.HAND_CURSOR, model.cursor.value.type)

    // Clearing, hiding and showing again add one batch in total, so the second batch comes from
    // becoming visible again: it starts with a clear-state command with no state changes, and the
    // next operation carries a paint state change.
    adapter.clear()
    model.visible.set(false)
    assertFalse(adapter.window.isVisible)
    model.visible.set(true)
    val redrawn = batches.last()
    assertTrue(adapter.window.isVisible && batches.size == 2)
    assertTrue(redrawn.first().command is LxClearStateCommand && redrawn.first().stateChanges.isEmpty())
    assertTrue(redrawn[1].stateChanges.any { it.first == "paint" })
  }

  @Test
  fun `what Swing repaints on its own reaches the model in that repaint`() {
    val label = JLabel("lux")
    val batches = mutableListOf<List<LxDrawOperation>>()
    lateinit var adapter: LuxComponentAdapter
    onEdt {
      adapter = LuxHostService.instance(session).luxifyComponent(lifetime, label, null)
      adapter.componentModel.drawOperations.advise(lifetime) { batches += it.toList() }
      adapter.window.isVisible = true
    }
    // An empty EDT call waits for repaints that Swing queued after the window was shown.
    onEdt {}
    val shown = batches.size

    // Changing the text makes Swing repaint on its own, which must add at least one batch.
    onEdt { label.text = "lux again" }
    onEdt {}
    val changed = batches.size
    assertTrue(changed > shown)

    // An explicit repaint yields a batch that starts with a clear-state command and holds more
    // operations after it.
    onEdt { adapter.repaint() }
    onEdt {}
    assertTrue(batches[changed].first().command is LxClearStateCommand && batches[changed].size > 1)
  }

  @Test
  fun `a lux configuration rescales the drawing, any other keeps the lux peer`() = onEdt {
    val adapter = LuxHostService.instance(session).luxifyComponent(lifetime, JLabel("lux"), null)
    val accessor = AWTAccessor.getComponentAccessor()

    // A LuxGraphicsConfiguration with scale 2.0 sets renderedScale to 2.
    accessor.setGraphicsConfiguration(adapter.window, LuxGraphicsConfiguration(2.0))
    assertEquals(2f, adapter.componentModel.renderedScale.value)

    // Switching to the local default configuration still leaves a LuxDialogPeer in place and the
    // adapter registered under its luxId.
    accessor.setGraphicsConfiguration(adapter.window, GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration)
    assertTrue(accessor.getPeer<LuxDialogPeer>(adapter.window) is LuxDialogPeer)
    assertTrue(LuxHostService.instance(session).components.containsKey(adapter.luxId))
  }
}
