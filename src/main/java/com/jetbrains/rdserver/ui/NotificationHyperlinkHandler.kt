/*
 * Sends a hyperlink click on href to the notification's listener. It does nothing when the guard
 * returns null or the notification has no listener. Runtime failures go through the linker's
 * exception sites before they are thrown.
 */
package com.jetbrains.rdserver.ui

import com.intellij.notification.Notification
import com.intellij.util.IJSwingUtilities
import java.lang.invoke.MethodHandles

/**
 * Handles hyperlink updates for a notification by delegating to its [NotificationListener].
 */
private class NotificationHyperlinkHandler(private val notification: Notification) {

    /**
     * Invokes the notification listener with a hyperlink event created from the provided [href].
     */
    operator fun invoke(href: String?) {
        if (linker.guard(-4781359633055832380L, 31595264325915L) == null) return
        val listener = try {
            notification.listener
        } catch (e: RuntimeException) {
            // If reading the listener fails, the exception first goes through site 2. The
            // exception that site returns is caught and then passed through site 3.
            val rethrown = try {
                throw linker.exception(2, RuntimeException::class.java, e, -4869290169158366134L, 31595264325915L)
            } catch (passed: RuntimeException) {
                passed
            }
            throw linker.exception(3, RuntimeException::class.java, rethrown, -4869290169158366134L, 31595264325915L)
        } ?: return
        try {
            listener.hyperlinkUpdate(
                notification,
                IJSwingUtilities.createHyperlinkEvent(href, notification)
            )
        } catch (e: RuntimeException) {
            // Failures inside the listener itself go only through site 3.
            throw linker.exception(3, RuntimeException::class.java, e, -4869290169158366134L, 31595264325915L)
        }
    }

    companion object {
        private val linker = CallSiteLinker(MethodHandles.lookup(), 4)
    }
}
