/*
 * Robolectric tests for the media notification, the media browser root and the mini player bar,
 * all driven through the running playback service from the base class. The helpers read the posted
 * notification and replay its pending intents either into the service's onStartCommand or as app
 * broadcasts, as the system would. The tests then check playback state, titles, icons, the player
 * screen, and that the content and delete intents are immutable and addressed to the app's
 * package.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Process;
import android.view.View;
import android.widget.ImageButton;

import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.fragments.PlayerFragment;
import com.renrino.jukebox.util.NotificationHelper;

import org.junit.Test;

/**
 * The media notification, the media browser root and the mini player bar.
 */
public class NotificationTest extends AppTestBase {

    /**
     * The notification is looked up under id 1 in the notification manager, with the service's
     * last foreground notification as the fallback.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(1);
        return posted != null ? posted : shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Hands a notification action's intent to the service, as the system would.
     */
    private void deliver(PendingIntent pendingIntent) {
        // The saved intent is passed with flags 0 and start id 1, and idling runs whatever the
        // service posts in response.
        service.onStartCommand(shadowOf(pendingIntent).getSavedIntent(), 0, 1);
        idle();
    }

    /**
     * Content and delete intents are sent as broadcasts instead of through onStartCommand.
     */
    private void broadcast(PendingIntent pendingIntent) {
        App.getInstance().sendBroadcast(shadowOf(pendingIntent).getSavedIntent());
        idle();
    }

    private static int icon(DashboardActivity dashboard, int id) {
        // The shadow tells which drawable resource the button's image was created from, which lets
        // play and pause icons be compared by id.
        return shadowOf(((ImageButton) dashboard.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationActionsControlPlaybackATapOpensThePlayerAndDismissalIsHeard() {
        DashboardActivity dashboard = startLoggedIn("notify@example.com");
        play(dashboard, 3, 0);
        Notification notification = notification();
        assertEquals("Morning Blue", notification.extras.getString(Notification.EXTRA_TITLE));
        // The action order is previous, play/pause, next, and the tests below use indexes 0 to 2
        // accordingly.
        assertEquals("Previous", notification.actions[0].title);
        assertEquals("Pause", notification.actions[1].title);
        assertEquals("Next", notification.actions[2].title);
        immutableAndForTheApp(notification);

        deliver(notification.actions[1].actionIntent);
        assertFalse(service.isPlaying());
        // The notification is fetched again because pausing replaces it, and the middle action's
        // icon then shows play.
        assertEquals(R.drawable.ic_song_play, notification().actions[1].getIcon().getResId());
        deliver(notification.actions[1].actionIntent);
        assertTrue(service.isPlaying());
        deliver(notification.actions[2].actionIntent);
        waitForReady();
        assertEquals("Copper Wire", text(dashboard, R.id.songTitle));
        deliver(notification.actions[0].actionIntent);
        waitForReady();
        assertEquals("Morning Blue", text(dashboard, R.id.songTitle));

        // Tapped while the player shows: the new player screen follows the service.
        broadcast(notification.contentIntent);
        deliver(notification.actions[2].actionIntent);
        waitForReady();
        assertEquals("Copper Wire", text(dashboard, R.id.songTitle));

        dashboard.onBackPressed();
        idle();
        // After back has left the player, a tap on the notification brings the player screen back.
        broadcast(notification.contentIntent);
        assertTrue(screen(dashboard) instanceof PlayerFragment);

        NotificationHelper.showNotification(App.getInstance(), "Jukebox", "Now playing");
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID);
        // The channel must exist in the manager for the notification to be shown.
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        immutableAndForTheApp(shown);
        assertTrue(App.getInstance().notificationShowing);
        broadcast(notification.deleteIntent);
        // The dismissal broadcast clears the app's showing flag and removes the notification.
        assertFalse(App.getInstance().notificationShowing);
        assertNull(shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID));
    }

    /**
     * The open and dismiss intents can't be filled in or redirected by whoever holds them.
     */
    private void immutableAndForTheApp(Notification notification) {
        // Both the content and delete intents are checked; each must be immutable and carry the
        // service's package.
        for (PendingIntent pendingIntent : new PendingIntent[]{notification.contentIntent, notification.deleteIntent}) {
            assertTrue(shadowOf(pendingIntent).isImmutable());
            assertEquals(service.getPackageName(), shadowOf(pendingIntent).getSavedIntent().getPackage());
        }
    }

    @Test
    public void theMediaBrowserRootIsForTheAppOnly() {
        // A request from the app's own package and uid gets the root id "Jukebox", while any other
        // package with uid 1000 gets null.
        assertEquals("Jukebox", service.onGetRoot(service.getPackageName(), Process.myUid(), null).getRootId());
        assertNull(service.onGetRoot("com.example.other", 1000, null));
    }

    @Test
    public void theMiniPlayerBarFollowsTheTrackAndItsPlayState() {
        DashboardActivity dashboard = startLoggedIn("bar@example.com");
        View bar = dashboard.findViewById(R.id.snack_bar);
        assertEquals(View.GONE, bar.getVisibility());
        play(dashboard, 3, 0);
        // The bar stays hidden while the player screen is open and appears after back.
        assertEquals(View.GONE, bar.getVisibility());
        dashboard.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Morning Blue", text(dashboard, R.id.snack_title));
        // While playing, the bar shows the pause icon; tapping it pauses and switches the icon to
        // play.
        assertEquals(R.drawable.ic_song_pause, icon(dashboard, R.id.snack_play_pause));

        dashboard.findViewById(R.id.snack_play_pause).performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_song_play, icon(dashboard, R.id.snack_play_pause));
        // A next action sent from the notification also updates the bar's title.
        deliver(notification().actions[2].actionIntent);
        assertEquals("Copper Wire", text(dashboard, R.id.snack_title));

        // Tapping the bar reopens the player and hides the bar again.
        bar.performClick();
        idle();
        assertTrue(screen(dashboard) instanceof PlayerFragment);
        assertEquals("Copper Wire", text(dashboard, R.id.songTitle));
        assertEquals(View.GONE, bar.getVisibility());
    }
}
