/*
 * Builds and updates the media notification that keeps MusicPlaybackService in the foreground.
 * buildNotification makes sure the channel exists, wires tap and swipe to package-local
 * broadcasts, and adds previous, play/pause and next buttons that start the service with its
 * control actions. The first build calls startForeground; later builds repost under the same id.
 * updatePlayState swaps only the play/pause button on the kept builder, and killNotification ends
 * the foreground state and resets the builder.
 */
package com.renrino.jukebox.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.activities.DashboardActivity;

public class NotificationHelper {

    /**
     * Notification id shared by startForeground, notify and updatePlayState, so each post replaces
     * the same notification.
     */
    private static final int MUSIC_SERVICE = 1;
    /**
     * Channel id for the playback notification, distinct from the "2" channel used by the util
     * helper.
     */
    private static final String MUSIC_CHANNEL = "1";
    private final MusicPlaybackService mService;
    private final NotificationManager mNotificationManager;

    public NotificationHelper(MusicPlaybackService service) {
        mService = service;
        mNotificationManager = (NotificationManager) mService
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * These numbers do three jobs: they are the switch keys in retrievePlaybackActions and each
     * PendingIntent's request code. ACTION_PLAY_PAUSE is also that button's index in the builder's
     * action list, which holds only because actions are added as previous (0), play/pause (1) and
     * next (2).
     */
    private static final int ACTION_PLAY_PAUSE = 1;
    private static final int ACTION_NEXT = 2;
    private static final int ACTION_PREV = 3;
    public static final String ACTION_LAUNCH_PLAYER = "launch_player";
    public static final String ACTION_NOTIFICATION_DISMISS_LISTENER = "dis_miss_listener";

    /**
     * Null until the first build and again after killNotification, so whether it is null decides
     * if the next build starts the foreground state or just reposts.
     */
    private NotificationCompat.Builder mNotificationBuilder = null;

    public void buildNotification(Context context, String title, String artist, boolean isPlaying, MediaSessionCompat.Token token) {
        // Channels exist only from API 26, so older versions post without one.
        if (isOreoOrHigher()) {
            createChannel();
        }

        Intent openIntent = new Intent();
        openIntent.setAction(ACTION_LAUNCH_PLAYER);
        openIntent.setPackage(context.getPackageName());
        // A tap sends a broadcast limited to this app's package instead of opening a screen
        // directly. Request codes 1 and 2 keep the open and dismiss PendingIntents apart.
        PendingIntent openPi = PendingIntent.getBroadcast(context, 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent swipeIntent = new Intent();
        swipeIntent.setAction(ACTION_NOTIFICATION_DISMISS_LISTENER);
        swipeIntent.setPackage(context.getPackageName());
        PendingIntent disPi = PendingIntent.getBroadcast(context, 2, swipeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // ACTION_NEXT + 2 is 4, which is the ACTION_PREV + 1 case in retrievePlaybackActions, so
        // the cancel button sends the stop action. Compact-view indices 0, 1 and 2 refer to the
        // three addAction calls in order.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService, MUSIC_CHANNEL)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_album_cover)
                .setContentTitle(title)
                .setContentText(artist)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDeleteIntent(disPi)
                .setContentIntent(openPi)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setCancelButtonIntent(retrievePlaybackActions(ACTION_NEXT + 2)))
                .addAction(new NotificationCompat.Action(
                        R.drawable.ic_song_previous, "Previous", retrievePlaybackActions(ACTION_PREV)))
                .addAction(new NotificationCompat.Action(
                        isPlaying ? R.drawable.ic_song_pause : R.drawable.ic_song_play, isPlaying ? "Pause" : "Play", retrievePlaybackActions(ACTION_PLAY_PAUSE)))
                .addAction(new NotificationCompat.Action(
                        R.drawable.ic_song_next, "Next", retrievePlaybackActions(ACTION_NEXT)));


        // The first post must go through startForeground to promote the service; later posts only
        // replace the notification under the same id.
        if (mNotificationBuilder == null) {
            mNotificationBuilder = notificationBuilder;
            mService.startForeground(MUSIC_SERVICE, mNotificationBuilder.build());
        } else {
            mNotificationBuilder = notificationBuilder;
            mNotificationManager.notify(MUSIC_SERVICE, mNotificationBuilder.build());
        }
    }

    public void killNotification() {
        // Passing true also removes the notification. Clearing the builder makes the next
        // buildNotification call startForeground again.
        mService.stopForeground(true);
        mNotificationBuilder = null;
    }

    public void updatePlayState(boolean isPlaying) {
        if (mNotificationBuilder != null && mNotificationManager != null) {
            // remove(int) removes by position, so index 1 drops the play/pause action, and add
            // puts the new one back in that slot. The replacement has no title, unlike the one
            // built in buildNotification. Nothing happens before the first build or after
            // killNotification.
            mNotificationBuilder.mActions.remove(ACTION_PLAY_PAUSE);
            mNotificationBuilder.mActions.add(ACTION_PLAY_PAUSE, new NotificationCompat.Action(isPlaying ? R.drawable.ic_song_pause : R.drawable.ic_song_play, null, retrievePlaybackActions(ACTION_PLAY_PAUSE)));

            mNotificationManager.notify(MUSIC_SERVICE, mNotificationBuilder.build());
        }
    }

    private PendingIntent getOpenIntent(Context context) {
        Intent openIntent = new Intent(context, DashboardActivity.class);
        return PendingIntent.getActivity(mService, 0, openIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent retrievePlaybackActions(int which) {

        // Every intent names MusicPlaybackService explicitly, so each button starts that service
        // with its action string.
        ComponentName service = new ComponentName(mService, MusicPlaybackService.class);

        switch (which) {
            case ACTION_PLAY_PAUSE:
                Intent pauseIntent = new Intent(MusicPlaybackService.TOGGLEPAUSE_ACTION);
                pauseIntent.setComponent(service);
                return PendingIntent.getService(mService, ACTION_PLAY_PAUSE, pauseIntent, 0);

            case ACTION_NEXT:
                Intent nextIntent = new Intent(MusicPlaybackService.NEXT_ACTION);
                nextIntent.setComponent(service);
                return PendingIntent.getService(mService, ACTION_NEXT, nextIntent, 0);

            case ACTION_PREV:
                Intent prevIntent = new Intent(MusicPlaybackService.PREVIOUS_ACTION);
                prevIntent.setComponent(service);
                return PendingIntent.getService(mService, ACTION_PREV, prevIntent, 0);

            // Value 4, reached only through the cancel button set in buildNotification.
            case ACTION_PREV + 1:
                Intent intent = new Intent(MusicPlaybackService.STOP_ACTION);
                intent.setComponent(service);
                return PendingIntent.getService(mService, ACTION_PREV + 1, intent, 0);

            // Any other value falls through to return null.
            default:
                break;
        }
        return null;
    }

    public static boolean isOreoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @RequiresApi(26)
    private void createChannel() {
        // Creates the channel only when the manager has none with this id.
        if (mNotificationManager.getNotificationChannel(MUSIC_CHANNEL) == null) {

            CharSequence name = App.getInstance().getString(R.string.app_name);

            // Low importance lets the notification post without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(MUSIC_CHANNEL, name, importance);

            mChannel.setDescription("");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            mNotificationManager.createNotificationChannel(mChannel);
        }
    }
}
