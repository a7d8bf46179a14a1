/*
 * Draws the requested region of an image into a fresh ARGB buffer. Its size, hidpi flag and pixel
 * values then form the key, so equal pixels share one LxImage id.
 */
package com.jetbrains.rdserver.lux.services

import com.jetbrains.rd.ide.model.LxImage
import java.awt.Color
import java.awt.Image
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The images sent to a guest: the same pixels get the same image. */
class LuxImageCache {
  private val lastId = AtomicInteger()
  private val images = ConcurrentHashMap<List<Any>, LxImage>()

  fun cache(img: Image, bgColor: Color?, sx: Int, sy: Int, width: Int, height: Int, forceHidpi: Boolean): LxImage {
    // Sizes below one become one for the buffer, but the key and the LxImage keep the given
    // values.
    val copy = BufferedImage(width.coerceAtLeast(1), height.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    val graphics = copy.createGraphics()
    try {
      graphics.drawImage(img, 0, 0, width, height, sx, sy, sx + width, sy + height, bgColor, null)
    } finally {
      graphics.dispose()
    }
    val pixels = (copy.raster.dataBuffer as DataBufferInt).data
    // On a miss, the LxImage gets the same pixel array that the key's list views.
    return images.computeIfAbsent(listOf(width, height, forceHidpi, pixels.asList())) {
      LxImage(lastId.incrementAndGet(), width, height, pixels, forceHidpi)
    }
  }
}
