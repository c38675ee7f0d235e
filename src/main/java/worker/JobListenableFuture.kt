package worker

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job

/** A future that [job]'s end completes, cancels or fails, through [CompletionCallback]. */
class JobListenableFuture<R>(
    job: Job,
    val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> by underlying {

    init {
        job.invokeOnCompletion(CompletionCallback(this, 0))
    }
}
