/*
 * Marks a notification model as expired and terminates its lifetime, but only when the linker's
 * guard returns a non-null value. An IllegalStateException from either step is passed through
 * exception site 3, and the exception that site returns is thrown instead.
 */
package com.jetbrains.rdserver.ui

import com.jetbrains.codeWithMe.model.NewNotificationModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.invoke.MethodHandles

internal class ExpireNotificationAction(
    private val model: NewNotificationModel,
    private val lifetime: LifetimeDefinition
) {
    suspend operator fun invoke() {
        if (linker.guard(-2264163941082399755L, 66962874557482L) == null) return
        try {
            model.isExpired.set(true)
            lifetime.terminate()
        } catch (e: IllegalStateException) {
            throw linker.exception(3, IllegalStateException::class.java, e, -2210606138628546823L, 66962874557482L)
        }
    }

    companion object {
        private val linker = CallSiteLinker(MethodHandles.lookup(), 4)
    }
}
