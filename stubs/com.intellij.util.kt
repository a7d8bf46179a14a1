// Stand-in for the host IDE's utilities (com.intellij.util): the application, small lists, exception text.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import javax.swing.event.HyperlinkEvent

val application: Application
    @JvmName("application") get() = ApplicationManager.getApplication()

fun getApplication(): Application = ApplicationManager.getApplication()

class SmartList<E>() : ArrayList<E>(1) {
    constructor(element: E) : this() {
        add(element)
    }
}

object ExceptionUtil {
    @JvmStatic
    fun getThrowableText(throwable: Throwable): String = throwable.stackTraceToString()
}

fun interface Consumer<T> {
    fun consume(t: T)
}

/** A Java function whose argument may be null. */
fun interface Function<Param, Result> {
    fun `fun`(param: Param?): Result
}

fun interface Processor<T> {
    fun process(t: T): Boolean
}

fun interface BooleanFunction<T> {
    fun `fun`(t: T): Boolean
}

object IJSwingUtilities {
    @JvmStatic
    fun createHyperlinkEvent(href: String?, source: Any): HyperlinkEvent =
        HyperlinkEvent(source, HyperlinkEvent.EventType.ACTIVATED, null, href)
}
