package store

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import worker.CompletionCallback

/**
 * A store whose [connection] is opened when first used; the end of [scope] records a failure in
 * [cache] and closes the connection if it was opened.
 */
class ConnectedStore(scope: CoroutineScope, openConnection: () -> Closeable) {

    val cache = Cache()

    val connection: Lazy<Closeable> = lazy(openConnection)

    init {
        scope.coroutineContext[Job]!!.invokeOnCompletion(CompletionCallback(this, 1))
    }

    /** Keeps the latest state. */
    class Cache {
        @Volatile
        var state: Any? = null
            private set

        fun update(state: Any?) {
            this.state = state
        }
    }
}
