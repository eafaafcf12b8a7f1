package com.obledex.pods.install

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Runs a task off the main thread and hands its result to the callback on the main thread. */
class BackgroundExecutor {
    fun <T> execute(task: Callable<T>, onComplete: (T) -> Unit) {
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val result = task.call()
            Handler(Looper.getMainLooper()).post { onComplete(result) }
            executor.shutdown()
        }
    }
}
