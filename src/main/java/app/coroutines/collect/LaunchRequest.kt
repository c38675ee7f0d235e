package app.coroutines.collect

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Starts the request's job in [scope], held in [job] for the caller to cancel once it is done, then
 * runs [block] for the result.
 */
suspend fun CoroutineScope.launchRequest(
    block: suspend CoroutineScope.() -> Any?,
    options: Any?,
    scope: CoroutineScope,
    job: AtomicReference<Job?>
): Any? {
    job.set(scope.launch { awaitCancellation() })
    return block()
}
