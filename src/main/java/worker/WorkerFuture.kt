package worker

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import java.util.WeakHashMap

private val futures = WeakHashMap<CoroutineWorker, SettableFuture<ListenableWorker.Result>>()

/** The future of this worker's result, the same one on every read. */
val CoroutineWorker.future: SettableFuture<ListenableWorker.Result>
    get() = synchronized(futures) { futures.getOrPut(this) { SettableFuture.create() } }
