package com.jetbrains.rdserver.ui

import java.lang.invoke.MethodHandles

internal class BindWithModelAction(private val host: BackendNotificationsHost) {

    suspend operator fun invoke() {
        // The guard is called first, but its result does not change what happens next.
        linker.guard(2039589806221297455L, 63892462311664L)
        host.bindWithModel()
    }

    companion object {
        private val linker = CallSiteLinker(MethodHandles.lookup(), 4)
    }
}
