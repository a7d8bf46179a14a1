package com.jetbrains.rdserver.ui.converters

/** How a component is converted: [parentHierarchyId] is the hierarchy its model belongs to. */
class ConversionSettings(val parentHierarchyId: String? = null)
