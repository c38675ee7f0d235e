/*
 * Suspending block that asks the worker for its foreground info and sets the result on the
 * future's underlying future; if that call throws, the future is not set here.
 */
package worker

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import kotlinx.coroutines.CoroutineScope

/** Completes [future] with the foreground info of [worker]. */
class HeartBeatFlushCoroutine(
    val future: JobListenableFuture<ForegroundInfo>,
    val worker: CoroutineWorker
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val target = future
        target.underlying.set(worker.getForegroundInfo())
    }
}
