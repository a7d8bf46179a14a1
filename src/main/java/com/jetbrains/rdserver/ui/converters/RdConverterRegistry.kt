package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

/** Turns components into the models a guest draws, through the converters plugin.xml registers. */
object RdConverterRegistry {
  fun interface Converter {
    /** The component's model, or null when this converter does not handle it. */
    fun convert(component: Component, options: TrackOptions, lifetime: Lifetime): BeControl?
  }

  val EP_NAME = ExtensionPointName<Converter>("com.jetbrains.rdserver.componentConverter")

  /** A component no converter handles takes its place as an empty space. */
  fun convert(component: Component, options: TrackOptions, lifetime: Lifetime): BeControl =
    EP_NAME.extensionList.firstNotNullOfOrNull { it.convert(component, options, lifetime) } ?: BeSpacer()
}
