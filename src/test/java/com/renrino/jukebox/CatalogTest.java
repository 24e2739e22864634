/*
 * Robolectric tests for the catalog screens inside the dashboard, each starting from a fresh
 * logged-in session. Taps on list rows or grid cells move between layouts, and the tests check the
 * shown layout, the state and ids saved in PrefHelper, and the rows that arrive asynchronously
 * from the test server. Playing a track and restarting checks the user's played-tracks section,
 * and stopping the server checks that many failed requests produce one error toast. Row and cell
 * indexes refer to the order the stub catalog returns.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.fragments.PlayerFragment;
import com.renrino.jukebox.server.JukeboxServer;
import com.renrino.jukebox.util.PrefHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Home, artist, album, all-artists and search screens against the catalog (stubs/catalog.txt):
 * an unpaid user sees the check1two artists 1 Copper Blue, 2 Velvet Harbor, 4 Blue Meadow Trio
 * (no albums) and 6 Paper Comets.
 */
public class CatalogTest extends AppTestBase {

    /**
     * Lists fill after their requests finish, so the row count is polled until it equals the
     * expected number.
     */
    private static void waitForRows(DashboardActivity dashboard, int listId, int rows) {
        waitFor(rows + " rows", () -> count(dashboard, listId) == rows);
    }

