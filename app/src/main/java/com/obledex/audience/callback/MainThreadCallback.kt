/*
 * Wraps a Flutter MethodChannel.Result so that success, error and notImplemented replies are
 * posted to the main looper and forwarded to the delegate there, whatever thread calls them. Each
 * call only enqueues a Runnable; the companion helpers then call the delegate, doing nothing when
 * it is null and swallowing any exception it throws.
 */
package com.obledex.audience.callback

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodChannel

/**
 * Custom MainThreadCallback for handling responses
 * Need to dispatch event on Main Thread
 */
class MainThreadCallback(private var delegate: MethodChannel.Result?) : MethodChannel.Result {
    /**
     * Bound to the main looper, so posted replies run on the main thread in the order they were
     * posted.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun success(result: Any?) {
        handler.post(Runnable { dispatchSuccess(result, this) })
    }

    override fun error(code: String?, message: String?, details: Any?) {
        handler.post(Runnable { dispatchError(this, code, message, details) })
    }

    override fun notImplemented() {
        handler.post(Runnable { dispatchNotImplemented(this) })
    }

    companion object {
        private fun dispatchError(callback: MainThreadCallback, code: String?, message: String?, details: Any?) {
            try {
                callback.delegate?.error(code, message, details)
            } catch (ignored: Exception) {
            }
        }

        private fun dispatchNotImplemented(callback: MainThreadCallback) {
            try {
                callback.delegate?.notImplemented()
            } catch (ignored: Exception) {
            }

        }

        private fun dispatchSuccess(result: Any?, callback: MainThreadCallback) {
            try {
                // Logging is in its own try, so a result whose toString throws still reaches the
                // delegate below.
                Log.d("RESULT", result.toString())
            } catch (ignored: Exception) {
            }
            try {
                callback.delegate?.success(result)
            } catch (ignored: Exception) {
            }

        }
    }
}
