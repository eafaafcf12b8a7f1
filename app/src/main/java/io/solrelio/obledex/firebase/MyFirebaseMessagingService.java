/*
 * Turns incoming FCM data messages into local notifications. onMessageReceived routes a payload
 * either to the audience handler or to the CleverTap handler, and each handler converts the string
 * map into a NotificationData. showNotification builds a notification that opens MainActivity with
 * the push values as extras, adds up to two action buttons, and sets sound, vibration and channel.
 * When an image or large icon URL is present, posting is handed to ImageLoadTask, whose tasks
 * download the bitmaps one after another onto the shared builder and then post. CleverTap pushes
 * also carry their raw payload as a Bundle, which is used for the impression event here and for
 * the click event in MainActivity.
 */
package io.solrelio.obledex.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;


import io.solrelio.obledex.MainActivity;
import io.solrelio.obledex.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    String logTag = "CLEVERTAP_TAG";

    /**
     * A payload counts as CleverTap's when it has the wzrk_pn key, whatever its value.
     */
    private boolean isCleverTapMessage(Map<String, String> payload) {
        return payload.containsKey("wzrk_pn");
    }

    private NotificationData buildAudienceData(Map<String, String> remoteMessage) {
        Random random = new Random();
        NotificationData data = new NotificationData();
        // The id is a random int from 0 to 998, carried as a string and parsed back with
        // Integer.parseInt when posting; posting with an id that is already showing replaces that
        // notification.
        data.notificationId = String.valueOf(random.nextInt(999));
        // Missing keys become empty strings rather than null, which showNotification relies on
        // when it calls isEmpty on title, body, action texts, image and largeIcon.
        data.uuid = remoteMessage.get("id") != null ? remoteMessage.get("id") : "";
        data.title = remoteMessage.get("title") != null ? remoteMessage.get("title") : "";
        data.body = remoteMessage.get("body") != null ? remoteMessage.get("body") : "";
        data.deepLink = remoteMessage.get("deep_link") != null ? remoteMessage.get("deep_link") : "";

        data.deepLinkText1 = remoteMessage.get("deep_link_text_1") != null ? remoteMessage.get("deep_link_text_1") : "";
        data.deepLinkUrl1 = remoteMessage.get("deep_link_url_1") != null ? remoteMessage.get("deep_link_url_1") : "";

        data.deepLinkText2 = remoteMessage.get("deep_link_text_2") != null ? remoteMessage.get("deep_link_text_2") : "";
        data.deepLinkUrl2 = remoteMessage.get("deep_link_url_2") != null ? remoteMessage.get("deep_link_url_2") : "";

        data.icon = remoteMessage.get("icon") != null ? remoteMessage.get("icon") : "";
        data.image = remoteMessage.get("image") != null ? remoteMessage.get("image") : "";
        data.largeIcon = remoteMessage.get("largeIcon") != null ? remoteMessage.get("largeIcon") : "";

        data.channelName = remoteMessage.get("channelName") != null ? remoteMessage.get("channelName") : "default";
        data.fallbackLink = remoteMessage.get("deep_link_url_2") != null ? remoteMessage.get("deep_link_url_2") : "";
        // A channelId in the payload wins; otherwise it is derived from channelName, e.g. "Promo
        // alerts" gives "Promo-channel".
        if (remoteMessage.get("channelId") != null) {
            data.channelId = remoteMessage.get("channelId");
        } else {
            data.channelId = data.getChannelId();
        }
        data.type = "audience";
        return data;
    }

    /**
     * Same mapping as buildAudienceData, except that uuid, title, body and channel name are read
     * from wzrk_acct_id, nt, nm and wzrk_cid.
     */
    private NotificationData buildCleverTapData(Map<String, String> remoteMessage) {
        Random random = new Random();
        NotificationData data = new NotificationData();
        data.notificationId = String.valueOf(random.nextInt(999));
        data.uuid = remoteMessage.get("wzrk_acct_id") != null ? remoteMessage.get("wzrk_acct_id") : "";
        data.title = remoteMessage.get("nt") != null ? remoteMessage.get("nt") : "";
        data.body = remoteMessage.get("nm") != null ? remoteMessage.get("nm") : "";
        data.deepLink = remoteMessage.get("deep_link") != null ? remoteMessage.get("deep_link") : "";

        data.deepLinkText1 = remoteMessage.get("deep_link_text_1") != null ? remoteMessage.get("deep_link_text_1") : "";
        data.deepLinkUrl1 = remoteMessage.get("deep_link_url_1") != null ? remoteMessage.get("deep_link_url_1") : "";

        data.deepLinkText2 = remoteMessage.get("deep_link_text_2") != null ? remoteMessage.get("deep_link_text_2") : "";
        data.deepLinkUrl2 = remoteMessage.get("deep_link_url_2") != null ? remoteMessage.get("deep_link_url_2") : "";

        data.icon = remoteMessage.get("icon") != null ? remoteMessage.get("icon") : "";
        data.image = remoteMessage.get("image") != null ? remoteMessage.get("image") : "";
        data.largeIcon = remoteMessage.get("largeIcon") != null ? remoteMessage.get("largeIcon") : "";

        data.channelName = remoteMessage.get("wzrk_cid") != null ? remoteMessage.get("wzrk_cid") : "default";
        data.fallbackLink = remoteMessage.get("deep_link_url_2") != null ? remoteMessage.get("deep_link_url_2") : "";
        if (remoteMessage.get("channelId") != null) {
            data.channelId = remoteMessage.get("channelId");
        } else {
            data.channelId = data.getChannelId();
        }
        // MainActivity.onNewIntent checks for this type before it reports a click.
        data.type = "clevertap";
        return data;
    }

    private Intent createContentIntent(NotificationData data, Bundle extras) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notificationId", data.notificationId);
        intent.putExtra("deep_link", data.deepLink);
        intent.putExtra("uuid", data.uuid);
        intent.putExtra("type", data.type);
        // Activities stacked above an existing MainActivity in the task are cleared when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A unique action per build makes each Intent differ under Intent.filterEquals, so
        // PendingIntent.getActivity with the same request code makes a new PendingIntent instead
        // of returning an earlier notification's one with its old extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));

        // Only the CleverTap path passes extras, and MainActivity needs this bundle to report the
        // click.
        if (extras != null) {
            intent.putExtra("cleverTapExtras", extras);
        }

        return intent;
    }


    // Picks a bundled raw sound resource (by id) matching the channel name
    private Uri getSoundUri(String soundName) {
        // Matching is a lowercase substring test checked in this order, so a name containing both
        // "milestone" and "promo" takes the first branch.
        if (soundName.toLowerCase().contains("milestone")) {
            return Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131689475");
        } else if (soundName.toLowerCase().contains("achievements")) {
            return Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131689474");
        } else if (soundName.toLowerCase().contains("promo")) {
            return Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131689473");
        } else if (soundName.toLowerCase().contains("transactional")) {
            return Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131689476");
        }
        else {
            // Any other name, including the builders' "default", gets the system's default
            // notification sound.
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
    }

    /**
     * Audience pushes pass no extras, so taps on them are not reported to CleverTap.
     */
    private void handleAudienceMessage(Map<String, String> payload) {
        NotificationData data = buildAudienceData(payload);
        io.flutter.Log.i("FIREBASE NOTIFICATION AUDIENCE DATA :: ", payload.toString());
        showNotification(data, null);
    }

    private void handleCleverTapMessage(Map<String, String> payload) {
        // Construct a new bundle to hold the CleverTap data
        Bundle ctPayload = new Bundle();
        // Copies every entry into a Bundle, the form that CleverTapAPI's push event methods take.
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            ctPayload.putString(entry.getKey(), entry.getValue());
        }

        // Extract data from the payload
        NotificationData data = buildCleverTapData(payload);
        io.flutter.Log.i("FIREBASE NOTIFICATION CLEVERTAP DATA :: ", payload.toString());
        showNotification(data, ctPayload);
        // Reported right after showNotification returns, when image downloads for this push may
        // still be pending.
        CleverTapAPI.getDefaultInstance(this).pushNotificationViewedEvent(ctPayload);
        Log.d(logTag, "handleCleverTapPushService: impression tracked");
    }


    /**
     * Builds the tap target of one action button, carrying that button's URL as deep_link. Request
     * codes 1 and 2 keep the two buttons apart from each other and from the content intent's 0. No
     * cleverTapExtras are added, so button taps are not reported as clicks.
     */
    private PendingIntent createActionIntent(String notificationId, String deepLink, String uuid, String type, int requestCode) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("deep_link", deepLink);
        intent.putExtra("uuid", uuid);
        intent.putExtra("type", type);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // FLAG_IMMUTABLE only exists from API 23 (M), so older versions get FLAG_ONE_SHOT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
        }
    }

    public void showNotification(NotificationData data, Bundle extras) {
        // Nothing is posted when both title and body are empty, e.g. a CleverTap payload that
        // lacks both nt and nm.
        if (data.title.isEmpty() && data.body.isEmpty()) {
            return;
        }

        Intent contentIntent = createContentIntent(data, extras);

        PendingIntent contentPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        // Worked out before the version branch, because the channel (O and later) and the builder
        // (before O) both need it.
        Uri uri = getSoundUri(data.channelName);

        io.flutter.Log.i("SOUND NAME :: ", data.channelName);
        io.flutter.Log.i("SOUND ID :: ", data.getChannelId());
        // On O and later the builder's channel id must match the channel created below for the
        // notification to be shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), data.getChannelId())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle(data.title)
                .setContentText(data.body)
                .setOnlyAlertOnce(true)
                .setColor(ContextCompat.getColor(this, R.color.red))
                .setContentIntent(contentPendingIntent);

        // Create and add actions to the notification builder
        if (!data.deepLinkText1.isEmpty()) {
            // A button is added only when its text is set; its URL may still be empty.
            PendingIntent actionIntent1 = createActionIntent(data.notificationId, data.deepLinkUrl1, data.uuid, data.type, 1);
            notificationBuilder.addAction(0, data.deepLinkText1, actionIntent1);
        }

        if (!data.deepLinkText2.isEmpty()) {
            PendingIntent actionIntent2 = createActionIntent(data.notificationId, data.deepLinkUrl2, data.uuid, data.type, 2);
            notificationBuilder.addAction(0, data.deepLinkText2, actionIntent2);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From O on, sound, vibration and importance belong to the channel, and creating a channel
        // whose id already exists does not change its sound or vibration, so the first settings
        // for an id stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(data.getChannelId(), data.channelName, NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build();
            // The pattern alternates wait and vibrate in milliseconds: wait 1 s, then vibrate 1 s.
            notificationChannel.setVibrationPattern(new long[]{1000, 1000});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(uri, audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            // Before O these settings go on the builder; the five-step pattern waits 1 s, vibrates
            // 1 s, waits 1 s, vibrates 1 s and waits 1 s.
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationBuilder.setChannelId(data.getChannelId());
            notificationBuilder.setSound(uri);
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        // Without images the notification is posted at once; otherwise ImageLoadTask posts it
        // after putting the bitmaps on the builder.
        if (data.image.isEmpty() && data.largeIcon.isEmpty()) {
            notificationManager.notify(Integer.parseInt(data.notificationId), notificationBuilder.build());
        } else {
            ImageLoadTask imageLoadTask;
            // When both URLs are set, the picture is fetched first and its task chains the large
            // icon download.
            if (!data.image.isEmpty()) {
                imageLoadTask = new ImageLoadTask(0, data.image, data, notificationManager, notificationBuilder);
            } else {
                imageLoadTask = new ImageLoadTask(1, data.largeIcon, data, notificationManager, notificationBuilder);
            }
            imageLoadTask.execute();
        }
    }

    /**
     * Downloads one bitmap off the main thread and applies it to the shared builder in
     * onPostExecute. Each chain of tasks ends in exactly one notify call, whether the downloads
     * succeed or fail.
     */
    public static class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        String imageUrl;
        NotificationData data;
        NotificationCompat.Builder builder;
        NotificationManager notificationManager;
        int imageKind; // 0 -> image, 1 -> largeIcon

        public ImageLoadTask(int kind, String imageUrl, NotificationData data, NotificationManager notificationManager, NotificationCompat.Builder builder) {
            this.imageKind = kind;
            this.imageUrl = imageUrl;
            this.builder = builder;
            this.notificationManager = notificationManager;
            this.data = data;
        }

        /**
         * The params are unused because the URL comes from the constructor; any IOException, such
         * as a malformed URL or a network error, leaves the result null.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                InputStream inputStream = (InputStream) url.getContent();
                // decodeStream returns null for data it cannot decode, which onPostExecute treats
                // the same as a failed download.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Both branches still go on to the large icon or to posting, so a failed picture only
         * leaves out the expanded style.
         */
        public void applyImage(Bitmap result, boolean fetched) {
            if (fetched) {
                // The expanded view repeats the title and uses the body as its summary line.
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(result).setBigContentTitle(data.title).setSummaryText(data.body));
                if (data.largeIcon.isEmpty()) {
                    notificationManager.notify(Integer.parseInt(data.notificationId), builder.build());
                } else {
                    ImageLoadTask imageLoadTask = new ImageLoadTask(1, data.largeIcon, data, notificationManager, builder);
                    imageLoadTask.execute();
                }
            } else {
                if (data.largeIcon.isEmpty()) {
                    notificationManager.notify(Integer.parseInt(data.notificationId), builder.build());
                } else {
                    ImageLoadTask imageLoadTask = new ImageLoadTask(1, data.largeIcon, data, notificationManager, builder);
                    imageLoadTask.execute();
                }
            }
        }

        /**
         * Ends the chain by posting the notification, with the icon only when it was fetched.
         */
        public void applyLargeIcon(Bitmap result, boolean fetched) {
            if (fetched) {
                builder.setLargeIcon(result);
                notificationManager.notify(Integer.parseInt(data.notificationId), builder.build());
            } else {
                notificationManager.notify(Integer.parseInt(data.notificationId), builder.build());
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            io.flutter.Log.i("AsyncTaskLoadImage", "onPostExecute: ");
            // onPostExecute runs on the main thread, which is where AsyncTask.execute must be
            // called for the chained large icon task.
            if (imageKind == 0) {
                applyImage(result, result != null);
            } else {
                applyLargeIcon(result, result != null);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> payload = remoteMessage.getData();
        io.flutter.Log.i("FIREBASE PUSH", "onMessageReceived");
        io.flutter.Log.i("REMOTE MESSAGE", payload.toString());
        try {
            // An empty data map, as in a message that only has a notification part, is ignored.
            if (payload.isEmpty()) return;

            // Audience messages are checked first, so a payload with source audienceNetwork and a
            // wzrk_pn key takes the audience path; payloads that match neither are dropped.
            if (payload.get("source") != null && payload.get("source").equals("audienceNetwork")) {
                io.flutter.Log.i("FIREBASE AUDIENCE", "Listening");
                handleAudienceMessage(payload);
            } else if (isCleverTapMessage(payload)) {
                handleCleverTapMessage(payload);
            }

        } catch (Throwable t) {
            io.flutter.Log.e("FCM EXCEPTION :: ", "Error parsing FCM message", t);
            t.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is not stored or sent anywhere in this class.
        super.onNewToken(token);
    }
}
