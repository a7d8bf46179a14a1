/*
 * Turns the Graphics2D calls Swing makes while painting a remotely drawn component into draw
 * commands on a LuxComponentAdapter, and produces no pixels. All drawing state lives in a
 * LuxGraphicsState. The clip is kept there in device space: setClip and clip map a shape through
 * the current transform, and getClip maps it back. Shapes, strings and image placements go into
 * commands in user space. create() gives each child its own copy of the state and hints, so its
 * changes never reach the parent. Every drawImage overload funnels into the ten-argument one,
 * which has the adapter cache the source region.
 */
package com.jetbrains.rdserver.lux.awt.graphics

import com.jetbrains.rd.ide.model.LxCopyAreaCommand
import com.jetbrains.rd.ide.model.LxDrawCommand
import com.jetbrains.rd.ide.model.LxImageCommand
import com.jetbrains.rd.ide.model.LxShapeCommand
import com.jetbrains.rd.ide.model.LxStringCommand
import com.jetbrains.rd.platform.codeWithMe.lux.awt.LuxGraphicsState
import com.jetbrains.rdserver.lux.adaptor.LuxComponentAdapter
import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.Paint
import java.awt.Polygon
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.Toolkit
import java.awt.font.FontRenderContext
import java.awt.font.GlyphVector
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.image.BufferedImageOp
import java.awt.image.ImageObserver
import java.awt.image.RenderedImage
import java.awt.image.renderable.RenderableImage
import java.text.AttributedCharacterIterator
import java.text.CharacterIterator

/** A Graphics2D that draws nothing itself: each drawing call is queued on its adapter with the state it was made in. */
class LuxGraphics2D private constructor(private val adapter: LuxComponentAdapter, val state: LuxGraphicsState, parent: LuxGraphics2D?) : Graphics2D() {
  companion object {
    /**
     * The peer's own graphics. Its transform starts at the configuration's scale, and with no
     * parent its paintGraphics is null.
     */
    fun create(adapter: LuxComponentAdapter): LuxGraphics2D =
      LuxGraphics2D(adapter, LuxGraphicsState().apply { transform.setTransform(adapter.configuration.defaultTransform) }, null)
  }

  /**
   * Kept apart from the state and copied into each child by create(); it starts empty.
   */
  private val hints = RenderingHints(null)

  /** The graphics made straight from the peer's, which Swing paints a window through: this one's ancestor or itself; null for the peer's own. */
  private val paintGraphics: LuxGraphics2D? = parent?.let { it.paintGraphics ?: this }
  /**
   * Only ever set on a paint graphics. Example: the peer's P creates A (A's paintGraphics is A),
   * and A creates B (B's is A). Drawing on B sets A's flag, and disposing B does nothing.
   * Disposing A flushes. Drawing straight on P marks nothing.
   */
  private var drawnOn = false

  /**
   * Passes this graphics, so the adapter can take the state current at the moment of the call.
   */
  private fun queue(command: LxDrawCommand) {
    paintGraphics?.drawnOn = true
    adapter.queue(this, command)
  }

  /** The shape through [transform]; a rectangle stays a rectangle unless the transform turns or flips it. */
  private fun Shape.through(transform: AffineTransform): Shape {
    // Rotations include quarter turns, so even an axis-aligned quarter turn takes the general
    // path.
    val turns = AffineTransform.TYPE_FLIP or AffineTransform.TYPE_MASK_ROTATION or AffineTransform.TYPE_GENERAL_TRANSFORM
    // Under pure translate and scale, a rectangle's transformed bounds are the exact shape. The
    // clip then stays a rectangle and later intersections stay cheap. Example: Rectangle(0, 0, 10,
    // 10) under scale 2 gives Rectangle2D(0, 0, 20, 20).
    return if (this is Rectangle2D && transform.type and turns == 0) transform.createTransformedShape(this).bounds2D
    else transform.createTransformedShape(this)
  }

