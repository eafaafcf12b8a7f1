/*
 * Stand-in for the Facebook SDK's GraphRequest (not served here; no Graph server): the "me" request answers
 * on the main thread with the user id that came with the access token.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
  private final AccessToken accessToken;
  private final GraphJSONObjectCallback callback;

  private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
    this.accessToken = accessToken;
    this.callback = callback;
  }

  public interface GraphJSONObjectCallback {
    void onCompleted(JSONObject object, GraphResponse response);
  }

  public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
    return new GraphRequest(accessToken, callback);
  }

  public void executeAsync() {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (accessToken == null) {
        callback.onCompleted(null, new GraphResponse(new FacebookException("An active access token must be used")));
        return;
      }
      try {
        callback.onCompleted(new JSONObject().put("id", accessToken.getUserId()), new GraphResponse(null));
      } catch (JSONException e) {
        callback.onCompleted(null, new GraphResponse(new FacebookException(e.getMessage())));
      }
    });
  }
}
