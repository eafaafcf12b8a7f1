/*
 * Callback implementation that holds the headers map, request listener and Android context given
 * at construction, and defines no behavior of its own.
 */
package com.razorpay;

import android.content.Context;

import java.util.HashMap;

final class RequestContextHolder implements Callback {

    final HashMap headers;
    final RequestListener listener;
    final Context context;

    RequestContextHolder(HashMap headers, RequestListener listener, Context context) {
        this.headers = headers;
        this.listener = listener;
        this.context = context;
    }
}