  override fun create(): Graphics =
    LuxGraphics2D(adapter, LuxGraphicsState().also { state.copyInto(it) }, this).also { it.hints.putAll(hints) }

  /** Disposing a paint's graphics that was drawn on ends that paint: its drawing goes out as one batch. */
  override fun dispose() {
    // Disposing children, or a paint graphics that drew nothing, sends nothing.
    if (paintGraphics === this && drawnOn) adapter.flush()
  }

  /**
   * Null when the paint is a gradient or another non-Color paint; setColor and setPaint share this
   * field.
   */
  override fun getColor(): Color? = state.paint as? Color

  /**
   * A null colour keeps the current paint.
   */
  override fun setColor(c: Color?) {
    if (c != null) state.paint = c
  }

  override fun getPaint(): Paint = state.paint

  override fun setPaint(paint: Paint?) {
    if (paint != null) state.paint = paint
  }

  override fun getBackground(): Color = state.background

  override fun setBackground(color: Color) {
    state.background = color
  }

  override fun getFont(): Font = state.font

  override fun setFont(font: Font?) {
    if (font != null) state.font = font
  }

  /**
   * Metrics come from the default toolkit and ignore this graphics' transform and hints.
   */
  @Suppress("DEPRECATION")
  override fun getFontMetrics(f: Font): FontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(f)

  override fun getStroke(): Stroke = state.stroke

  override fun setStroke(s: Stroke) {
    state.stroke = s
  }

  override fun getComposite(): Composite = state.composite

  override fun setComposite(comp: Composite) {
    state.composite = comp
  }

  override fun setPaintMode() {
    // A null xorColor is what marks paint mode.
    state.xorColor = null
  }

  override fun setXORMode(c1: Color) {
    state.xorColor = c1
  }

  override fun setRenderingHint(hintKey: RenderingHints.Key, hintValue: Any?) {
    hints[hintKey] = hintValue
  }

  override fun getRenderingHint(hintKey: RenderingHints.Key): Any? = hints[hintKey]

  override fun setRenderingHints(hints: Map<*, *>) {
    // Replaces every hint, where addRenderingHints below only adds to them.
    this.hints.clear()
    this.hints.putAll(hints)
  }

  override fun addRenderingHints(hints: Map<*, *>) {
    this.hints.putAll(hints)
  }

  /**
   * A copy, so callers can't change this graphics' hints through it.
   */
  override fun getRenderingHints(): RenderingHints = hints.clone() as RenderingHints

  /**
   * Built afresh on each call from the current transform; unset hints fall back to the DEFAULT
   * values.
   */
  override fun getFontRenderContext(): FontRenderContext = FontRenderContext(
    state.transform,
    hints[RenderingHints.KEY_TEXT_ANTIALIASING] ?: RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,
    hints[RenderingHints.KEY_FRACTIONALMETRICS] ?: RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT,
  )

  override fun getDeviceConfiguration(): GraphicsConfiguration = adapter.configuration

  /**
   * Each transform call changes the state's transform in place, so commands queued later carry it.
   * Clips already set stay where they were in device space.
   */
  override fun translate(x: Int, y: Int) = state.transform.translate(x.toDouble(), y.toDouble())

  override fun translate(tx: Double, ty: Double) = state.transform.translate(tx, ty)

  override fun rotate(theta: Double) = state.transform.rotate(theta)

  override fun rotate(theta: Double, x: Double, y: Double) = state.transform.rotate(theta, x, y)

  override fun scale(sx: Double, sy: Double) = state.transform.scale(sx, sy)

  override fun shear(shx: Double, shy: Double) = state.transform.shear(shx, shy)

  /**
   * Concatenation applies tx before the existing transform.
   */
  override fun transform(tx: AffineTransform) = state.transform.concatenate(tx)

  override fun setTransform(tx: AffineTransform) = state.transform.setTransform(tx)

  /**
   * A copy: changing it does not move this graphics.
   */
  override fun getTransform(): AffineTransform = AffineTransform(state.transform)

