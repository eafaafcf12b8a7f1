package com.vallalio.jg_clickstream_temp.clickstream.analytics

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.vallalio.jg_clickstream_temp.clickstream.helper.AnalyticCookieStore
import com.vallalio.jg_clickstream_temp.clickstream.helper.EventUploader
import com.obledex.pods.clickstream.ClickStreamEvent
import com.obledex.pods.clickstream.ClickStreamPayload
import com.obledex.pods.clickstream.ClickStreamVisit
import platform.device.info.util.core.DeviceInfo
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object ClickStreamAnalytics {
    //** Manager for syncing events to the server */
    private lateinit var networkHelper: EventUploader

    //** The metadata for the current visit */
    private lateinit var visit: ClickStreamVisit

    //** The user's visit cookie from the server */
    private var cookie: String? = null

    //** Enable or disable analytics syncing */
    private var syncEnabled: Boolean = true

    //** Default analytics disabled, set on initialization */
    private var analyticsEnabled = false

    //** The configured event limit */
    private var eventLimit: Int = 30

    //** The epoch time for the last successful sync attempt */
    private var lastSyncTime: Long = 0

    //** The floor amount for seconds to delay a sync attempt if the previous one failed */
    private var retryDelaySeconds: Int = 15

    //** Whether to clear the queue if retries have exceeded the limit */
    private var clearQueueOnRetryLimit: Boolean = false

    //** The amount of times to attempt to retry to sync before resetting syncing count */
    private var retryLimit: Int = 5;

    //** The number of successive failed sync attempts */
    private var retryCount = 0

    //** The current delay in seconds before the next background sync */
    private var currentDelaySeconds: Int = 15

    //** The list of events that have not been synced */
    private val pendingEvents: ArrayList<ClickStreamEvent> = arrayListOf()

    //** The list of events that are currently in the process of syncing */
    private val inFlightEvents: ArrayList<ClickStreamEvent> = arrayListOf()

    /// - parameter isManual: When true, a failure does not change the retry state and no next sync is scheduled.
    /// If not manual a failure increases the delay and the next sync is scheduled
    fun sync(context: Context, isManual: Boolean = false) {
        Log.v("JG CLICK STREAM :: ", "Syncing in progress")
        // The in-flight list stays filled after a failed send, so a sync with no new events still
        // resends them.
        if((pendingEvents.isEmpty()) && (inFlightEvents.isEmpty())){
            Log.v("JG CLICK STREAM :: ", "Syncing aborted no events found")
            if((!isManual) && analyticsEnabled) {
                scheduleSync(context)
            }
            return
        }
        visit.clientTimestamp = Calendar.getInstance().timeInMillis
        // Pending events move to the in-flight list before sending, so events added while a
        // request is open stay in the pending list and go out with the next sync.
        inFlightEvents.addAll(pendingEvents)
        pendingEvents.clear()
        val cookie = AnalyticCookieStore.instance.getAnalyticCookie()
        // A missing cookie is sent as an empty header value.
        val headers = hashMapOf(
            "cookie" to (cookie?: ""),
            "Content-type" to  "application/json"
        )
        networkHelper.sendEvents(
            headers,
            ClickStreamPayload(inFlightEvents, visit),
            { response ->
                this.cookie = response.headers().get("set-cookie")
                // The server's set-cookie value is stored and sent in the cookie header of the
                // next request.
                AnalyticCookieStore.instance.setAnalyticCookie(this.cookie)
                lastSyncTime = Calendar.getInstance().timeInMillis
                inFlightEvents.clear()
                Log.v("JG CLICK STREAM :: ", "Syncing Completed")
                // Resetting first makes the next scheduled sync use the base delay again.
                ClickStreamAnalytics.resetRetryState()
                if( (!isManual) && analyticsEnabled ) ClickStreamAnalytics.scheduleSync(context)
            },
            { error ->
                if(!isManual) ClickStreamAnalytics.scheduleRetry()
                Log.v("JG CLICK STREAM :: ", "Syncing Failed with message: $error")
                if( (!isManual) && analyticsEnabled ) ClickStreamAnalytics.scheduleSync(context)
            }
        )

    }

    /** Queues an event to be sent to the server during the next sync */
    fun addEvent(name: String, category: String?, label: String?, parameters: HashMap<String,String>?) {
        Log.v("JG CLICK STREAM :: ", "Event Added")
        pendingEvents.add(
            ClickStreamEvent(
                userId = visit.userId,
                appVersion = visit.appVersion,
                journey = label,
                source = category,
                name = name,
                clientTimestamp = Calendar.getInstance().timeInMillis,
                eventMetadata = parameters
            )
        )
    }

    /** An event to be sent to the server immediately */
    fun addEventImmediately(name: String, category: String?, label: String?, parameters: HashMap<String,String>?, user: Int?) {
        Log.v("JG CLICK STREAM :: ", "Event Adding Immediately in progress")
        val event = ClickStreamEvent(
            userId = visit.userId,
            appVersion = visit.appVersion,
            source = category,
            journey = label,
            name = name,
            clientTimestamp = Calendar.getInstance().timeInMillis,
            eventMetadata = parameters
        )
        // Each call gets its own single-thread executor, which the send callbacks shut down.
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        executor.execute {
            val cookie = AnalyticCookieStore.instance.getAnalyticCookie()
            val headers = hashMapOf(
                "cookie" to (cookie?: ""),
                "Content-type" to  "application/json"
            )
            val events = listOf(event)
            // This changes the shared visit, so it also applies to every later payload, not just
            // this event.
            if(user != null){
                visit.userId = user
            }
            networkHelper.sendEvents(
                headers,
                ClickStreamPayload(events, visit),
                { response ->
                    this.cookie = response.headers().get("set-cookie")
                    AnalyticCookieStore.instance.setAnalyticCookie(this.cookie)
                    lastSyncTime = Calendar.getInstance().timeInMillis
                    executor.shutdown()
                    Log.v("JG CLICK STREAM :: ", "Event Added Immediately Successfully")
                },
                { error ->
                    executor.shutdown()
                    Log.v("JG CLICK STREAM :: ", "Event Added Immediately Failed with message: $error")
                }
            )
        }
    }

    /** Builds the event syncer, and the metadata of the current visit */
    fun initialize(
        context: Context, base: String, syncEnabled: Boolean, limit: Int, interval:Int, clearOnRetryLimit: Boolean, retryLimit:Int, looping: Boolean,
        token: String, productId: Int, domain: String, channelId: Int?, refUrl: String?, refCode: String?, cookie: String?
    ) {
        this.syncEnabled = syncEnabled
        // This decides whether each finished sync schedules the next one.
        analyticsEnabled = looping
        eventLimit = limit
        retryDelaySeconds = interval
        currentDelaySeconds = interval
        this.retryLimit = retryLimit
        clearQueueOnRetryLimit = clearOnRetryLimit
        networkHelper = EventUploader(base)
        AnalyticCookieStore.instance.init(context)
        AnalyticCookieStore.instance.setAnalyticCookie(cookie)
        val deviceId = DeviceInfo.getDeviceId(context)
        val model = DeviceInfo.getModel()
        val os = DeviceInfo.getOsName()
        val osVersion = DeviceInfo.getOsVersion()
        val make = DeviceInfo.getManufacturer()
        // The app version must parse as a Double, or this throws NumberFormatException.
        val version: Double = DeviceInfo.getAppVersion(context).toDouble()
        visit = ClickStreamVisit(
            appVersion = version,
            channelId = channelId,
            domain = domain,
            deviceId = deviceId,
            osName = os,
            osVersion = osVersion,
            manufacturer = make,
            model = model,
            productId = productId,
            refCode = refCode,
            refURL = refUrl
        )
        Log.v("JG CLICK STREAM :: ", "Initialized")
    }

    /** Removes all user data and resets cookies */
    fun reset(){
        // Queued events keep the user id they copied when they were added.
        visit.userId = null
        this.cookie = null
        AnalyticCookieStore.instance.setAnalyticCookie(null)
    }

    //** Scheduler for syncing metrics in the background **/
    fun scheduleSync(context: Context) {
        // This gates only background scheduling; a manual sync still sends.
        if (!syncEnabled) return
        Log.v("JG CLICK STREAM :: ", "Analytics will start after $currentDelaySeconds seconds")
        val eventWorker: WorkRequest = OneTimeWorkRequest.Builder(JungleeEventSyncWorker::class.java)
            .setInitialDelay(currentDelaySeconds.toLong(), TimeUnit.SECONDS)
            .addTag("click_stream_tag")
            .build()
        (eventWorker as OneTimeWorkRequest)
            .let { WorkManager.getInstance(context).enqueueUniqueWork(Calendar.getInstance().timeInMillis.toString(), ExistingWorkPolicy.APPEND, it)};
    }

    //** Cancels background syncing and sends the queued events once **/
    fun stopSync(context: Context) {
        WorkManager.getInstance(context)
            .let { it.cancelAllWorkByTag("click_stream_tag")}
        Log.v("JG CLICK STREAM :: ", "Stopped")
        resetRetryState()
        // A manual sync never schedules another one, so background syncing stays stopped after
        // this final send.
        sync(context, true);
    }

    /// Raises the delay till the next retry; once the retry limit is exceeded the retry state is reset
    private fun scheduleRetry() {
        retryCount += 1;
        if(retryCount > retryLimit){
            // Only the failed in-flight batch is dropped; pending events are kept. Without the
            // flag, the batch is resent at the base delay after the reset.
            if(clearQueueOnRetryLimit){inFlightEvents.clear(); Log.v("JG CLICK STREAM :: ", "Queue Flushed");}
            resetRetryState();
            Log.v("JG CLICK STREAM :: ", "Retry limit reset successfully");
            return;
        }
        // The delay grows linearly with failures: with a 15 second base, the first failure waits
        // 30 seconds, the second 45, and the fifth 90.
        currentDelaySeconds = retryDelaySeconds * ( retryCount + 1 );
        Log.v("JG CLICK STREAM :: ", "Syncing Failed retrying: $retryCount" + " after " + "$currentDelaySeconds" + " seconds");
    }

    private fun resetRetryState(){
        currentDelaySeconds = retryDelaySeconds;
        retryCount = 0;
    }

    /**
     * The current delay returns to the new base, but the failure count is kept.
     */
    fun configureRetry(delay:Int, clearOnRetryLimit: Boolean, limit:Int){
        retryDelaySeconds = delay
        currentDelaySeconds = delay;
        clearQueueOnRetryLimit = clearOnRetryLimit;
        retryLimit = limit;
    }

    fun setUtmParams(params:HashMap<String,Any>){
        // A missing key becomes an empty string rather than keeping the old value.
        visit.utmTerm = params["utm_term"]?.toString() ?: "";
        visit.utmMedium = params["utm_medium"]?.toString() ?: "";
        visit.utmSource = params["utm_source"]?.toString() ?: "";
        visit.utmContent = params["utm_content"]?.toString() ?: "";
        visit.utmCampaign = params["utm_campaign"]?.toString() ?: "";
    }

    fun setSyncEnabled(enabled:Boolean){
        syncEnabled = enabled;
    }

    fun setUserId(userId: Int){
        visit.userId = userId;
    }


}
