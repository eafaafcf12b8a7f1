/*
 * Singleton that opens a websocket to the audience server with Scarlet over OkHttp, sends in-app
 * requests as JSON text, and republishes chosen server responses to subscribers.
 * initializeConnection must run first. It builds a fresh AuthStatusRepository, processor and
 * socket service, marks the status LOGGED_IN, and subscribes ResponseSubscriber, plus
 * EventSubscriber at DEBUG or above, on the io scheduler. ResponseSubscriber passes matching
 * messages back through forwardResponse into the processor. closeConnection marks the status
 * LOGGED_OUT and disposes the subscriptions.
 */
package com.obledex.audience_sdk

import android.app.Application
import android.util.Log
import com.obledex.audience_sdk.c.CmInAppEndpoint
import com.obledex.audience_sdk.c.InAppDataSource
import com.obledex.audience_sdk.b.AuthLifecycleOwner
import com.obledex.audience_sdk.b.AuthStatus
import com.obledex.audience_sdk.b.AuthStatusRepository
import com.tinder.scarlet.Scarlet
import com.tinder.scarlet.retry.LinearBackoffStrategy
import com.tinder.scarlet.streamadapter.rxjava2.RxJava2StreamAdapterFactory
import com.tinder.scarlet.websocket.okhttp.newWebSocketFactory
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/* SDK interface class */
object AudienceSdk {
    private lateinit var authStatusRepository: AuthStatusRepository
    private lateinit var socketApi: InAppDataSource
    /**
     * Replaced on every initializeConnection, so subscribers to an earlier processor stop
     * receiving responses. Using it before the first initialization throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var audienceResponseProcessor: PublishProcessor<JSONObject>
    /**
     * clear disposes the held subscriptions but, unlike dispose, leaves the container usable, so
     * later connections can add to it.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    private var serverUrl = "wss://socket.example"
    /**
     * A message prints only when its level is at or below this one; with the default WARN, only
     * ERROR and WARN print.
     */
    private var logLevel = LogLevel.WARN

    /**
     * Declaration order is the verbosity scale that printLog and initializeConnection compare by
     * ordinal. A setting of NONE prints nothing, because printLog has no branch for NONE.
     */
    enum class LogLevel {
        NONE,
        ERROR,
        WARN,
        INFO,
        DEBUG,
        VERBOSE,
    }

    fun log(level: LogLevel, message: String){
        printLog(level, message)
    }

    /**
     * Public so ResponseSubscriber can push into the private processor.
     */
    fun forwardResponse(response: JSONObject) {
        publishResponse(response)
    }

    private fun updateAuthStatus(authenticated: Boolean) {
        if (authenticated)
            authStatusRepository.setStatus(AuthStatus.LOGGED_IN)
        else
            authStatusRepository.setStatus(AuthStatus.LOGGED_OUT)
    }

    @JvmStatic
    fun closeConnection(){
        printLog(LogLevel.INFO, "CloseConnection with audience")
        // closeConnection may run before any initialization, and this check avoids the lateinit
        // exception.
        if (::authStatusRepository.isInitialized) {
            updateAuthStatus(false)
        }
        disposables.clear()
    }

