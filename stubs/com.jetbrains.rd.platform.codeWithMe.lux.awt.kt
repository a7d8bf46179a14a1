// Stand-in for the host's remote drawing graphics state (com.jetbrains.rd.platform.codeWithMe.lux.awt).
package com.jetbrains.rd.platform.codeWithMe.lux.awt

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.Paint
import java.awt.Shape
import java.awt.Stroke
import java.awt.geom.AffineTransform

/** The state a lux graphics draws with; the clip is in device space, null when unclipped. */
class LuxGraphicsState {
    val transform = AffineTransform()
    var paint: Paint = Color.BLACK
    var background: Color = Color.BLACK
    var font: Font = Font(Font.DIALOG, Font.PLAIN, 12)
    var stroke: Stroke = BasicStroke()
    var composite: Composite = AlphaComposite.SrcOver
    var xorColor: Color? = null
    var clip: Shape? = null

    private fun values(): List<Pair<String, Any?>> = listOf(
        "transform" to AffineTransform(transform), "paint" to paint, "background" to background, "font" to font,
        "stroke" to stroke, "composite" to composite, "xorColor" to xorColor, "clip" to clip,
    )

    /** The values that differ from [previous], by name. */
    fun produceDiffFrom(previous: LuxGraphicsState): List<Pair<String, Any?>> =
        values().zip(previous.values()).filter { (now, before) -> now != before }.map { it.first }

    fun copyInto(target: LuxGraphicsState) {
        target.transform.setTransform(transform)
        target.paint = paint
        target.background = background
        target.font = font
        target.stroke = stroke
        target.composite = composite
        target.xorColor = xorColor
        target.clip = clip
    }
}
