/*
 * Reacts to a completion cause in a way chosen by kind. It forwards the cause to a
 * JobListenableFuture's underlying future, records a failure in a ConnectedStore's cache and
 * closes the store's connection if it was created, or cancels a ListenableFuture without
 * interrupting it.
 */
package worker

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import store.ConnectedStore
import store.FinalState

/** Completion handler; [kind] selects how [target] reacts to the completion cause. */
class CompletionCallback(
    val target: Any?,
    val kind: Int
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        when (kind) {
            0 -> {
                val jobFuture = target as JobListenableFuture<*>
                if (cause == null) {
                    // Normal completion needs the future to be set already; otherwise require
                    // throws IllegalArgumentException.
                    require(jobFuture.underlying.isDone)
                } else if (cause is CancellationException) {
                    jobFuture.underlying.cancel(true)
                } else {
                    // One wrapping level is removed, so the inner cause is reported when there is
                    // one.
                    jobFuture.underlying.setException(cause.cause ?: cause)
                }
            }
            1 -> {
                val store = target as ConnectedStore
                if (cause != null) {
                    store.cache.update(FinalState(cause))
                }
                // isInitialized avoids creating the lazy connection only to close it.
                if (store.connection.isInitialized()) {
                    store.connection.value.close()
                }
            }
            else -> {
                (target as ListenableFuture<*>).cancel(false)
            }
        }
    }
}