    @JvmStatic
    fun initializeConnection(
        app: Application,
        orgID: String,
        userID: String,
        token: String
    ) {
        printLog(LogLevel.INFO, "Start initializeConnection")
        // Disposes subscriptions from a previous connection before the repository and socket are
        // replaced, so old streams stop feeding the SDK.
        disposables.clear()

        authStatusRepository = AuthStatusRepository()
        audienceResponseProcessor = PublishProcessor.create()

        val lifecycle = AuthLifecycleOwner(authStatusRepository)

        // Reconnect attempts are spaced by a 2000 ms backoff.
        val backoffStrategy = LinearBackoffStrategy(2000L)

        // OkHttp pings the server every 10 seconds while the socket is open.
        val okClient = OkHttpClient.Builder()
            .pingInterval(10, TimeUnit.SECONDS).build()

        socketApi = Scarlet.Builder()
            .webSocketFactory(okClient.newWebSocketFactory("$serverUrl/ws/$orgID/$userID/$token"))
            .addStreamAdapterFactory(RxJava2StreamAdapterFactory())
            .backoffStrategy(backoffStrategy).lifecycle(lifecycle)
            .build()
            .create(InAppDataSource::class.java)

        // Marks the repository LOGGED_IN after the service is built; closeConnection later sets
        // LOGGED_OUT on the same repository.
        updateAuthStatus(true)

        // Incoming text messages go to ResponseSubscriber on an io thread, and stream errors go to
        // ResponseErrorSubscriber.
        val audienceDisposable = socketApi.observeAudience()
            .observeOn(Schedulers.io())
            .subscribe(ResponseSubscriber, ResponseErrorSubscriber)

        // Global Event
        if (LogLevel.DEBUG <= logLevel) {
            // Events are observed only if the level is DEBUG or VERBOSE when this runs; raising
            // the level later does not add this subscription.
            val eventDisposable = socketApi.observeEvent()
                .observeOn(Schedulers.io())
                .subscribe(EventSubscriber, EventErrorSubscriber)

            disposables.addAll(audienceDisposable, eventDisposable)
        } else {
            disposables.addAll(audienceDisposable)
        }

        printLog(LogLevel.DEBUG, "End initializeConnection")
    }

    /**
     * With logLevel INFO, for example, a DEBUG message is skipped and a WARN message is printed
     * through Log.w.
     */
    private fun printLog(level: LogLevel, message:String){
        if (level <= logLevel){
            if (level == LogLevel.VERBOSE) Log.v("AUDIENCE_SDK", message)
            else if (level == LogLevel.DEBUG) Log.d("AUDIENCE_SDK", message)
            else if (level == LogLevel.INFO) Log.i("AUDIENCE_SDK", message)
            else if (level == LogLevel.WARN) Log.w("AUDIENCE_SDK", message)
            else if (level == LogLevel.ERROR) Log.e("AUDIENCE_SDK", message)
        }
    }

    /**
     * Hot stream: subscribers see only responses published after they subscribe, and must
     * subscribe again after each initializeConnection.
     */
    @JvmStatic
    fun getAudienceResponseProcessor(): Flowable<JSONObject>{
        return audienceResponseProcessor
    }

    @JvmStatic
    fun requestInAppDelete(trackingID: String, notify: Boolean): Boolean{
        // Builds {"action": delete path, "data": {"trackingid": id, "notify": flag}}.
        val request = JSONObject()
        request.put("action", CmInAppEndpoint.CMINAPPDELETE.getPath())
        val data = JSONObject()
        data.put("trackingid", trackingID)
        data.put("notify", notify)
        request.put("data", data)
        printLog(LogLevel.DEBUG, "request InApp Delete: $request")
        if (::socketApi.isInitialized){
            // Returns whatever socketApi.send reports, or false below when no connection was ever
            // initialized.
            return socketApi.send(request.toString())
        } else {
            printLog(LogLevel.WARN, "request InApp Delete : Please initializeConnection before use this method")
            return false
        }
    }

    @JvmStatic
    fun requestInAppList(): Boolean{
        val request = JSONObject()
        request.put("action", CmInAppEndpoint.CMINAPPLIST.getPath())
        printLog(LogLevel.DEBUG, "request InAppList: $request")
        if (::socketApi.isInitialized){
            return socketApi.send(request.toString())
        } else {
            printLog(LogLevel.WARN, "request InAppList: Please initializeConnection before use this method")
            return false
        }
    }

    private fun publishResponse(response: JSONObject){
        // A PublishProcessor keeps no buffer, so a response published with no subscriber is lost.
        audienceResponseProcessor.onNext(response)
    }

    @JvmStatic
    fun setServerUrl(url: String){
        serverUrl = url
    }

    @JvmStatic
    fun setLogLevel(level: LogLevel){
        logLevel = level
    }
}
