/*
 * Robolectric tests of HandlerDispatcher on the paused main looper, whose clock is advanced by
 * hand, and of RequestCanceller.
 */
package dispatch

import android.os.Handler
import android.os.Looper
import app.coroutines.collect.RequestCanceller
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandlerDispatcherTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val scope = CoroutineScope(HandlerDispatcher(Handler(Looper.getMainLooper())))

    @Test
    fun coroutineResumesAfterItsDelay() {
        var done = false
        scope.launch {
            delay(1000)
            done = true
        }
        // For a 1000 ms delay, the task is still pending after 999 ms, and one more millisecond
        // runs it.
        looper.idleFor(Duration.ofMillis(999))
        assertFalse(done)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(done)
    }

    @Test
    fun cancelledDelayLeavesNoPendingTask() {
        val job = scope.launch { delay(1000) }
        // The first idle runs the launched coroutine, so the delay posts its task before the
        // cancel.
        looper.idle()
        job.cancel()
        looper.idle()
        assertTrue(job.isCancelled)
        // A zero next-task time means nothing is left queued, so the cancellation removed the
        // delayed task.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun requestCancellerCancelsItsStartedJobAfterwards() = runBlocking {
        val requestScope = CoroutineScope(Job())
        var started: Job? = null
        // The block sees exactly one child job under requestScope. Once run returns, that job is
        // cancelled and the block's value is returned.
        val value = RequestCanceller({
            started = requestScope.coroutineContext[Job]!!.children.single()
            "résultat"
        }, null).run(requestScope)
        assertEquals("résultat", value)
        assertTrue(started!!.isCancelled)

        // An exception thrown by the block reaches the caller of run with its message intact.
        val error = runCatching { RequestCanceller({ throw IOException("échec") }, null).run(requestScope) }
        assertEquals("échec", error.exceptionOrNull()!!.message)
    }
}
