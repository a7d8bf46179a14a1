package com.jetbrains.rdserver.lux

/** The names of the bound properties a component fires when its sizes change. */
object ComponentProperties {
    const val minimumSize = "minimumSize"
    const val maximumSize = "maximumSize"
    const val preferredSize = "preferredSize"
}
