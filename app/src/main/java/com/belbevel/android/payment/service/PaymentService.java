/*
 * Sends each request as one asynchronous OkHttp POST. post builds the URL, enqueues the call and
 * returns at once. The callback later runs on an OkHttp worker thread with the status and body, or
 * with the IOException when no response arrived.
 */
package com.belbevel.android.payment.service;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The gateway's transport: posts a JSON body to a path under the gateway URL (the manifest's meta-data
 * belbevel_gateway_url) and hands the answer, or the failure, to the callback on a worker thread.
 */
public class PaymentService {
    /**
     * One client for all instances, so connections and threads are shared across every request.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public interface Callback {
        void onAnswer(int httpCode, String body);

        void onFailure(IOException e);
    }

    /**
     * Read on every post, and the path is appended as is, so the URL must end with "/" for "pmi"
     * to become its own segment.
     */
    public static String gatewayUrl(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("belbevel_gateway_url");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void post(Context context, String path, String json, Callback callback) {
        Request request = new Request.Builder().url(gatewayUrl(context) + path).post(RequestBody.create(json, JSON)).build();
        CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response after the callback returns or throws,
                // which frees the connection. The body is read whole into a string before the
                // callback runs.
                try (Response answer = response) {
                    callback.onAnswer(answer.code(), answer.body().string());
                }
            }
        });
    }
}
