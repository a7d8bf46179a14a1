// Stand-in for the protocol framework's lifetimes (com.jetbrains.rd.util.lifetime): a small working replacement.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime internal constructor(private val parent: Lifetime?) {
    private val actions = CopyOnWriteArrayList<() -> Unit>()
    private val children = CopyOnWriteArrayList<LifetimeDefinition>()

    @Volatile
    var isAlive: Boolean = true
        protected set

    init {
        parent?.let { if (it.isAlive) it.children.add(this as LifetimeDefinition) else isAlive = false }
    }

    fun onTermination(action: () -> Unit) {
        if (isAlive) actions.add(action) else action()
    }

    fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

    fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

    protected fun terminateSelf() {
        if (!isAlive) return
        isAlive = false
        children.reversed().forEach { it.terminate() }
        actions.reversed().forEach { it() }
        actions.clear()
        parent?.children?.remove(this)
    }

    companion object {
        val Eternal: Lifetime = Lifetime(null)
    }
}

class LifetimeDefinition(parent: Lifetime? = Lifetime.Eternal) : Lifetime(parent) {
    /**
     * Returns nothing here; the framework's terminate returns a Boolean telling whether this call
     * did the termination.
     */
    fun terminate() = terminateSelf()

    val lifetime: Lifetime get() = this
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

class SequentialLifetimes(private val parent: Lifetime) {
    private var current: LifetimeDefinition? = null

    fun next(): LifetimeDefinition {
        terminateCurrent()
        return parent.createNested().also { current = it }
    }

    fun terminateCurrent() {
        current?.terminate()
        current = null
    }
}
