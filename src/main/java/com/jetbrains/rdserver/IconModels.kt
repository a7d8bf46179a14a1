/*
 * Renders a Swing icon to an ARGB image and encodes it as PNG bytes for the protocol's icon model.
 */
package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.IconModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import javax.swing.Icon

/** The icon painted at its own size and sent as a PNG image. */
fun Icon.toProtocolModel(): IconModel {
    // BufferedImage rejects sizes below 1, so an empty icon still gets a 1 by 1 image.
    val width = iconWidth.coerceAtLeast(1)
    val height = iconHeight.coerceAtLeast(1)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    try {
        paintIcon(null, graphics, 0, 0)
    } finally {
        graphics.dispose()
    }
    val bytes = ByteArrayOutputStream()
    ImageIO.write(image, "png", bytes)
    return IconModel(width, height, bytes.toByteArray())
}
