package app.coroutines.collect

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

class RequestCanceller(
    private val block: suspend CoroutineScope.() -> Any?,
    private val options: Any?
) {
    suspend fun run(scope: CoroutineScope): Any? {
        // Holds the job started inside the scope; it is cancelled once the scope has returned
        val job = AtomicReference<Job?>(null)
        // coroutineScope returns only after every child started inside it has completed, so the
        // cancel below runs after that.
        return coroutineScope {
            launchRequest(block, options, scope, job)
        }.also {
            job.get()?.cancel()
        }
    }
}
