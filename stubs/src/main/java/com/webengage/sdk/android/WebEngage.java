/*
 * Stand-in for the WebEngage SDK (not served here; an engagement service). receive() shows a WebEngage push
 * (data "source"="webengage", "message_data" = JSON: title, message, style BIG_TEXT|BIG_PICTURE, bigText,
 * image, summary, cta {type LINK|LAUNCH_ACTIVITY, link}, actions [{id, text, link}], custom {..}) as a
 * notification, through the registered PushNotificationCallbacks. A tap or an action button goes back to the
 * callbacks; unless they handle it, the app's launch activity opens.
 */
package com.webengage.sdk.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import com.webengage.sdk.android.actions.render.CallToAction;
import com.webengage.sdk.android.actions.render.PushNotificationData;
import com.webengage.sdk.android.callbacks.PushNotificationCallbacks;
import com.webengage.sdk.android.utils.WebEngageConstant;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class WebEngage {
  static final String TAG = "WebEngage";
  private static final String ACTION_PUSH = "com.webengage.push.ACTION";
  private static final WebEngage INSTANCE = new WebEngage();
  private static PushNotificationCallbacks pushCallbacks;
  private final Analytics analytics = new Analytics();
  private Application context;

  public static WebEngage get() {
    return INSTANCE;
  }

  public static void registerPushNotificationCallback(PushNotificationCallbacks callbacks) {
    pushCallbacks = callbacks;
  }

  void start(Application application, WebEngageConfig config) {
    context = application;
    application.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        onPushAction(c, intent);
      }
    }, new IntentFilter(ACTION_PUSH), Context.RECEIVER_NOT_EXPORTED);
  }

  public Analytics analytics() {
    return analytics;
  }

  /**
   * Only logs the token, unlike the real SDK, which registers it with WebEngage so the device can
   * get pushes.
   */
  public void setRegistrationID(String registrationId) {
    Log.i(TAG, "registration id " + registrationId);
  }

  public void receive(Map<String, String> data) {
    if (context == null || !"webengage".equals(data.get("source"))) return;
    PushNotificationData push;
    try {
      push = new PushNotificationData(new JSONObject(data.get("message_data")));
    } catch (JSONException | NullPointerException e) {
      Log.w(TAG, "not a push: " + data);
      return;
    }
    if (pushCallbacks != null) push = pushCallbacks.onPushNotificationReceived(context, push);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
    Notification.Builder builder = new Notification.Builder(context, TAG)
        .setSmallIcon(android.R.drawable.sym_def_app_icon)
        .setContentTitle(push.getTitle())
        .setContentText(push.getContentText())
        .setAutoCancel(true)
        .setContentIntent(pending(push, "click", null))
        .setDeleteIntent(pending(push, "dismiss", null));
    if (push.getStyle() == WebEngageConstant.STYLE.BIG_TEXT) {
      builder.setStyle(new Notification.BigTextStyle().setBigContentTitle(push.getBigTextStyleData().getBigContentTitle())
          .bigText(push.getBigTextStyleData().getBigText()));
    } else if (push.getStyle() == WebEngageConstant.STYLE.BIG_PICTURE) {
      // The image URL is never downloaded, so no picture is shown, unlike the real SDK, which
      // fetches and displays it.
      builder.setStyle(new Notification.BigPictureStyle().setBigContentTitle(push.getBigPictureStyleData().getBigContentTitle())
          .setSummaryText(push.getBigPictureStyleData().getSummary()));
    }
    for (CallToAction action : push.getActions()) {
      builder.addAction(new Notification.Action.Builder(null, action.getText(), pending(push, "action", action.getId())).build());
    }
    manager.notify(push.getId(), builder.build());
    if (pushCallbacks != null) pushCallbacks.onPushNotificationShown(context, push);
  }

  private PendingIntent pending(PushNotificationData push, String event, String actionId) {
    Intent intent = new Intent(ACTION_PUSH).setPackage(context.getPackageName())
        .putExtra("message_data", push.toString()).putExtra("event", event).putExtra("action_id", actionId);
    int requestCode = (push.getId() + event + actionId).hashCode();
    return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void onPushAction(Context c, Intent intent) {
    PushNotificationData push;
    try {
      push = new PushNotificationData(new JSONObject(intent.getStringExtra("message_data")));
    } catch (JSONException e) {
      return;
    }
    String event = intent.getStringExtra("event");
    boolean handled = false;
    if (pushCallbacks != null) {
      if ("dismiss".equals(event)) {
        pushCallbacks.onPushNotificationDismissed(c, push);
        return;
      }
      handled = "action".equals(event)
          ? pushCallbacks.onPushNotificationActionClicked(c, push, intent.getStringExtra("action_id"))
          : pushCallbacks.onPushNotificationClicked(c, push);
    }
    // The CTA or button link is ignored and only the launch activity opens, unlike WebEngage,
    // which follows the link.
    Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    if (!handled && launch != null) c.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
