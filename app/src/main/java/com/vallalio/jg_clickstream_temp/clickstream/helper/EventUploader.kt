/*
 * Uploads click-stream payloads to baseUrl through Retrofit. sendEvents logs the payload as JSON
 * and enqueues the call, then returns at once. UploadCallback turns the outcome into exactly one
 * callback: onSuccess for a successful status, or onError with either "code : message" or the
 * exception text.
 */
package com.vallalio.jg_clickstream_temp.clickstream.helper

import android.util.Log
import com.google.gson.Gson
import com.obledex.pods.clickstream.ClickStreamPayload
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.HashMap

class EventUploader(
    private val baseUrl: String,
) {
    /**
     * Retrofit requires baseUrl to end in "/", and the builder throws otherwise; click/track is
     * resolved relative to it.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val apiService = retrofit.create(ApiInterface::class.java)

    fun sendEvents(
        headerMap: HashMap<String, String>,
        payload: ClickStreamPayload,
        onSuccess: (Response<Void>) -> Unit,
        onError: (String) -> Unit
    ) {
        Log.v("PAYLOAD : ", Gson().toJson(payload))
        // On Android, Retrofit's default executor runs these callbacks on the main thread.
        apiService.uploadEvents(headerMap,payload).enqueue(
            UploadCallback(onSuccess,onError)
        )
    }

    class UploadCallback(
      private val onSuccess: (Response<Void>) -> Unit,
      private val onError: (String) -> Unit
    ): Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            if (response.isSuccessful) {
                onSuccess(response)
            } else {
                // For example, a 404 with message "Not Found" becomes "404 : Not Found".
                onError("${response.code()} : ${response.message()}")
            }
        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
            Log.v("JG CLICK STREAM :: ","StackTrace")
            t.printStackTrace()
            // Network or conversion failures land here; a throwable without a message gets the
            // fixed fallback text.
            onError(t.message ?: "Something went wrong")
        }
    }
}
