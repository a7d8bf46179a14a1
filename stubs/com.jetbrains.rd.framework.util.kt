// Stand-in for the protocol framework's coroutine helpers (com.jetbrains.rd.framework.util): a small working replacement.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.startCoroutine

/** Starts [handler] in [context] for each value while the lifetime lives; a failure is printed. */
fun <T> ISource<T>.adviseSuspend(lifetime: Lifetime, context: CoroutineContext, handler: suspend (T) -> Unit) = advise(lifetime) { value ->
    handler.startCoroutine(value, Continuation(context) { result -> result.exceptionOrNull()?.printStackTrace() })
}

/** Resumes coroutines through the scheduler's queue. */
fun IScheduler.asCoroutineDispatcher(allowInlining: Boolean): CoroutineContext =
    object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        override fun <R> interceptContinuation(continuation: Continuation<R>): Continuation<R> = object : Continuation<R> {
            override val context = continuation.context
            override fun resumeWith(result: Result<R>) = queue { continuation.resumeWith(result) }
        }
    }
