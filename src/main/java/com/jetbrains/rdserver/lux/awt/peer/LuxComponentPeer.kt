/*
 * Backs an AWT component with a LuxComponentAdapter: visibility, bounds, size queries, cursor
 * updates and disposal are passed to the adapter, while colour, font and transform are kept on one
 * shared LuxGraphics2D for each peer. Painting goes through repaint, which takes a copy of that
 * shared graphics, draws the component via the adapter, disposes the copy and then flushes the
 * adapter. A PaintEvent or showing the component starts a repaint, and flip only flushes. Focus
 * requests become FOCUS_GAINED events posted to the IDE event queue. Buffer, reparenting, shape
 * and z-order operations do nothing here.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.awt.peer

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rdserver.lux.adaptor.LuxComponentAdapter
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphics2D
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import sun.java2d.pipe.Region
import java.awt.AWTEvent
import java.awt.BufferCapabilities
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.FocusEvent
import java.awt.event.PaintEvent
import java.awt.image.ColorModel
import java.awt.image.ImageObserver
import java.awt.image.ImageProducer
import java.awt.image.VolatileImage
import java.awt.peer.ComponentPeer
import java.awt.peer.ContainerPeer

public open class LuxComponentPeer(val adapter: LuxComponentAdapter) : ComponentPeer {
  companion object {
    @JvmStatic
    protected val logger: Logger = logger<LuxComponentPeer>()

    @JvmStatic
    var checkDisabled: Boolean = false

    @JvmStatic
    fun isCheckEnabled(): Boolean {
      return !checkDisabled
    }
  }
  val window: Window
    get() = adapter.window

  /**
   * While true, repaint returns at once without painting or flushing; this class reads it but
   * never sets it.
   */
  protected var isInLayout: Boolean = false
  /**
   * Created once for each peer; the foreground, background and font setters and updateGraphicsData
   * change it in place, so later create() copies start from those settings.
   */
  protected var luxGraphics: Graphics2D = LuxGraphics2D.create(adapter)

  /**
   * Returned by [getBackBuffer], so a back buffer is always present.
   */
  private val imageProxy = object : Image() {
    // Width and height are read from the adapter bounds on each call, so the proxy tracks resizes
    // without being rebuilt.
    override fun getWidth(observer: ImageObserver?): Int {
      return adapter.bounds.width
    }

    override fun getHeight(observer: ImageObserver?): Int {
      return adapter.bounds.height
    }

    override fun getSource(): ImageProducer? {
      return null
    }

    // Each call hands out a new copy of the shared graphics, which the caller then owns.
    override fun getGraphics(): Graphics {
      return luxGraphics.create()
    }

    override fun getProperty(name: String?, observer: ImageObserver?): Any? {
      return null
    }
  }

  override fun isObscured(): Boolean {
    return false
  }

  override fun canDetermineObscurity(): Boolean {
    return false
  }

  override fun setVisible(v: Boolean) {
    adapter.setVisible(v)

    // Only showing triggers a repaint; hiding is just passed to the adapter.
    if (v) {
      repaint()
    }
  }

  override fun setEnabled(e: Boolean) {
  }

  override fun paint(g: Graphics) {
    adapter.paint(g)
  }

  override fun print(g: Graphics) {
    adapter.print(g)
  }

  override fun setBounds(x: Int, y: Int, width: Int, height: Int, op: Int) {
    // The coordinates are ignored and the adapter reports its own state. SET_LOCATION sends only
    // the location, SET_BOUNDS sends location and size, and any other op, such as SET_SIZE, sends
    // only the size.
    when (op) {
      ComponentPeer.SET_LOCATION, ComponentPeer.SET_BOUNDS -> adapter.sendLocationToModel()
    }

    when (op) {
      ComponentPeer.SET_LOCATION -> {}
      else -> adapter.sendSizeToModel()
    }
  }

  val bounds: Rectangle
    get() = adapter.bounds

  fun repaint() {
    if (isInLayout) {
      return
    }

    // A failure while painting is logged instead of thrown, so the adapter is still flushed below.
    runCatching {
      val graphics = luxGraphics.create()
      paint(graphics)
      graphics.dispose()
    }.getOrLogException(logger)

    adapter.flush()
  }

  /**
   * Handles the given AWT event by performing specific actions based on the event type.
   *
   * @param e The AWT event to be handled.
   *
   * Specific Event Handling:
   * - [PaintEvent]: Triggers a repaint.
   *
   * For all other event types, we do nothing :)
   */
  override fun handleEvent(e: AWTEvent) {
    // A PaintEvent repaints the whole component regardless of its clip rectangle.
    when (e) {
      is PaintEvent -> repaint()
    }
  }

  /**
   * Paint events are not merged, so each one leads to its own full repaint.
   */
  override fun coalescePaintEvent(e: PaintEvent?) {
  }

  override fun getLocationOnScreen(): Point {
    return adapter.locationOnScreen
  }

  override fun getPreferredSize(): Dimension {
    return adapter.getPreferredSize()
  }

  override fun getMinimumSize(): Dimension {
    return adapter.getMinimumSize()
  }

  override fun getColorModel(): ColorModel {
    return luxGraphics.deviceConfiguration.colorModel
  }

  override fun getGraphics(): Graphics2D {
    return luxGraphics.create() as Graphics2D
  }

  override fun getFontMetrics(font: Font): FontMetrics {
    return luxGraphics.getFontMetrics(font)
  }

  override fun dispose() {
    luxGraphics.dispose()
    adapter.dispose()
  }

  override fun setForeground(c: Color) {
    luxGraphics.color = c
  }

  override fun setBackground(c: Color) {
    luxGraphics.background = c
  }

  override fun setFont(f: Font) {
    luxGraphics.font = f
  }

  override fun updateCursorImmediately() {
    adapter.updateCursor()
  }

  override fun requestFocus(lightweightChild: Component, temporary: Boolean, focusedWindowChangeAllowed: Boolean, time: Long, cause: FocusEvent.Cause?): Boolean {
    // The event is built with no opposite component and posted instead of dispatched, and true is
    // returned without waiting for it to be handled.
    val event = FocusEvent(lightweightChild, FocusEvent.FOCUS_GAINED, temporary, null, cause)
    IdeEventQueue.getInstance().postEvent(event)

    return true
  }

  override fun isFocusable(): Boolean = true

  override fun createImage(width: Int, height: Int): Image? {
    // createVolatileImage always returns null, so this returns null as well.
    return createVolatileImage(width, height)
  }

  override fun createVolatileImage(width: Int, height: Int): VolatileImage? {
    return null
  }

  override fun getGraphicsConfiguration(): LuxGraphicsConfiguration {
    return adapter.configuration
  }

  override fun handlesWheelScrolling(): Boolean {
    return false
  }

  override fun getBackBuffer(): Image {
    return imageProxy
  }


  /**
   * Every flip is treated as if something was flipped, so the adapter is always flushed.
   */
  override fun flip(x1: Int, y1: Int, x2: Int, y2: Int, flipAction: BufferCapabilities.FlipContents?) {
    adapter.flush()
  }

  override fun createBuffers(numBuffers: Int, caps: BufferCapabilities?) {
  }

  override fun destroyBuffers() {
  }

  override fun reparent(newContainer: ContainerPeer?) {
  }

  override fun isReparentSupported(): Boolean {
    return false
  }

  override fun layout() {
  }

  override fun applyShape(shape: Region?) {
  }

  override fun setZOrder(above: ComponentPeer?) {
  }

  override fun updateGraphicsData(gc: GraphicsConfiguration?): Boolean {
    // Only a LuxGraphicsConfiguration is accepted; null or any other type is logged and the
    // current configuration stays in place.
    val isUnsupportedType = gc == null || gc !is LuxGraphicsConfiguration

    if (isUnsupportedType) {
      val gcName = gc?.javaClass?.simpleName ?: ""

      // Unsupported configuration: the current one is kept and only a warning is logged
      logger.warn("" + this.window + "" + gcName)

      return false
    }
    else {
      // The new default transform is set on both the shared graphics and the adapter, so later
      // graphics copies and the adapter use the same scale.
      adapter.configuration = gc as LuxGraphicsConfiguration
      luxGraphics.transform = gc.defaultTransform
      adapter.setTransform(gc.defaultTransform)
    }

    // Both paths return false.
    return false
  }
}
