// Stand-in for kotlinx.coroutines (runBlocking): a small working replacement on kotlin.coroutines.
package kotlinx.coroutines

import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Runs the block on this thread: its resumptions are queued here until it completes. */
fun <T> runBlocking(context: CoroutineContext = EmptyCoroutineContext, block: suspend () -> T): T {
    val queue = LinkedBlockingQueue<Runnable>()
    val interceptor = object : ContinuationInterceptor {
        override val key = ContinuationInterceptor
        override fun <R> interceptContinuation(continuation: Continuation<R>): Continuation<R> = object : Continuation<R> {
            override val context = continuation.context
            override fun resumeWith(result: Result<R>) {
                queue.put(Runnable { continuation.resumeWith(result) })
            }
        }
    }
    var outcome: Result<T>? = null
    block.startCoroutine(object : Continuation<T> {
        // Any dispatcher passed in is overridden here, unlike the library's runBlocking, which
        // runs on it; the block also gets no CoroutineScope.
        override val context = context + interceptor
        override fun resumeWith(result: Result<T>) {
            outcome = result
            queue.put(Runnable {})
        }
    })
    while (outcome == null) queue.take().run()
    return outcome!!.getOrThrow()
}
