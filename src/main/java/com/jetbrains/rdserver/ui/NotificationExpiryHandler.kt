package com.jetbrains.rdserver.ui

import com.intellij.notification.Notification
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.invoke.MethodHandles

/** Handles notification expiry by delegating to [Notification.expire] and terminating the [lifetime]. */
private class NotificationExpiryHandler(private val notification: Notification, private val lifetime: LifetimeDefinition) {

    /** Expires the notification and terminates its lifetime if [isExpired] is true. */
    operator fun invoke(isExpired: Boolean) {
        val guard = linker.guard(5919170535516293444L, 53046851229339L)
        if (guard == null || !isExpired) return
        try {
            notification.expire()
            lifetime.terminate()
        } catch (e: RuntimeException) {
            throw linker.exception(3, RuntimeException::class.java, e, 6044870230382436316L, 53046851229339L)
        }
    }

    companion object {
        private val linker = CallSiteLinker(MethodHandles.lookup(), 4)
    }
}