  /**
   * Example: after translate(10, 0), setClip(0, 0, 5, 5) stores (10, 0, 5, 5). After a second
   * translate(10, 0), this returns (-10, 0, 5, 5).
   */
  override fun getClip(): Shape? = state.clip?.through(state.transform.createInverse())

  override fun getClipBounds(): Rectangle? = clip?.bounds

  override fun setClip(clip: Shape?) {
    state.clip = clip?.through(state.transform)
  }

  override fun setClip(x: Int, y: Int, width: Int, height: Int) = setClip(Rectangle(x, y, width, height))

  override fun clip(s: Shape?) {
    // A null shape leaves device null, so the clip is cleared rather than intersected.
    val device = s?.through(state.transform)
    val current = state.clip
    state.clip = when {
      device == null || current == null -> device
      // Two rectangles intersect as a rectangle; any other pair goes through Area.
      current is Rectangle2D && device is Rectangle2D -> current.createIntersection(device)
      else -> Area(current).apply { intersect(Area(device)) }
    }
  }

  override fun clipRect(x: Int, y: Int, width: Int, height: Int) = clip(Rectangle(x, y, width, height))

  /**
   * Tests in device space: with onStroke, the stroke's outline of s is tested, otherwise s itself.
   */
  override fun hit(rect: Rectangle, s: Shape, onStroke: Boolean): Boolean =
    state.transform.createTransformedShape(if (onStroke) state.stroke.createStrokedShape(s) else s).intersects(rect)

  override fun draw(s: Shape) = queue(LxShapeCommand(s, false))

  override fun fill(s: Shape) = queue(LxShapeCommand(s, true))

