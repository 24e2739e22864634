package com.renrino.jukebox.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;

public class NotificationHelper {

    public static final String ACTION_LAUNCH_PLAYER = "launch_player";
    public static final String ACTION_NOTIFICATION_DIS_MISS_LISTENER = "dis_miss_listener";
    public static final int NOTIFICATION_ID = 120;

    /**
     * Clears the shared flag before cancelling, so it is reset even if the cancel fails.
     */
    public static void dismiss(Context context) {
        App.getInstance().notificationShowing = false;
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(NOTIFICATION_ID);
    }

    public static void showNotification(Context context, String title, String message) {
        App.getInstance().notificationShowing = true;
        Intent openIntent = new Intent();
        openIntent.setAction(ACTION_LAUNCH_PLAYER);
        // Uses the same actions and request codes as the service helper, so the same broadcast
        // receivers handle both notifications.
        PendingIntent openPi = PendingIntent.getBroadcast(context, 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent swipeIntent = new Intent();
        swipeIntent.setAction(ACTION_NOTIFICATION_DIS_MISS_LISTENER);
        PendingIntent disPi = PendingIntent.getBroadcast(context, 2, swipeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder without a channel id posts nothing on API 26 and above.
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context)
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
        mNotifyMgr.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

}
