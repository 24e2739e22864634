/*
 * Robolectric tests for the player screen and MusicPlaybackService, using the three-track album
 * whose durations the class comment lists. Time is advanced on the main looper so the service's
 * periodic updates, track completion and posted results run in order. The tests cover the play
 * controls, seeking, wrap-around and shuffle, a failed stream, artwork that arrives late, the ad
 * flag, and the swipe-up queue with its search and add-to-playlist.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.models.Track;
import com.renrino.jukebox.service.MusicPlaybackService;
import com.renrino.jukebox.util.PrefHelper;

import java.time.Duration;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The player screen and MusicPlaybackService with the album "Blue Hour": 0 "Morning Blue" (95 s),
 * 1 "Copper Wire" (120 s), 2 "Slow Tide" (64 s).
 */
public class PlaybackTest extends AppTestBase {

    private static void pass(Duration time) {
        // Advancing the main looper's clock runs every delayed task that falls due within the
        // duration, including the service's periodic refresh.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void tap(DashboardActivity dashboard, int id) {
        dashboard.findViewById(id).performClick();
        // Changing track loads it asynchronously, so each tap waits until the new track is ready.
        waitForReady();
    }

    private static boolean shown(DashboardActivity dashboard, int id) {
        return dashboard.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTappedTrackStreamsAndTheControlsDriveIt() {
        DashboardActivity dashboard = startLoggedIn("play@example.com");
        play(dashboard, 3, 0);
        assertEquals("Morning Blue", text(dashboard, R.id.songTitle));
        // The indicator shows the track after the current one, and it wraps to the first track
        // when the last is playing.
        assertEquals("NEXT\nCopper Wire", text(dashboard, R.id.bottom_next_indicator));
        SeekBar seekBar = dashboard.findViewById(R.id.seekBar);
        // The seek bar counts whole seconds: 95 s gives max 95, shown as "1:35".
        assertEquals(95, seekBar.getMax());
        assertEquals("1:35", text(dashboard, R.id.time2));
        assertTrue(shown(dashboard, R.id.pause));

        // The service refreshes the seek bar and the times about once a second.
        pass(Duration.ofMillis(10500));
        // After 10.5 s the progress is 10, so partial seconds are dropped.
        assertEquals(10, seekBar.getProgress());
        assertEquals("0:10", text(dashboard, R.id.time1));

        dashboard.findViewById(R.id.pause).performClick();
        assertFalse(service.isPlaying());
        assertTrue(shown(dashboard, R.id.play));
        pass(Duration.ofSeconds(5));
        // Paused, five more seconds leave the progress at 10.
        assertEquals(10, seekBar.getProgress());
        dashboard.findViewById(R.id.play).performClick();
        assertTrue(service.isPlaying());
        assertTrue(shown(dashboard, R.id.pause));

        // Calling the listener with fromUser true seeks the player: 60 on the bar becomes 60000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60, true);
        assertEquals(60000, MusicPlaybackService.mPlayer.getCurrentPosition());
        dashboard.findViewById(R.id.playAgain).performClick();
        assertEquals(0, MusicPlaybackService.mPlayer.getCurrentPosition());

        // Back on the album page the service no longer drives the player's views.
        dashboard.onBackPressed();
        idle();
        // The progress is sampled, then compared after three seconds to show updates stopped.
        int progress = seekBar.getProgress();
        pass(Duration.ofSeconds(3));
        assertEquals(progress, seekBar.getProgress());

        // The system destroys the service: the player goes with it.
        service.onDestroy();
        assertNull(MusicPlaybackService.mPlayer);
    }

    @Test
    public void nextAndPreviousWrapAroundAndAnEndedTrackPlaysTheNext() {
        DashboardActivity dashboard = startLoggedIn("wrap@example.com");
        play(dashboard, 3, 2);
        // Track 2 is last, so next wraps to track 0 and prev from 0 wraps back to 2.
        assertEquals("NEXT\nMorning Blue", text(dashboard, R.id.bottom_next_indicator));
        tap(dashboard, R.id.next);
        assertEquals("Morning Blue", text(dashboard, R.id.songTitle));
        tap(dashboard, R.id.prev);
        assertEquals("Slow Tide", text(dashboard, R.id.songTitle));
        assertEquals(2, MusicPlaybackService.currentTrack);

        // "Slow Tide" lasts 64 s, so 65 s lets it end; completion plays the next track, which
        // wraps to index 0.
        pass(Duration.ofSeconds(65));
        waitForReady();
        assertEquals("Morning Blue", text(dashboard, R.id.songTitle));
        assertEquals(0, MusicPlaybackService.currentTrack);

        tap(dashboard, R.id.shuffle);
        HashSet<String> names = new HashSet<>();
        for (Track track : App.getInstance().tracks) {
            names.add(track.name);
        }
        // Shuffle keeps the same three tracks, and currentTrack is the shuffled index of the track
        // on screen.
        assertEquals(new HashSet<>(java.util.Arrays.asList("Morning Blue", "Copper Wire", "Slow Tide")), names);
        assertEquals(App.getInstance().tracks.get(MusicPlaybackService.currentTrack).name, text(dashboard, R.id.songTitle));
    }

    @Test
    public void aFailedStreamSaysUnableToConnect() {
        DashboardActivity dashboard = startLoggedIn("fail@example.com");
        play(dashboard, 3, 0);
        tap(dashboard, R.id.next);
        Bundle missing = new Bundle();
        // Track id 999 gets no stream from the test server, so playback reports the error toast.
        missing.putString(MusicPlaybackService.TRACK_ID, "999");
        missing.putString(MusicPlaybackService.TRACK_NAME, "Missing");
        missing.putInt(MusicPlaybackService.TRACK_NUMBER, 0);
        MusicPlaybackService.playMusic(missing);
        waitFor("the error", () -> "Unable to connect!".equals(toast()));
        // The new track did not overwrite the queue entry that was playing.
        assertEquals("Copper Wire", App.getInstance().tracks.get(1).name);
    }

    @Test
    public void artworkArrivingAfterASkipIsNotPutOnTheNextTrack() throws InterruptedException {
        DashboardActivity dashboard = startLoggedIn("art@example.com");
        // "Blue Meadow Trio": two tracks without an album, shown with the band's logo.
        row(dashboard.findViewById(R.id.artist_list), 1).performClick();
        row(dashboard.findViewById(R.id.track_list), 0).performClick();
        waitForReady();
        Track noCover = App.getInstance().tracks.get(0);
        waitFor("the list's logos", () -> noCover.bitmap != null);
        // "Meadow Reel" stands for a track without artwork.
        noCover.imageUrl = null;
        noCover.bitmap = null;
        dashboard.findViewById(R.id.next).performClick();
        Thread.sleep(1000); // "Porch Light Waltz"'s logo loads; its result waits for the main looper
        dashboard.findViewById(R.id.next).performClick();
        idle();
        // The queue has two tracks, so two nexts return to the first one, and the logo loaded for
        // the track in between must not be stored on it.
        assertSame(noCover, App.getInstance().currentPlayingTrack);
        assertNull(noCover.bitmap);
    }

    @Test
    public void aNewTrackFlagsAnAdThatThePlayerClearsForNonSubscribersOnly() {
        DashboardActivity dashboard = startLoggedIn("ad@example.com");
        play(dashboard, 3, 0);
        dashboard.findViewById(R.id.next).performClick();
        // Changing track sets the ad flag at once; the player clears it once posted work runs for
        // a non-subscriber.
        assertTrue(App.getInstance().showAd);
        idle();
        assertFalse(App.getInstance().showAd);

        // Once a subscription has started, changing track leaves the flag false.
        PrefHelper.subscriptionStarted(true);
        dashboard.findViewById(R.id.next).performClick();
        assertFalse(App.getInstance().showAd);
    }

    private static PopupWindow queue() {
        // The queue opens as a popup window, and the latest one the application shadow recorded is
        // taken.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void swipingUpShowsTheQueueAndATappedTrackPlays() {
        DashboardActivity dashboard = startLoggedIn("queue@example.com");
        play(dashboard, 3, 0);
        // Swiping from y 400 up to 100 on the touch view opens the queue.
        swipe(dashboard.findViewById(R.id.touchView), 400, 100);
        PopupWindow popup = queue();
        assertTrue(popup.isShowing());
        RecyclerView tracks = popup.getContentView().findViewById(R.id.currentTracks);
        assertEquals(3, tracks.getAdapter().getItemCount());
        // The playing track's row is marked selected.
        assertTrue(row(tracks, 0).isSelected());

        row(tracks, 2).performClick();
        waitForReady();
        assertEquals("Slow Tide", text(dashboard, R.id.songTitle));
        // Choosing a track plays it and closes the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void theQueueCanBeSearchedAndTheTrackAddedToThePlaylist() {
        DashboardActivity dashboard = startLoggedIn("queue-search@example.com");
        play(dashboard, 3, 0);
        // Searching while the player is shown filters the queue popup, and the popup's row plays
        // the matching track.
        search(dashboard, "copper");
        RecyclerView found = queue().getContentView().findViewById(R.id.currentTracks);
        assertEquals(1, found.getAdapter().getItemCount());
        row(found, 0).performClick();
        waitForReady();
        assertEquals("Copper Wire", text(dashboard, R.id.songTitle));
        assertEquals(1, MusicPlaybackService.currentTrack);

        search(dashboard, "zzz");
        // A keyword with no match shows a toast instead of an empty queue.
        assertEquals("Couldn't find search item!", toast());

        dashboard.findViewById(R.id.addToPlayList).performClick();
        // The playlist reply shows up only in the HttpTask log, so the logs are polled for its
        // message.
        waitFor("the playlist reply", () -> ShadowLog.getLogsForTag("HttpTask").stream()
                .anyMatch(log -> log.msg != null && log.msg.contains("Track added to playlist")));
    }
}
