// Stand-in for the host IDE's component model (com.intellij.openapi.components): services made on first use and kept.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginRegistry
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

/** A container of services: the application, a project or a client session. */
open class ComponentManager(val level: String) : UserDataHolderBase() {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    open fun <T : Any> getService(serviceClass: Class<T>): T? {
        getServiceIfCreated(serviceClass)?.let { return it }
        val implementation = PluginRegistry.serviceImplementation(level, serviceClass) ?: return null
        return hostService(serviceClass) { serviceClass.cast(PluginRegistry.instantiate(implementation, this)) }
    }

    fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass]?.let { serviceClass.cast(it) }

    /** A service made by [create] on its first use and kept; the host's own services, which plugin.xml doesn't register, come this way too. */
    fun <T : Any> hostService(serviceClass: Class<T>, create: () -> T): T = synchronized(services) {
        serviceClass.cast(services[serviceClass] ?: create().also { services[serviceClass] = it })
    }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
    ?: error("Service ${T::class.java.name} is not registered")

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
    ?: error("Service ${T::class.java.name} is not registered")

inline fun <reified T : Any> com.intellij.openapi.client.ClientSession.service(): T = getService(T::class.java)
    ?: error("Service ${T::class.java.name} is not registered")

inline fun <reified T : Any> com.intellij.openapi.client.ClientSessionBase.service(): T = getService(T::class.java)
    ?: error("Service ${T::class.java.name} is not registered")
