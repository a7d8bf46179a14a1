// Stand-in for the host IDE's promises (org.jetbrains.concurrency).
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

interface Promise<T>

open class AsyncPromise<T> : Promise<T> {
    internal val future = CompletableFuture<T>()

    fun setResult(result: T) {
        future.complete(result)
    }

    fun setError(error: Throwable) {
        future.completeExceptionally(error)
    }
}

fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().also { it.setResult(result) }

/**
 * Only AsyncPromise works here; the host's await takes any Promise.
 */
suspend fun <T> Promise<T>.await(): T = (this as AsyncPromise<T>).future.await()
