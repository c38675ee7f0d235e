package scheduling

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes the coroutine waiting in a delay. */
class ScheduledTask(private val continuation: CancellableContinuation<Unit>) : Runnable {
    override fun run() {
        continuation.resume(Unit)
    }
}
