/*
 * Handles WebEngage push notification events. It returns the received notification data for
 * display, logs when a notification is shown, and records the chosen action when the notification
 * or one of its buttons is clicked. buildNavigation does the click work: a prime LINK action, or
 * any non-prime button, stores its action string in MainActivity's private preferences under
 * "rootUrlFromNotification". A prime LAUNCH_ACTIVITY action builds a Notification whose content
 * intent opens MainActivity.
 */
package com.obledex.rummy;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.webengage.sdk.android.actions.render.CallToAction;
import com.webengage.sdk.android.actions.render.PushNotificationData;
import com.webengage.sdk.android.callbacks.PushNotificationCallbacks;
import com.webengage.sdk.android.utils.WebEngageConstant;

public class PushNotificationCallbacksImpl implements PushNotificationCallbacks {

    @Override
    public PushNotificationData onPushNotificationReceived(Context context, PushNotificationData pushNotificationData) {

        // Each setter writes back the value just read, so the title and text are returned as
        // received.
        pushNotificationData.setTitle(pushNotificationData.getTitle());
        pushNotificationData.setContentText(pushNotificationData.getContentText());

        WebEngageConstant.STYLE style = pushNotificationData.getStyle();
        if(style!=null) {
            switch (style) {
                case BIG_PICTURE: {
                    pushNotificationData.getBigPictureStyleData().setBigPictureUrl(pushNotificationData.getBigPictureStyleData().getBigPictureUrl());
                    // The big-picture title comes from the notification's main title, not from the
                    // style data.
                    pushNotificationData.getBigPictureStyleData().setBigContentTitle(pushNotificationData.getTitle());
                    pushNotificationData.getBigPictureStyleData().setSummary(pushNotificationData.getBigPictureStyleData().getSummary());
                }
                break;
                case BIG_TEXT: {
                    pushNotificationData.getBigTextStyleData().setBigContentTitle(pushNotificationData.getBigTextStyleData().getBigContentTitle());
                    pushNotificationData.getBigTextStyleData().setBigText(pushNotificationData.getBigTextStyleData().getBigText());
                }
                break;
                default:
                    break;
            }
        }
        return pushNotificationData;
    }

    @Override
    public void onPushNotificationShown(Context context, PushNotificationData pushNotificationData) {
        Log.d("Junglee RUmmy", "onPushNotificationShown: onPushNotificationShown");
    }

    @Override
    public boolean onPushNotificationClicked(Context context, PushNotificationData pushNotificationData) {
        // A click on the notification body goes through the prime call to action.
        return buildNavigation(context,pushNotificationData.getPrimeCallToAction());
    }

    @Override
    public boolean onPushNotificationActionClicked(Context context, PushNotificationData pushNotificationData, String actionId) {
        // buildNavigation returns false when no call to action is found for this id.
        return buildNavigation(context,pushNotificationData.getCallToActionById(actionId));
    }

    @Override
    public void onPushNotificationDismissed(Context context, PushNotificationData pushNotificationData) {
        pushNotificationData.getCustomData();
    }

    /**
     * Returns false on every path, including a null call to action and a prime action whose action
     * string is null.
     */
    private boolean buildNavigation(Context context,CallToAction callToAction) {

        if(callToAction != null) {
            if(callToAction.isPrimeAction())  {
                if(callToAction.getAction() == null) {
                    return false;
                }
                CallToAction.TYPE type = callToAction.getType();
                // A null type, or any type other than LINK and LAUNCH_ACTIVITY, does nothing.
                if(type != null) {
                    switch(type) {
                        case LINK:{
                            Log.d("Junglee RUmmy", "onPushNotificationShown: LINK");
                            // Store the URL from the notification in the activity's preferences.
                            String rootUrlFromNotification = callToAction.getAction();
                            // These preferences come from getPreferences on MainActivity, a file
                            // private to that activity, so readers must use that activity's
                            // preferences to see the URL.
                            SharedPreferences preferences = MainActivity.getInstace().getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("rootUrlFromNotification", rootUrlFromNotification);
                            // commit writes synchronously, so the value is stored before the
                            // method returns.
                            editor.commit();
                        }
                        break;

                        case LAUNCH_ACTIVITY:{
                            Log.d("Junglee Rummy", "onPushNotificationShown: LAUNCH_ACTIVITY");
                            Notification.Builder builder = new Notification.Builder(MainActivity.getInstace().getApplicationContext());
                            Intent mainIntent = new Intent(MainActivity.getInstace().getApplicationContext(), MainActivity.class);
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending
                            // intent and replaces its extras; FLAG_IMMUTABLE stops other apps from
                            // filling in the intent.
                            PendingIntent pendingIntent = PendingIntent.getActivity(
                                    MainActivity.getInstace().getApplicationContext(),
                                    0,
                                    mainIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            );
                            builder.setContentIntent(pendingIntent);
                            builder.build();
                            }
                        break;
                    }

                }

            } else {
                // Buttons clicked.
                Log.d("Junglee Rummy", "onPushNotificationShown: Button Clicked");
                // Non-prime buttons store their action string the same way as a LINK action,
                // whatever their type.
                String rootUrlFromNotification = callToAction.getAction();
                SharedPreferences preferences = MainActivity.getInstace().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("rootUrlFromNotification", rootUrlFromNotification);
                editor.commit();
            }
        }
        return false;
    }
}