    @Test
    public void homeListsRecentArtistsAlbumsAndTheTracksTheUserPlayed() {
        DashboardActivity dashboard = startLoggedIn("home@example.com");
        assertEquals("Paper Comets", title(row(dashboard.findViewById(R.id.artist_list), 0)));
        assertEquals(4, count(dashboard, R.id.artist_list));
        assertEquals("Comet Tails", title(row(dashboard.findViewById(R.id.artist_list1), 0)));
        assertEquals(5, count(dashboard, R.id.artist_list1));
        View userTracks = dashboard.findViewById(R.id.layout_user_tracks);
        // Before the user has played anything, the played-tracks section stays invisible rather
        // than gone.
        assertEquals(View.INVISIBLE, userTracks.getVisibility());

        // Playing album row 3, track 1 records that track against this user, so a fresh dashboard
        // shows it first in the played-tracks list.
        play(dashboard, 3, 1);
        dashboard.onBackPressed(); // the album page
        idle();
        dashboard.onBackPressed(); // home
        // A second start reloads home from the server; the activity shown before it is not reused.
        DashboardActivity again = startLoggedIn("home@example.com");
        assertEquals("Copper Wire", title(row(again.findViewById(R.id.artist_list2), 0)));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_user_tracks).getVisibility());
    }

    @Test
    public void unreachableServerShowsOneErrorToast() {
        // With the server down every home request fails, and the test checks that they share a
        // single toast.
        JukeboxServer.stop();
        try {
            DashboardActivity dashboard = startLoggedIn("offline@example.com");
            waitFor("the failed requests", () -> toast() != null
                    && dashboard.findViewById(R.id.layout_user_tracks).getVisibility() == View.INVISIBLE);
            assertEquals(dashboard.getString(R.string.default_connection_error), toast());
            // The count stays at one even though several requests failed, so the error toast is
            // not repeated per request.
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            // The server is restarted in finally so a failed assertion does not leave later tests
            // without it.
            JukeboxServer.start();
        }
    }

    @Test
    public void artistPageShowsAlbumsAndBandTracksAndAnAlbumThereShowsItsTracks() {
        DashboardActivity dashboard = startLoggedIn("artist@example.com");
        // Row 3 of the recent-artists list is the artist with id 1, as the saved artist id
        // confirms.
        row(dashboard.findViewById(R.id.artist_list), 3).performClick();
        assertEquals(R.id.layout3, shownLayout(dashboard));
        assertEquals(PrefHelper.STATE_DASHBOARD_ARTIST, PrefHelper.getCurrentState());
        assertEquals(1, PrefHelper.getArtistId());
        // The artist's tracks are awaited first; the album rows are then read directly.
        waitForRows(dashboard, R.id.track_list, 5);
        assertEquals("Blue Hour", title(row(dashboard.findViewById(R.id.album_list), 0)));
        assertEquals("River Stones", title(row(dashboard.findViewById(R.id.album_list), 1)));

        row(dashboard.findViewById(R.id.album_list), 1).performClick();
        waitForRows(dashboard, R.id.track_list, 2);
        // ".mp3" is trimmed from titles.
        assertEquals("Fieldnotes", title(row(dashboard.findViewById(R.id.track_list), 1)));
    }

    @Test
    public void artistWithoutAlbumsShowsOnlyItsTracks() {
        DashboardActivity dashboard = startLoggedIn("noalbums@example.com");
        row(dashboard.findViewById(R.id.artist_list), 1).performClick();
        waitForRows(dashboard, R.id.track_list, 2);
        // An artist with no albums hides the album section entirely and shows the track-only
        // layout instead.
        assertEquals(View.GONE, dashboard.findViewById(R.id.album_layout).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.album_layout1).getVisibility());
        assertEquals("Meadow Reel", title(row(dashboard.findViewById(R.id.track_list), 0)));
    }

    @Test
    public void albumPageListsItsTracksWithPlayButtons() {
        DashboardActivity dashboard = startLoggedIn("album@example.com");
        row(dashboard.findViewById(R.id.artist_list1), 3).performClick();
        assertEquals(R.id.layout4, shownLayout(dashboard));
        assertEquals(PrefHelper.STATE_DASHBOARD_ALBUM, PrefHelper.getCurrentState());
        waitForRows(dashboard, R.id.track_list1, 3);
        RecyclerView tracks = dashboard.findViewById(R.id.track_list1);
        String[] names = {"Morning Blue", "Copper Wire", "Slow Tide"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], title(row(tracks, i)));
            assertTrue(row(tracks, i).findViewById(R.id.play) instanceof ImageButton);
            // App.tracks holds the same tracks in the same order as the list, and it becomes the
            // queue when one is played.
            assertEquals(names[i], App.getInstance().tracks.get(i).name);
        }

        // A one-track album (a single <track> in the reply) replaces the album opened before it.
        search(dashboard, "Lone");
        row(dashboard.findViewById(R.id.album_list_search), 0).performClick();
        waitForRows(dashboard, R.id.track_list1, 1);
        assertEquals("Only Song", title(row(tracks, 0)));
        // Loading the one-track album replaced the earlier three-track queue rather than adding to
        // it.
        assertEquals(1, App.getInstance().tracks.size());
    }

    @Test
    public void allArtistsGridOpensAnArtistPage() {
        DashboardActivity dashboard = startLoggedIn("grid@example.com");
        dashboard.findViewById(R.id.browseAll).performClick();
        assertEquals(R.id.layout5, shownLayout(dashboard));
        GridView grid = dashboard.findViewById(R.id.gridView1);
        waitFor("the artists", () -> grid.getAdapter().getCount() == 4);
        // A cell is built straight from the adapter with no recycled view, because the grid has
        // not laid out any children here.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Copper Blue", title(cell));

        // The item-click path records a distinct state, so back returns to the grid instead of
        // home.
        grid.performItemClick(cell, 0, 0);
        assertEquals(R.id.layout3, shownLayout(dashboard));
        assertEquals(PrefHelper.STATE_DASHBOARD_ALL_ARTISTS_ARTIST, PrefHelper.getCurrentState());
        waitForRows(dashboard, R.id.album_list, 2);
    }

    @Test
    public void searchFindsArtistsAlbumsAndSongsAndOpensEachKind() {
        DashboardActivity dashboard = startLoggedIn("search@example.com");
        search(dashboard, "Blue");
        assertEquals(R.id.layout2, shownLayout(dashboard));
        // The keyword is saved so the search screen can be rebuilt later.
        assertEquals("Blue", PrefHelper.getSearchKeyword());
        waitForRows(dashboard, R.id.artist_list_search, 2);
        waitForRows(dashboard, R.id.album_list_search, 2);
        waitForRows(dashboard, R.id.song_list1_search, 2);

        // Each result kind is opened from a fresh search, and each one records its own search
        // state.
        row(dashboard.findViewById(R.id.artist_list_search), 0).performClick();
        assertEquals(R.id.layout3, shownLayout(dashboard));
        assertEquals(PrefHelper.STATE_DASHBOARD_SEARCH_ARTISTS, PrefHelper.getCurrentState());
        waitForRows(dashboard, R.id.album_list, 2);

        search(dashboard, "Blue");
        row(dashboard.findViewById(R.id.album_list_search), 1).performClick();
        assertEquals(R.id.layout4, shownLayout(dashboard));
        assertEquals(PrefHelper.STATE_DASHBOARD_SEARCH_ALBUMS, PrefHelper.getCurrentState());
        waitForRows(dashboard, R.id.track_list1, 3);

        search(dashboard, "Blue");
        row(dashboard.findViewById(R.id.song_list1_search), 1).performClick();
        // Playing a song opens the player screen only once the track is ready.
        waitForReady();
        assertTrue(screen(dashboard) instanceof PlayerFragment);
        assertEquals("Blue Lantern", text(dashboard, R.id.songTitle));
        // The queue becomes the two songs the search found, not the album the song belongs to.
        assertEquals(2, App.getInstance().tracks.size());
    }

    @Test
    public void singleResultsAreShownToo() {
        DashboardActivity dashboard = startLoggedIn("single@example.com");
        // The lowercase keyword still matches capitalized names, and each result list holds
        // exactly one item.
        search(dashboard, "comet");
        waitForRows(dashboard, R.id.artist_list_search, 1);
        waitForRows(dashboard, R.id.album_list_search, 1);
        waitForRows(dashboard, R.id.song_list1_search, 1);
        assertEquals("Comet Tails", title(row(dashboard.findViewById(R.id.album_list_search), 0)));
    }
}
