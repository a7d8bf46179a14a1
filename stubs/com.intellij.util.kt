// Stand-in for the host IDE's utilities (com.intellij.util): the application, small lists, exception text.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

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
