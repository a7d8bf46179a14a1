// Stand-in for the host IDE's utilities (com.intellij.util): callbacks and Swing helpers.
package com.intellij.util

import javax.swing.event.HyperlinkEvent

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
