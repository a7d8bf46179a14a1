/*
 * Describes the virtual surface that remotely drawn graphics target. The scale given at
 * construction is the default transform each root LuxGraphics2D starts from. The device and bounds
 * are those of the local default screen.
 */
package com.jetbrains.rdserver.lux.awt.graphics

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel

/** The configuration of a remotely drawn window: ARGB pixels at the guest's scale, on the host's screen. */
class LuxGraphicsConfiguration(private val scale: Double = 1.0) : GraphicsConfiguration() {
  override fun getDevice(): GraphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice

  override fun getColorModel(): ColorModel = ColorModel.getRGBdefault()

  /**
   * Ignores the transparency argument: every request gets the default ARGB model.
   */
  override fun getColorModel(transparency: Int): ColorModel = colorModel

  override fun getDefaultTransform(): AffineTransform = AffineTransform.getScaleInstance(scale, scale)

  override fun getNormalizingTransform(): AffineTransform = AffineTransform()

  override fun getBounds(): Rectangle = device.defaultConfiguration.bounds
}
