/*
 * Stand-in for Google Play services' GoogleApiClient (not served here; a device service): keeps the context
 * and the options of the APIs it was built with, for the sign-in stand-in.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import com.google.android.gms.common.ConnectionResult;
import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
  private final Context context;
  private final Map<Api<?>, Object> options;

  GoogleApiClient(Context context, Map<Api<?>, Object> options) {
    this.context = context;
    this.options = options;
  }

  public Context getContext() {
    return context;
  }

  @SuppressWarnings("unchecked")
  public <O> O getOptions(Api<O> api) {
    return (O) options.get(api);
  }

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder {
    private final Context context;
    private final Map<Api<?>, Object> options = new HashMap<>();

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * The callbacks are dropped and never called in this stub; Play services calls onConnected
     * once the client connects.
     */
    public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
      return this;
    }

    /**
     * Dropped likewise: nothing here ever reports a failed connection.
     */
    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public Builder addApi(Api<?> api) {
      options.put(api, null);
      return this;
    }

    public <O> Builder addApi(Api<O> api, O apiOptions) {
      options.put(api, apiOptions);
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context, options);
    }
  }
}
