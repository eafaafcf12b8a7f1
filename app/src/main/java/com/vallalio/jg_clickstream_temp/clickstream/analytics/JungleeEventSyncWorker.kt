package com.vallalio.jg_clickstream_temp.clickstream.analytics

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** The background sync that ClickStreamAnalytics.scheduleSync enqueues: sends the queued events once. */
class JungleeEventSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        ClickStreamAnalytics.sync(applicationContext)
        return Result.success()
    }
}
