/*
 * Robolectric tests for how the dashboard moves back through its screens and how it rebuilds a
 * screen from the state saved in PrefHelper. Each step taps a row, the on-screen back button or
 * system back, then checks the shown layout, the saved state and the back button's visibility. The
 * restart test saves one state at a time, starts a new dashboard, and checks the rebuilt layout
 * and its list.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.fragments.BrowseFragment;
import com.renrino.jukebox.fragments.DashboardFragment;
import com.renrino.jukebox.util.PrefHelper;

import org.junit.Test;

/**
 * Back navigation one level at a time, and the screen restored from the saved state.
 */
public class NavigationTest extends AppTestBase {

    /**
     * Fragment transactions and posted work triggered by back run only after the main looper is
     * idled, so checks must follow the idle call.
     */
    private static void back(DashboardActivity dashboard) {
        dashboard.onBackPressed();
        idle();
    }

    @Test
    public void backButtonAndSystemBackGoUpOneLevelAtATime() {
        DashboardActivity dashboard = startLoggedIn("back@example.com");
        View backButton = dashboard.findViewById(R.id.back_button);
        // On the home layout the back button is hidden, and it appears once any deeper page is
        // open.
        assertEquals(View.GONE, backButton.getVisibility());
        row(dashboard.findViewById(R.id.artist_list), 3).performClick();
        assertEquals(View.VISIBLE, backButton.getVisibility());
        // The on-screen button returns one level and resets the saved state to the plain
        // dashboard.
        backButton.performClick();
        assertEquals(R.id.layout1, shownLayout(dashboard));
        assertEquals(View.GONE, backButton.getVisibility());
        assertEquals(PrefHelper.STATE_DASHBOARD, PrefHelper.getCurrentState());

        search(dashboard, "blue");
        row(dashboard.findViewById(R.id.album_list_search), 0).performClick();
        assertEquals(R.id.layout4, shownLayout(dashboard));
        back(dashboard);
        assertEquals(R.id.layout2, shownLayout(dashboard));
        assertEquals(PrefHelper.STATE_DASHBOARD_SEARCH, PrefHelper.getCurrentState());
        back(dashboard);
        assertEquals(R.id.layout1, shownLayout(dashboard));
        back(dashboard);
        // Back from home leaves nothing to return to, so the activity finishes.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void anArtistFromAllArtistsGoesBackToTheGrid() {
        DashboardActivity dashboard = startLoggedIn("grid-back@example.com");
        dashboard.findViewById(R.id.browseAll).performClick();
        GridView grid = dashboard.findViewById(R.id.gridView1);
        waitFor("the artists", () -> grid.getAdapter().getCount() == 4);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        assertEquals(R.id.layout3, shownLayout(dashboard));
        back(dashboard);
        assertEquals(R.id.layout5, shownLayout(dashboard));
        assertEquals(PrefHelper.STATE_DASHBOARD_ALL_ARTISTS, PrefHelper.getCurrentState());
        back(dashboard);
        assertEquals(R.id.layout1, shownLayout(dashboard));
    }

    @Test
    public void thePlayerAndTheBrowseScreenReturnToTheDashboardScreenTheyCameFrom() {
        DashboardActivity dashboard = startLoggedIn("player-back@example.com");
        // Playing album row 3, track 2 opens the player over that album page.
        play(dashboard, 3, 2);
        back(dashboard);
        assertTrue(screen(dashboard) instanceof DashboardFragment);
        assertEquals(R.id.layout4, shownLayout(dashboard));
        // Returning from the player reloads the album page, whose three tracks arrive
        // asynchronously.
        waitFor("the album's tracks", () -> count(dashboard, R.id.track_list1) == 3);

        dashboard.findViewById(R.id.browse).performClick();
        idle();
        assertTrue(screen(dashboard) instanceof BrowseFragment);
        back(dashboard);
        assertEquals(R.id.layout4, shownLayout(dashboard));
    }

    @Test
    public void aRestartRebuildsTheSavedScreen() {
        // Each entry saves one screen state; layouts and lists at the same index hold the layout
        // and list expected after a restart.
        Runnable[] saves = {
                () -> PrefHelper.setStateSearch("blue"),
                () -> PrefHelper.setStateAlbum(1),
                () -> PrefHelper.setStateArtist(1),
                () -> PrefHelper.setStateSearchArtist(1, "blue"),
                () -> PrefHelper.setStateSearchAlbum(1, "blue"),
                () -> PrefHelper.setCurrentState(PrefHelper.STATE_DASHBOARD_ALL_ARTISTS),
                () -> PrefHelper.setStateAllArtistArtist(1),
                PrefHelper::resetCurrentState,
        };
        int[] layouts = {R.id.layout2, R.id.layout4, R.id.layout3, R.id.layout3, R.id.layout4,
                R.id.layout5, R.id.layout3, R.id.layout1};
        // A 0 means nothing is waited for, as with the all-artists grid; the other lists are
        // polled until they hold a row.
        int[] lists = {R.id.song_list1_search, R.id.track_list1, R.id.album_list, R.id.artist_list_search,
                R.id.song_list1_search, 0, R.id.album_list, R.id.artist_list};
        for (int i = 0; i < saves.length; i++) {
            // Each save overwrites the state left by the previous entry, and the last entry resets
            // it so the restart shows home.
            saves[i].run();
            DashboardActivity dashboard = startLoggedIn("restart@example.com");
            assertEquals("state " + i, layouts[i], shownLayout(dashboard));
            if (lists[i] != 0) {
                int list = lists[i];
                waitFor("the restored list " + i, () -> count(dashboard, list) > 0);
            }
            // Finishing each dashboard keeps it from carrying into the next iteration's start.
            dashboard.finish();
        }
    }
}
