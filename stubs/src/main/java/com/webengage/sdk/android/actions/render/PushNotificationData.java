/* Stand-in for WebEngage's PushNotificationData (not served here): one push, read from its "message_data" JSON (see WebEngage). */
package com.webengage.sdk.android.actions.render;

import android.os.Bundle;
import com.webengage.sdk.android.utils.WebEngageConstant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the push's JSON once in the constructor into title, text, style, both style data objects
 * and the actions; getId and getCustomData read the JSON again on each call.
 */
public class PushNotificationData {
  private final JSONObject json;
  private String title, contentText;
  private final WebEngageConstant.STYLE style;
  private final BigPictureStyleData bigPicture;
  private final BigTextStyleData bigText;
  private final CallToAction prime;
  private final List<CallToAction> actions = new ArrayList<>();

  public PushNotificationData(JSONObject json) {
    this.json = json;
    title = json.optString("title");
    contentText = json.optString("message");
    String styleName = json.optString("style", null);
    // A style name that is not a STYLE constant, empty included, makes valueOf throw, so the
    // constructor fails.
    style = styleName == null ? null : WebEngageConstant.STYLE.valueOf(styleName);
    bigPicture = new BigPictureStyleData(json.optString("image"), title, json.optString("summary"));
    bigText = new BigTextStyleData(title, json.optString("bigText"));
    JSONObject cta = json.optJSONObject("cta");
    prime = cta == null ? null : new CallToAction(null, null, cta.optString("link", null), true,
        CallToAction.TYPE.valueOf(cta.optString("type", "LINK")));
    JSONArray list = json.optJSONArray("actions");
    for (int i = 0; list != null && i < list.length(); i++) {
      JSONObject action = list.optJSONObject(i);
      actions.add(new CallToAction(action.optString("id"), action.optString("text"), action.optString("link", null), false, CallToAction.TYPE.LINK));
    }
  }

  public int getId() {
    // Without an id the title's hash is used, so two id-less pushes with one title share an id.
    return json.optString("id", json.optString("title")).hashCode();
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getContentText() {
    return contentText;
  }

  public void setContentText(String contentText) {
    this.contentText = contentText;
  }

  public WebEngageConstant.STYLE getStyle() {
    return style;
  }

  public BigPictureStyleData getBigPictureStyleData() {
    return bigPicture;
  }

  public BigTextStyleData getBigTextStyleData() {
    return bigText;
  }

  public CallToAction getPrimeCallToAction() {
    return prime;
  }

  public List<CallToAction> getActions() {
    return actions;
  }

  public CallToAction getCallToActionById(String id) {
    for (CallToAction a : actions) if (a.getId().equals(id)) return a;
    return null;
  }

  public Bundle getCustomData() {
    Bundle custom = new Bundle();
    JSONObject c = json.optJSONObject("custom");
    for (Iterator<String> keys = c == null ? null : c.keys(); keys != null && keys.hasNext(); ) {
      String key = keys.next();
      custom.putString(key, c.optString(key));
    }
    return custom;
  }

  @Override
  public String toString() {
    return json.toString();
  }

  public static class BigPictureStyleData {
    private String bigPictureUrl, bigContentTitle, summary;

    BigPictureStyleData(String bigPictureUrl, String bigContentTitle, String summary) {
      this.bigPictureUrl = bigPictureUrl;
      this.bigContentTitle = bigContentTitle;
      this.summary = summary;
    }

    public String getBigPictureUrl() {
      return bigPictureUrl;
    }

    public void setBigPictureUrl(String url) {
      bigPictureUrl = url;
    }

    public String getBigContentTitle() {
      return bigContentTitle;
    }

    public void setBigContentTitle(String title) {
      bigContentTitle = title;
    }

    public String getSummary() {
      return summary;
    }

    public void setSummary(String summary) {
      this.summary = summary;
    }
  }

  public static class BigTextStyleData {
    private String bigContentTitle, bigText;

    BigTextStyleData(String bigContentTitle, String bigText) {
      this.bigContentTitle = bigContentTitle;
      this.bigText = bigText;
    }

    public String getBigContentTitle() {
      return bigContentTitle;
    }

    public void setBigContentTitle(String title) {
      bigContentTitle = title;
    }

    public String getBigText() {
      return bigText;
    }

    public void setBigText(String text) {
      bigText = text;
    }
  }
}
