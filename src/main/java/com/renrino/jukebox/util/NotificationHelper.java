/*
 * Posts and removes a single ongoing text notification under a fixed id, keeping App's
 * notificationShowing flag in step with it. showNotification sets the flag, builds tap and swipe
 * broadcasts limited to this package, makes sure the channel exists and posts. dismiss clears the
 * flag and cancels the same id. The action strings and request codes match those in the playback
 * service's helper.
 */
package com.renrino.jukebox.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;

public class NotificationHelper {

    public static final String ACTION_LAUNCH_PLAYER = "launch_player";
    public static final String ACTION_NOTIFICATION_DISMISS_LISTENER = "dis_miss_listener";
    /**
     * A fixed id, so each show replaces the previous notification and dismiss cancels it.
     */
    public static final int NOTIFICATION_ID = 120;
    /**
     * A separate channel from the playback notification's "1".
     */
    private static final String CHANNEL_ID = "2";

    public static void dismiss(Context context) {
        // The flag is cleared before cancelling, so it reads false even if cancel finds nothing
        // posted.
        App.getInstance().notificationShowing = false;
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(NOTIFICATION_ID);
    }

    public static void showNotification(Context context, String title, String message) {
        App.getInstance().notificationShowing = true;
        Intent openIntent = new Intent();
        openIntent.setAction(ACTION_LAUNCH_PLAYER);
        openIntent.setPackage(context.getPackageName());
        // Request codes 1 and 2 with FLAG_UPDATE_CURRENT reuse any existing PendingIntent for the
        // same action and code, while keeping the two broadcasts apart.
        PendingIntent openPi = PendingIntent.getBroadcast(context, 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent swipeIntent = new Intent();
        swipeIntent.setAction(ACTION_NOTIFICATION_DISMISS_LISTENER);
        swipeIntent.setPackage(context.getPackageName());
        PendingIntent disPi = PendingIntent.getBroadcast(context, 2, swipeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // API 26 and above post nothing without a channel, which is created below.
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_dashboard)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(0)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setOngoing(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setDeleteIntent(disPi)
                .setContentIntent(openPi);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every show; creating a channel whose id already exists does not add a second
            // one.
            mNotifyMgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Posts only after the channel exists, using the fixed id.
        mNotifyMgr.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

}
