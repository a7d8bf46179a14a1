// Stand-in for the host IDE's extension points (com.intellij.openapi.extensions): the extensions plugin.xml registers.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginRegistry

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = PluginRegistry.extensions(name) as List<T>

    /** The extensions of a project-area point, made for [areaInstance]. */
    @Suppress("UNCHECKED_CAST")
    fun getExtensions(areaInstance: Any): List<T> = PluginRegistry.extensions(name, areaInstance) as List<T>

    fun forEachExtensionSafe(action: (T) -> Unit) = extensionList.forEach {
        try {
            action(it)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    val extensions: List<T> get() = extensionList

    /** The first extension the predicate accepts; an extension whose check fails is skipped. */
    fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull {
        try {
            predicate(it)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    companion object {
        @JvmStatic
        fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
    }
}

interface PluginDescriptor
