/*
 * Runs coroutines by posting them to an Android Handler and implements delay as a postDelayed
 * ScheduledTask that resumes the waiting continuation.
 */
package dispatch

import android.os.Handler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import scheduling.ScheduledTask
import widget.ActionCallback

/** Runs coroutines on [handler]'s thread; a cancelled delay removes its pending task. */
@OptIn(InternalCoroutinesApi::class)
class HandlerDispatcher(val handler: Handler) : CoroutineDispatcher(), Delay {

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val task = ScheduledTask(continuation)
        handler.postDelayed(task, timeMillis)
        // The cancellation handler passes its cause to an ActionCallback of kind 2, bound to this
        // dispatcher and the posted task.
        val onCancel = ActionCallback(2, this, task)
        continuation.invokeOnCancellation { onCancel(it) }
    }
}
