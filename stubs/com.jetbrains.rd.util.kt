// Stand-in for the protocol framework's utilities (com.jetbrains.rd.util): a small working replacement.
package com.jetbrains.rd.util

enum class LogLevel { Trace, Debug, Info, Warn, Error, Fatal }

interface Logger {
    fun log(level: LogLevel, message: Any?, throwable: Throwable?)
    fun isEnabled(level: LogLevel): Boolean
}

interface ILoggerFactory {
    fun getLogger(category: String): Logger
}

class StderrLogger(private val category: String) : Logger {
    override fun log(level: LogLevel, message: Any?, throwable: Throwable?) {
        if (!isEnabled(level)) return
        System.err.println("[$level] $category: $message")
        throwable?.printStackTrace()
    }

    override fun isEnabled(level: LogLevel) = level >= LogLevel.Info
}

object Statics {
    var loggerFactory: ILoggerFactory = object : ILoggerFactory {
        override fun getLogger(category: String): Logger = StderrLogger(category)
    }

    fun <T : Any> of(type: kotlin.reflect.KClass<T>) = StaticsOf(type)
}

fun getLogger(category: String): Logger = Statics.loggerFactory.getLogger(category)
inline fun <reified T> getLogger(): Logger = getLogger(T::class.java.name)

inline fun Logger.trace(message: () -> Any?) {
    if (isEnabled(LogLevel.Trace)) log(LogLevel.Trace, message(), null)
}
inline fun Logger.debug(message: () -> Any?) {
    if (isEnabled(LogLevel.Debug)) log(LogLevel.Debug, message(), null)
}
fun Logger.info(message: Any?) = log(LogLevel.Info, message, null)
fun Logger.warn(message: Any?, throwable: Throwable? = null) = log(LogLevel.Warn, message, throwable)
fun Logger.error(message: Any?, throwable: Throwable? = null) = log(LogLevel.Error, message, throwable)
fun Logger.error(throwable: Throwable) = log(LogLevel.Error, throwable.message, throwable)

/** The statics of one type: the last pushed value is the one in force. */
class StaticsOf<T : Any>(private val type: kotlin.reflect.KClass<T>) {
    fun push(value: T) {
        if (value is ILoggerFactory) Statics.loggerFactory = value
    }
}

/** Puts a key that must not be there yet; it is removed when the lifetime ends. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: com.jetbrains.rd.util.lifetime.Lifetime, key: K, value: V) {
    synchronized(this) { require(!containsKey(key)) { "Key $key is already in the map" }; put(key, value) }
    lifetime.onTermination { synchronized(this) { remove(key) } }
}

class Boxed<T>(var value: T) {
    /** Runs [block] with the box holding true (a re-entrance guard), then puts the old value back. */
    @Suppress("UNCHECKED_CAST")
    fun withValue(block: () -> Unit) {
        val old = value
        value = true as T
        try {
            block()
        } finally {
            value = old
        }
    }
}
