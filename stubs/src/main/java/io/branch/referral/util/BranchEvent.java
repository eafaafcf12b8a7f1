/* Stand-in for Branch's BranchEvent (not served here; no Branch server): the event is logged under tag "Branch". */
package io.branch.referral.util;

import android.content.Context;
import android.util.Log;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchEvent {
  private final String eventName;
  private final JSONObject customData = new JSONObject();
  private String description;
  private String transactionID;

  public BranchEvent(String eventName) {
    this.eventName = eventName;
  }

  public BranchEvent setDescription(String description) {
    this.description = description;
    return this;
  }

  public BranchEvent setTransactionID(String transactionID) {
    this.transactionID = transactionID;
    return this;
  }

  public BranchEvent addCustomDataProperty(String name, String value) {
    try {
      customData.put(name, value);
    } catch (JSONException ignored) {
    }
    return this;
  }

  /**
   * Only logs, ignores the context and sends nothing, unlike Branch, whose logEvent sends the
   * event to its server.
   */
  public void logEvent(Context context) {
    Log.i("Branch", "event " + eventName + " description=" + description + " transactionID=" + transactionID
        + " " + customData);
  }
}
