// Stand-in for the protocol framework's reactive types (com.jetbrains.rd.util.reactive): a small working replacement.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
    fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
    fun fire(value: T)
}

class Signal<T> : ISignal<T> {
    private val handlers = CopyOnWriteArrayList<Pair<Lifetime, (T) -> Unit>>()

    override fun fire(value: T) = handlers.forEach { (lifetime, handler) -> if (lifetime.isAlive) handler(value) }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        val entry = lifetime to handler
        handlers.add(entry)
        lifetime.onTermination { handlers.remove(entry) }
    }
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
    val value: T
    val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
    override var value: T
    fun set(value: T) {
        this.value = value
    }
}

/** Keeps a value and tells its advisers of each change, the current value first. */
open class Property<T>(initial: T) : IProperty<T> {
    override val change = Signal<T>()

    override var value: T = initial
        set(newValue) {
            if (field == newValue) return
            field = newValue
            change.fire(newValue)
        }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        change.advise(lifetime, handler)
        handler(value)
    }
}

/** A property that has no value until the first set; advisers hear of values only. */
class OptProperty<T : Any>() : IProperty<T> {
    constructor(initial: T) : this() {
        valueOrNull = initial
    }

    override val change = Signal<T>()

    var valueOrNull: T? = null
        private set

    val hasValue: Boolean get() = valueOrNull != null

    override var value: T
        get() = valueOrNull ?: throw IllegalStateException("The property has no value")
        set(newValue) {
            if (valueOrNull == newValue) return
            valueOrNull = newValue
            change.fire(newValue)
        }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        change.advise(lifetime, handler)
        valueOrNull?.let(handler)
    }
}

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) = whenValue(lifetime, true, action)
fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, action: (Lifetime) -> Unit) = whenValue(lifetime, false, action)

private fun IPropertyView<Boolean>.whenValue(lifetime: Lifetime, expected: Boolean, action: (Lifetime) -> Unit) {
    var nested: com.jetbrains.rd.util.lifetime.LifetimeDefinition? = null
    advise(lifetime) { current ->
        nested?.terminate()
        nested = null
        if (current == expected) action(lifetime.createNested().also { nested = it })
    }
}

enum class AddRemove { Add, Remove }

/** A list that reports each add and remove. */
class ViewableList<T : Any> : AbstractMutableList<T>() {
    private val items = ArrayList<T>()
    val changes = Signal<Pair<AddRemove, T>>()

    override val size: Int get() = items.size
    override fun get(index: Int): T = items[index]

    override fun add(index: Int, element: T) {
        items.add(index, element)
        changes.fire(AddRemove.Add to element)
    }

    override fun removeAt(index: Int): T = items.removeAt(index).also { changes.fire(AddRemove.Remove to it) }

    /**
     * Replacing an element reports a Remove then an Add; the framework's ViewableList reports a
     * single Update event carrying the old and new values.
     */
    override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }
}

interface IMutableViewableMap<K : Any, V : Any> : MutableMap<K, V> {
    sealed class Event<K, V>(val key: K) {
        class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
        class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
        class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)
    }

    val change: ISource<Event<K, V>>

    fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit)
}

/** A map that reports adds, updates and removes; advisers hear of the present entries first. */
class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : IMutableViewableMap<K, V>, MutableMap<K, V> by map {
    override val change = Signal<IMutableViewableMap.Event<K, V>>()

    override fun put(key: K, value: V): V? {
        val old = map.put(key, value)
        when {
            old == null -> change.fire(IMutableViewableMap.Event.Add(key, value))
            old != value -> change.fire(IMutableViewableMap.Event.Update(key, old, value))
        }
        return old
    }

    override fun remove(key: K): V? = map.remove(key)?.also { change.fire(IMutableViewableMap.Event.Remove(key, it)) }

    override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }

    override fun clear() = map.keys.toList().forEach { remove(it) }

    override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
        map.entries.toList().forEach { (k, v) -> handler(AddRemove.Add, k, v) }
        change.advise(lifetime) { event ->
            when (event) {
                is IMutableViewableMap.Event.Add -> handler(AddRemove.Add, event.key, event.newValue)
                is IMutableViewableMap.Event.Update -> {
                    handler(AddRemove.Remove, event.key, event.oldValue)
                    handler(AddRemove.Add, event.key, event.newValue)
                }
                is IMutableViewableMap.Event.Remove -> handler(AddRemove.Remove, event.key, event.oldValue)
            }
        }
    }
}

/**
 * Declares only queue; the framework's IScheduler also has isActive and flush.
 */
interface IScheduler {
    fun queue(action: () -> Unit)
}

/** A set that reports each add and remove; advisers hear of the present elements first. */
class ViewableSet<T : Any> : AbstractMutableSet<T>() {
    private val items = LinkedHashSet<T>()
    val change = Signal<Pair<AddRemove, T>>()

    override val size: Int get() = items.size

    override fun add(element: T): Boolean = items.add(element).also { if (it) change.fire(AddRemove.Add to element) }

    override fun remove(element: T): Boolean = items.remove(element).also { if (it) change.fire(AddRemove.Remove to element) }

    override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
        private val inner = items.toList().iterator()
        private var last: T? = null
        override fun hasNext() = inner.hasNext()
        override fun next() = inner.next().also { last = it }
        override fun remove() {
            remove(last ?: throw IllegalStateException())
        }
    }

    fun advise(lifetime: Lifetime, handler: (Pair<AddRemove, T>) -> Unit) {
        if (!lifetime.isAlive) return
        items.toList().forEach { handler(AddRemove.Add to it) }
        change.advise(lifetime, handler)
    }
}
