// Stand-in for the host IDE's registry (com.intellij.openapi.util.registry): every key answers the default it is given.
package com.intellij.openapi.util.registry

object Registry {
    @JvmStatic
    fun `is`(key: String, defaultValue: Boolean = false): Boolean = defaultValue

    @JvmStatic
    fun intValue(key: String, defaultValue: Int = 0): Int = defaultValue

    @JvmStatic
    fun stringValue(key: String, defaultValue: String = ""): String = defaultValue
}
