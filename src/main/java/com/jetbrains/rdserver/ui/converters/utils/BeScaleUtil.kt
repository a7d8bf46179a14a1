package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.ui.scale.JBUIScale
import kotlin.math.roundToInt

/** Turns the host's scaled sizes into unscaled ones, which the guest scales for its own screen. */
object BeScaleUtil {
  fun descale(value: Int): Int = (value / JBUIScale.scale(1f)).roundToInt()
}
