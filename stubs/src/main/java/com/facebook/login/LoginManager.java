/*
 * Stand-in for the Facebook SDK's LoginManager (not served here; a sign-in service). The login screen is
 * started for result (request code 64206, as the SDK's); its answer comes back through onActivityResult and
 * CallbackManager: RESULT_OK with extras "access_token" (and "user_id") signs in, an extra "error" fails,
 * anything else is a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
  public static final int REQUEST_CODE = 64206;
  private static final LoginManager INSTANCE = new LoginManager();

  public static LoginManager getInstance() {
    return INSTANCE;
  }

  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
      String token = data == null ? null : data.getStringExtra("access_token");
      if (resultCode == Activity.RESULT_OK && token != null) {
        AccessToken accessToken = new AccessToken(token, data.getStringExtra("user_id"));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
      } else if (data != null && data.hasExtra("error")) {
        callback.onError(new FacebookException(data.getStringExtra("error")));
      } else {
        callback.onCancel();
      }
    });
  }

  public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
    if (!FacebookSdk.isInitialized()) throw new FacebookException("The SDK has not been initialized");
    Intent login = new Intent().setClassName(activity, "com.facebook.FacebookActivity")
        .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
    activity.startActivityForResult(login, REQUEST_CODE);
  }
}
