// Stand-in for the host IDE's logging (com.intellij.openapi.diagnostic): loggers write to stderr.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
    /**
     * Always false, so debug and trace output is always dropped; the platform's loggers turn these
     * levels on by configuration.
     */
    open val isDebugEnabled: Boolean get() = false
    open val isTraceEnabled: Boolean get() = false

    fun debug(message: String) { if (isDebugEnabled) write("DEBUG", message, null) }
    fun debug(message: String, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
    fun trace(message: String) { if (isTraceEnabled) write("TRACE", message, null) }
    fun info(message: String) = write("INFO", message, null)
    fun info(message: String, t: Throwable?) = write("INFO", message, t)
    fun warn(message: String) = write("WARN", message, null)
    fun warn(message: String, t: Throwable?) = write("WARN", message, t)
    fun warn(t: Throwable) = write("WARN", t.message, t)
    fun error(message: String) = write("ERROR", message, null)
    fun error(message: String, t: Throwable?) = write("ERROR", message, t)
    fun error(t: Throwable) = write("ERROR", t.message, t)

    private fun write(level: String, message: String?, t: Throwable?) {
        System.err.println("$level - $category - $message")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic
        fun getInstance(category: String): Logger = Logger(category)

        @JvmStatic
        fun getInstance(cl: Class<*>): Logger = Logger("#" + cl.name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun logger(category: String): Logger = Logger.getInstance(category)

inline fun Logger.debug(message: () -> String) {
    if (isDebugEnabled) debug(message())
}

inline fun Logger.trace(message: () -> String) {
    if (isTraceEnabled) trace(message())
}

inline fun <T> Logger.runAndLogException(block: () -> T): T? = try {
    block()
} catch (e: Throwable) {
    error(e)
    null
}

/** An exception that steers control flow and is never logged. */
interface ControlFlowException
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
