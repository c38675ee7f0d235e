/*
 * Tests that tie coroutines to WorkManager futures. They check JobListenableFuture following the
 * end of a Job, and DoWorkCoroutine and HeartBeatFlushCoroutine filling a worker's result and
 * foreground-info futures. They also check ConnectedStore reacting to the completion of its scope.
 */
package worker

import android.app.Notification
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.ConnectedStore
import store.FinalState
// The tests see androidx.work's internal future too: name the worker package's one.
import worker.future as resultFuture

/**
 * Succeeds, or throws IOException when the input "fail" is true; its foreground info carries
 * notification id 7.
 */
class FlushWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (inputData.getBoolean("fail", false)) throw IOException("échec") else Result.success()

    override suspend fun getForegroundInfo() =
        ForegroundInfo(7, Notification.Builder(applicationContext, "flush").build())
}

@RunWith(RobolectricTestRunner::class)
class WorkerFutureTest {

    /**
     * Calls get, expects ExecutionException and returns its cause, which is the failure the future
     * holds.
     */
    private fun failure(future: java.util.concurrent.Future<*>) =
        assertThrows(ExecutionException::class.java) { future.get() }.cause

    @Test
    fun jobListenableFutureFollowsTheEndOfItsJob() {
        val done = Job()
        val completed = JobListenableFuture<String>(done)
        // The value set before the job completes is the one get returns.
        completed.underlying.set("fait")
        done.complete()
        assertEquals("fait", completed.get())

        val cancelled = Job()
        val cancelledFuture = JobListenableFuture<String>(cancelled)
        cancelled.cancel()
        assertTrue(cancelledFuture.isCancelled)

        val failed = Job()
        val failedFuture = JobListenableFuture<String>(failed)
        // The future's cause is the inner IOException, not the RuntimeException that failed the
        // job.
        failed.completeExceptionally(RuntimeException("outer", IOException("inner")))
        assertEquals("inner", failure(failedFuture)!!.message)

        val future = SettableFuture.create<String>()
        // Kind 2 invoked with a null cause cancels the future.
        CompletionCallback(future, 2)(null)
        assertTrue(future.isCancelled)
    }

    @Test
    fun coroutinesCompleteTheWorkersFutures() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val worker = TestListenableWorkerBuilder.from(context, FlushWorker::class.java).build()
        // Runs the worker's doWork in this scope and puts its result, or its thrown exception,
        // into the worker's future.
        DoWorkCoroutine(worker)(this)
        assertEquals(ListenableWorker.Result.success(), worker.resultFuture.get())

        val failing = TestListenableWorkerBuilder.from(context, FlushWorker::class.java)
            .setInputData(workDataOf("fail" to true)).build()
        DoWorkCoroutine(failing)(this)
        assertTrue(failure(failing.resultFuture) is IOException)

        // HeartBeatFlushCoroutine fills the given future with the worker's foreground info.
        val info = JobListenableFuture<ForegroundInfo>(Job())
        HeartBeatFlushCoroutine(info, worker)(this)
        assertEquals(7, info.get().notificationId)
    }

    @Test
    fun connectedStoreEndsWithItsScope() {
        val failingJob = Job()
        var closed = 0
        val store = ConnectedStore(CoroutineScope(failingJob)) { Closeable { closed++ } }
        // Reading value opens the connection, so the failure of the scope must close it exactly
        // once and store FinalState with the cause.
        store.connection.value
        val cause = IOException("coupé")
        failingJob.completeExceptionally(cause)
        assertEquals(FinalState(cause), store.cache.state)
        assertEquals(1, closed)

        // A normal completion leaves the state null and never opens a connection that was not
        // used.
        val quietJob: CompletableJob = Job()
        var opened = false
        val quiet = ConnectedStore(CoroutineScope(quietJob)) { opened = true; Closeable {} }
        quietJob.complete()
        assertNull(quiet.cache.state)
        assertFalse(opened)
    }
}
