// Stand-in for the host IDE's message bus (com.intellij.util.messages): delivers to subscribers.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

    companion object {
        @JvmStatic
        fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
    }
}

class MessageBus {
    private val subscribers = HashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

    fun connect(): MessageBusConnection = MessageBusConnection(this)

    fun connect(lifetime: com.jetbrains.rd.util.lifetime.Lifetime): MessageBusConnection =
        MessageBusConnection(this).also { connection -> lifetime.onTermination { connection.disconnect() } }

    fun connect(parentDisposable: com.intellij.openapi.util.Disposable): MessageBusConnection =
        MessageBusConnection(this).also { connection ->
            com.intellij.openapi.util.Disposer.register(parentDisposable, object : com.intellij.openapi.util.Disposable {
                override fun dispose() = connection.disconnect()
            })
        }

    internal fun subscribe(topic: Topic<*>, handler: Any) = synchronized(subscribers) {
        subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.add(handler)
    }

    /**
     * Takes the handler off every topic, whichever connection added it; a platform connection
     * drops only its own subscriptions, so here a handler shared by two connections loses both.
     */
    internal fun unsubscribe(handler: Any) = synchronized(subscribers) {
        subscribers.values.forEach { it.remove(handler) }
    }

    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance null
            val handlers = synchronized(subscribers) { subscribers[topic]?.toList().orEmpty() }
            handlers.forEach { method.invoke(it, *(args ?: emptyArray())) }
            null
        }
        return topic.listenerClass.cast(proxy)
    }
}

class MessageBusConnection(private val bus: MessageBus) {
    private val handlers = CopyOnWriteArrayList<Any>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        handlers.add(handler)
        bus.subscribe(topic, handler)
    }

    fun disconnect() {
        handlers.forEach { bus.unsubscribe(it) }
        handlers.clear()
    }
}
