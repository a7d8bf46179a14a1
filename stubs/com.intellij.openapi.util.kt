// Stand-in for the host IDE's utilities (com.intellij.openapi.util): keys and user data.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) {
    override fun toString() = name

    fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)
    fun set(holder: UserDataHolder?, value: T?) = holder?.putUserData(this, value)

    companion object {
        @JvmStatic
        fun <T> create(name: String) = Key<T>(name)
    }
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
    private val data = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) data.remove(key) else data[key] = value
    }
}

interface Disposable {
    fun dispose()
}

object SystemInfo {
    @JvmField
    val isLinux: Boolean = System.getProperty("os.name").startsWith("Linux")
}

/** Disposes children before their parent. */
object Disposer {
    private val children = java.util.WeakHashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) = synchronized(children) { children.getOrPut(parent) { ArrayList() }.add(child) }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        // Only this object's own list of children is dropped; unlike the platform Disposer, it is
        // not taken out of its parent's list, so disposing the parent later calls its dispose
        // again.
        val nested = synchronized(children) { children.remove(disposable) }
        nested?.asReversed()?.forEach { dispose(it) }
        disposable.dispose()
    }
}

fun interface Computable<T> {
    fun compute(): T
}

fun interface Condition<T> {
    fun value(t: T): Boolean
}

class Pair<A, B>(@JvmField val first: A, @JvmField val second: B)
