package com.jetbrains.rdserver.ui

import com.jetbrains.codeWithMe.model.NewNotificationModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.AddRemove
import java.lang.invoke.MethodHandles

/**
 * Attaches to notification remove events and terminates the lifetime when the matching notification is removed.
 */
private class NotificationRemovalHandler(private val id: Int, private val lifetime: LifetimeDefinition) {

    /**
     * Observes [operation] and cancels [lifetime] for the notification with [notificationId] equal to [id].
     */
    operator fun invoke(operation: AddRemove, notificationId: Int, model: NewNotificationModel) {
        val guard = linker.guard(664655259648725592L, 134607121157511L)
        if (operation != AddRemove.Remove || guard == null) return
        if (notificationId != id) return
        try {
            lifetime.terminate()
        } catch (e: RuntimeException) {
            throw linker.exception(4, RuntimeException::class.java, e, 648310210413650523L, 134607121157511L)
        }
    }

    companion object {
        private val linker = CallSiteLinker(MethodHandles.lookup(), 5)
    }
}
