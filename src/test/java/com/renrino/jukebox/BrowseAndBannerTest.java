/*
 * Robolectric tests that sign a user in through the shared base class, then drive the browse
 * screen's artist grid and the dashboard's banner ad. The grid test polls until the artists and
 * each cell's avatar have arrived from the test server. The banner test waits for the ad to be
 * wired and drawn, taps it, and inspects the intent that the tap launched.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.fragments.BrowseFragment;

import org.junit.Test;

/**
 * The browse screen's artist grid and the banner ad.
 */
public class BrowseAndBannerTest extends AppTestBase {

    @Test
    public void browseShowsTheArtistsAndTheirLoadedAvatars() {
        DashboardActivity dashboard = startLoggedIn("browse@example.com");
        dashboard.findViewById(R.id.browse).performClick();
        idle();
        assertTrue(screen(dashboard) instanceof BrowseFragment);
        GridView grid = screen(dashboard).getView().findViewById(R.id.gridView1);
        // The artist list loads asynchronously, so the adapter count is polled instead of being
        // asserted once.
        waitFor("the artists", () -> grid.getAdapter().getCount() == 4);
        for (int i = 0; i < 4; i++) {
            int position = i;
            // Each loaded avatar refreshes the grid, whose cell then shows the server's image.
            waitFor("avatar " + i, () -> {
                // Measuring and laying out again at the grid's current size makes it rebuild its
                // cells from the adapter, so getChildAt sees the latest drawable rather than a
                // cell built before the image arrived.
                grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
                grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
                ImageView avatar = grid.getChildAt(position).findViewById(R.id.list_avatar);
                // The 64-pixel width is what tells the loaded avatar apart from any other bitmap
                // the cell might hold.
                return avatar.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64;
            });
        }
        assertEquals("Copper Blue", title(grid.getChildAt(0)));
    }

    @Test
    public void theBannerShowsTheFeedsImageAndATapOpensItsLink() {
        DashboardActivity dashboard = startLoggedIn("banner@example.com");
        ImageView ad = dashboard.findViewById(R.id.adView);
        // The click listener and the image are set asynchronously and separately, so each is
        // polled before the tap.
        waitFor("the ad", ad::hasOnClickListeners);
        waitFor("the ad image", () -> ad.getDrawable() != null);
        ad.performClick();
        // The shadow records the started intent instead of opening a browser, so its action, URL
        // and category can be checked.
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.jukebox-site.example/", open.getDataString());
        assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
