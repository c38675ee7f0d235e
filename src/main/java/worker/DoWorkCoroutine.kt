package worker

import androidx.work.CoroutineWorker
import kotlinx.coroutines.CoroutineScope

/** Runs the worker's work and completes its future with the result or the failure. */
class DoWorkCoroutine(
    val worker: CoroutineWorker
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val future = worker.future
        try {
            val result = worker.doWork()
            future.set(result)
        } catch (e: Throwable) {
            future.setException(e)
        }
    }
}
