// Stand-in for the host IDE's protocol coroutine host (com.intellij.openapi.rd.util).
package com.intellij.openapi.rd.util

import com.jetbrains.rd.framework.EdtScheduler
import com.jetbrains.rd.framework.util.asCoroutineDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.coroutines.Continuation
import kotlin.coroutines.startCoroutine

object RdCoroutineHost {
    @JvmStatic
    fun initAsync() {}
}

/** Starts [action] on the event dispatch thread if the lifetime lives; a failure is printed. */
fun Lifetime.launchOnUi(action: suspend () -> Unit) {
    val context = EdtScheduler.asCoroutineDispatcher(false)
    EdtScheduler.queue {
        if (isAlive) action.startCoroutine(Continuation(context) { result -> result.exceptionOrNull()?.printStackTrace() })
    }
}
