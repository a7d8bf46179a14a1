// Stand-in for kotlinx.coroutines.time (delay): a small working replacement on kotlin.coroutines.
package kotlinx.coroutines.time

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.future.await

suspend fun delay(duration: Duration) {
    if (duration.isNegative || duration.isZero) return
    val timer = CompletableFuture<Unit>()
    CompletableFuture.delayedExecutor(duration.toMillis(), TimeUnit.MILLISECONDS).execute { timer.complete(Unit) }
    timer.await()
}
