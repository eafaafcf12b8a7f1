/*
 * Retrofit declaration of the one upload endpoint: POST click/track with caller-supplied headers
 * and a Gson-serialized body. The Void response means no body is read.
 */
package com.vallalio.jg_clickstream_temp.clickstream.helper

import com.obledex.pods.clickstream.ClickStreamPayload
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import java.util.HashMap

interface ApiInterface {

    @POST("click/track")
    fun uploadEvents(
        @HeaderMap headers: HashMap<String, String>,
        @Body clickStreamPayload: ClickStreamPayload
    ): Call<Void>

}
