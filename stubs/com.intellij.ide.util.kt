// Stand-in for the host IDE's stored properties (com.intellij.ide.util): values kept per application or project.
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
    /**
     * Values live only in memory here, while the host's component saves them with the application
     * or project state.
     */
    private val values = ConcurrentHashMap<String, String>()

    fun getBoolean(name: String, defaultValue: Boolean): Boolean = values[name]?.toBoolean() ?: defaultValue

    fun getValue(name: String): String? = values[name]

    fun setValue(name: String, value: String) {
        values[name] = value
    }

    /** A value equal to the default is removed. */
    fun setValue(name: String, value: Boolean, defaultValue: Boolean) {
        if (value == defaultValue) values.remove(name) else values[name] = value.toString()
    }

    companion object {
        @JvmStatic
        fun getInstance(): PropertiesComponent = of(ApplicationManager.getApplication())

        @JvmStatic
        fun getInstance(project: Project): PropertiesComponent = of(project)

        private fun of(owner: ComponentManager) = owner.hostService(PropertiesComponent::class.java) { PropertiesComponent() }
    }
}
