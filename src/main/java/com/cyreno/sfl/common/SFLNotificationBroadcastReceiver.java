/*
 * Turns a received broadcast into a system notification: title, text and icon resource IDs come
 * from intent extras, and tapping the notification launches the activity class passed in the
 * intent. The notification ID from the extras is used as the pending intent's request code, as an
 * extra on the launch intent and in the notify call.
 */
package com.cyreno.sfl.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

/**
 * Posts a notification described by the extras of the received intent.
 */
public class SFLNotificationBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "SFLNotificationReceiver";

	/**
	 * Extra keys that the sender of the broadcast must use when filling the intent.
	 */
	public static final String MAIN_ACTIVITY_CLASS_KEY = "MainActivityClassKey";
	public static final String CONTENT_TITLE_STRING_KEY = "ContentTitlesKey";
    public static final String CONTENT_TEXT_STRING_KEY = "ContentTextKey";
    public static final String SMALL_ICON_ID_KEY = "SmallIconKey";
    public static final String NOTIFICATION_ID_KEY = "NotificationIDKey";
    public static final String LARGE_ICON_ID_KEY = "LargeIconKey";

    @SuppressLint("NewApi")
	@SuppressWarnings("boxing")
	@Override
	public void onReceive(Context context, Intent intentReceivedByBroadcastReceiver) {
        Class mainActivityClass = (Class) intentReceivedByBroadcastReceiver.getSerializableExtra(MAIN_ACTIVITY_CLASS_KEY);
        String contentTitle = intentReceivedByBroadcastReceiver.getStringExtra(CONTENT_TITLE_STRING_KEY);
        String contentText = intentReceivedByBroadcastReceiver.getStringExtra(CONTENT_TEXT_STRING_KEY);
        int smallIconId = intentReceivedByBroadcastReceiver.getIntExtra(SMALL_ICON_ID_KEY, 0);
        // A missing ID falls back to -1, which is still used for posting.
        int notificationID = intentReceivedByBroadcastReceiver.getIntExtra(NOTIFICATION_ID_KEY, -1);
        int largeIconID = intentReceivedByBroadcastReceiver.getIntExtra(LARGE_ICON_ID_KEY, 0);

        // Title, text and a positive small icon ID are required; if any is missing it logs and
        // posts nothing, while the large icon is optional.
        if (contentTitle == null || contentText == null || smallIconId <= 0) {
			Log.e(TAG, "Error: Missing a required component");
			return;
		}

        Intent notifyIntent = new Intent(context, mainActivityClass);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra(NOTIFICATION_ID_KEY, notificationID);

		// Using the notification ID as request code keeps pending intents for different IDs
		// distinct; with flags 0 an existing matching PendingIntent is returned as is.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notifyIntent, 0);
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setSmallIcon(smallIconId);
        if (largeIconID > 0) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconID));
        }
        notificationBuilder.setTicker(contentText);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);

        Notification notification;
        // build() is available from Jelly Bean on; older versions fall back to getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.build();
        } else {
            notification = notificationBuilder.getNotification();
        }
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        notification.defaults = Notification.DEFAULT_ALL;  // alert user/make some noise
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same ID replaces the earlier notification rather than adding
		// another.
		notificationManager.notify(notificationID, notification);
	}
}