  override fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) =
    draw(Line2D.Double(x1.toDouble(), y1.toDouble(), x2.toDouble(), y2.toDouble()))

  override fun fillRect(x: Int, y: Int, width: Int, height: Int) = fill(Rectangle(x, y, width, height))

  /**
   * Fills with the background by swapping it into the paint for one command, then restores the
   * caller's paint.
   */
  override fun clearRect(x: Int, y: Int, width: Int, height: Int) {
    val paint = state.paint
    state.paint = state.background
    fillRect(x, y, width, height)
    state.paint = paint
  }

  override fun drawRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) =
    draw(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble(), arcWidth.toDouble(), arcHeight.toDouble()))

  override fun fillRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) =
    fill(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble(), arcWidth.toDouble(), arcHeight.toDouble()))

  override fun drawOval(x: Int, y: Int, width: Int, height: Int) =
    draw(Ellipse2D.Double(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble()))

  override fun fillOval(x: Int, y: Int, width: Int, height: Int) =
    fill(Ellipse2D.Double(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble()))

  /**
   * The drawn arc is OPEN, while fillArc uses PIE so the filled wedge reaches the centre.
   */
  override fun drawArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) =
    draw(Arc2D.Double(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble(), startAngle.toDouble(), arcAngle.toDouble(), Arc2D.OPEN))

  override fun fillArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) =
    fill(Arc2D.Double(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble(), startAngle.toDouble(), arcAngle.toDouble(), Arc2D.PIE))

  /**
   * The first point starts the path and each later one adds a segment; with nPoints of 0 an empty
   * path is drawn.
   */
  override fun drawPolyline(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = draw(Path2D.Double().apply {
    for (i in 0 until nPoints) {
      if (i == 0) moveTo(xPoints[i].toDouble(), yPoints[i].toDouble()) else lineTo(xPoints[i].toDouble(), yPoints[i].toDouble())
    }
  })

  override fun drawPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = draw(Polygon(xPoints, yPoints, nPoints))

  override fun fillPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = fill(Polygon(xPoints, yPoints, nPoints))

  override fun drawString(str: String, x: Int, y: Int) = drawString(str, x.toFloat(), y.toFloat())

  /**
   * The command holds only text and origin; the font goes with the state.
   */
  override fun drawString(str: String, x: Float, y: Float) = queue(LxStringCommand(str, x, y))

  override fun drawString(iterator: AttributedCharacterIterator, x: Int, y: Int) = drawString(iterator, x.toFloat(), y.toFloat())

  /**
   * Keeps the characters and drops every attribute, so runs of other fonts or colours draw in the
   * current ones.
   */
  override fun drawString(iterator: AttributedCharacterIterator, x: Float, y: Float) = drawString(buildString {
    var c = iterator.first()
    while (c != CharacterIterator.DONE) {
      append(c)
      c = iterator.next()
    }
  }, x, y)

  /**
   * Drawn as the filled outline of the glyphs placed at x, y.
   */
  override fun drawGlyphVector(g: GlyphVector, x: Float, y: Float) = fill(g.getOutline(x, y))

  override fun copyArea(x: Int, y: Int, width: Int, height: Int, dx: Int, dy: Int) =
    queue(LxCopyAreaCommand(x, y, width, height, dx, dy))

  override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int,
                         bgcolor: Color?, observer: ImageObserver?): Boolean {
    // A null image counts as drawn and queues nothing.
    if (img == null) return true
    // The cached region is the source rectangle, composited over bgcolor. A destination of another
    // size scales it: source (0, 0)-(20, 10) into (5, 5)-(45, 25) draws it twice as large.
    val image = adapter.cache(img, bgcolor, sx1, sy1, sx2 - sx1, sy2 - sy1, false)
    queue(LxImageCommand(image, dx1, dy1, dx2 - dx1, dy2 - dy1))
    return true
  }

  override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int,
                         observer: ImageObserver?): Boolean = drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer)

  override fun drawImage(img: Image?, x: Int, y: Int, width: Int, height: Int, bgcolor: Color?, observer: ImageObserver?): Boolean {
    if (img == null) return true
    val imageWidth = img.getWidth(observer)
    val imageHeight = img.getHeight(observer)
    // A size of -1 means the image is not loaded yet; false is returned and nothing is queued.
    if (imageWidth < 0 || imageHeight < 0) return false
    // Example: a 20×10 image drawn at (5, 5) with size 40×20 maps source (0, 0)-(20, 10) onto
    // destination (5, 5)-(45, 25).
    return drawImage(img, x, y, x + width, y + height, 0, 0, imageWidth, imageHeight, bgcolor, observer)
  }

  override fun drawImage(img: Image?, x: Int, y: Int, width: Int, height: Int, observer: ImageObserver?): Boolean =
    drawImage(img, x, y, width, height, null, observer)

  /**
   * Uses the image's own size. An unknown size of -1 reaches the check above and returns false.
   */
  override fun drawImage(img: Image?, x: Int, y: Int, bgcolor: Color?, observer: ImageObserver?): Boolean =
    img == null || drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgcolor, observer)

  override fun drawImage(img: Image?, x: Int, y: Int, observer: ImageObserver?): Boolean = drawImage(img, x, y, null, observer)

  override fun drawImage(img: Image?, xform: AffineTransform, obs: ImageObserver?): Boolean {
    // xform is applied only for this one image. The finally block restores the transform even if
    // drawing throws.
    val saved = AffineTransform(state.transform)
    state.transform.concatenate(xform)
    try {
      return drawImage(img, 0, 0, obs)
    } finally {
      state.transform.setTransform(saved)
    }
  }

  override fun drawImage(img: BufferedImage, op: BufferedImageOp?, x: Int, y: Int) {
    // With an op, its filtered copy is drawn instead of img.
    drawImage(op?.filter(img, null) ?: img, x, y, null)
  }

  override fun drawRenderedImage(img: RenderedImage, xform: AffineTransform) {
    // An image that isn't a BufferedImage is copied into one through its raster and colour model.
    val image = img as? BufferedImage ?: BufferedImage(img.colorModel, img.copyData(null), img.colorModel.isAlphaPremultiplied, null)
    drawImage(image, xform, null)
  }

  override fun drawRenderableImage(img: RenderableImage, xform: AffineTransform) = drawRenderedImage(img.createDefaultRendering(), xform)
}
