// Stand-in for kotlinx.coroutines.future (await): a small working replacement on kotlin.coroutines.
package kotlinx.coroutines.future

import java.util.concurrent.CompletionException
import java.util.concurrent.CompletionStage
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Cannot be cancelled, unlike the library's cancellable await.
 */
suspend fun <T> CompletionStage<T>.await(): T = suspendCoroutine { continuation ->
    whenComplete { value, error ->
        if (error == null) continuation.resume(value)
        else continuation.resumeWithException((error as? CompletionException)?.cause ?: error)
    }
}
