// Stand-in for the protocol's request tracing (com.jetbrains.rd.tracing).
package com.jetbrains.rd.tracing

/** The time a request group was sent, and how long it has been handled since it arrived. */
class RequestTelemetryData(val timestamp: Long) {
    private val arrived = System.nanoTime()

    fun deltaAdjustedTime(): Long = timestamp + (System.nanoTime() - arrived) / 1_000_000
}
