/*
 * Stand-in for Branch's attribution SDK (not served here; no Branch server). A session reads its link from
 * the data the app hands over (or the activity's intent): the query parameters of the link are the referring
 * params, with "+clicked_branch_link" and "+is_first_session"; the first session's params stay as the install
 * params. The listener is called on the main thread.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
  private static Branch instance;
  private static boolean debug;
  private final SharedPreferences store;
  private JSONObject latest = new JSONObject();

  private Branch(Context context) {
    store = context.getSharedPreferences("branch_referral", Context.MODE_PRIVATE);
  }

  public interface BranchReferralInitListener {
    void onInitFinished(JSONObject referringParams, BranchError error);
  }

  public static void enableDebugMode() {
    debug = true;
  }

  public static Branch getAutoInstance(Context context) {
    // Each call builds a new instance and drops the old one's latest params, unlike Branch, whose
    // getAutoInstance keeps one instance.
    instance = new Branch(context.getApplicationContext());
    return instance;
  }

  public static Branch getInstance() {
    return instance;
  }

  public static InitSessionBuilder sessionBuilder(Activity activity) {
    return new InitSessionBuilder(activity);
  }

  public void setRequestMetadata(String key, String value) {
    Log.i("Branch", "metadata " + key + "=" + value);
  }

  /**
   * Only logs the id and keeps nothing, while Branch's setIdentity ties the session to that user
   * through its server.
   */
  public void setIdentity(String userId) {
    Log.i("Branch", "identity " + userId);
  }

  public void logout() {
    Log.i("Branch", "logout");
  }

  public JSONObject getLatestReferringParams() {
    return latest;
  }

  public JSONObject getFirstReferringParams() {
    try {
      return new JSONObject(store.getString("first", "{}"));
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  JSONObject openSession(Uri link) throws JSONException {
    JSONObject params = new JSONObject();
    if (link != null && link.isHierarchical()) {
      for (String key : link.getQueryParameterNames()) params.put(key, link.getQueryParameter(key));
    }
    boolean first = !store.contains("first");
    params.put("+clicked_branch_link", link != null).put("+is_first_session", first);
    if (first) store.edit().putString("first", params.toString()).apply();
    if (debug) Log.d("Branch", "session " + params);
    latest = params;
    return params;
  }

  public static class InitSessionBuilder {
    private final Activity activity;
    private BranchReferralInitListener callback;
    private Uri data;

    InitSessionBuilder(Activity activity) {
      this.activity = activity;
    }

    public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
      this.callback = callback;
      return this;
    }

    public InitSessionBuilder withData(Uri data) {
      this.data = data;
      return this;
    }

    public void init() {
      Uri link = data != null ? data : activity.getIntent() == null ? null : activity.getIntent().getData();
      new Handler(Looper.getMainLooper()).post(() -> {
        if (instance == null) {
          callback.onInitFinished(new JSONObject(), new BranchError("Branch instance is not created", BranchError.ERR_BRANCH_NOT_INSTANTIATED));
          return;
        }
        try {
          callback.onInitFinished(instance.openSession(link), null);
        } catch (JSONException e) {
          callback.onInitFinished(new JSONObject(), new BranchError(e.getMessage(), -113));
        }
      });
    }

    public void reInit() {
      data = null;
      init();
    }
  }
}
