package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.util.HashList;
import com.koushikdutta.ion.Ion;
import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.activities.LoginSignupActivity;
import com.renrino.jukebox.fragments.PlayerFragment;
import com.renrino.jukebox.server.JukeboxServer;
import com.renrino.jukebox.service.MusicPlaybackService;
import com.renrino.jukebox.util.UserHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the server stand-in and does the host's part: Robolectric binds no real service, so the
 * app's MusicPlaybackService is created and registered for bindService before the first activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MusicPlaybackService service;

    @Before
    public void startHost() {
        JukeboxServer.start();
        // Creates the service and runs its onCreate.
        service = Robolectric.setupService(MusicPlaybackService.class);
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService for this component now connects with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlaybackService.class), service.onBind(null));
    }

    @After
    public void releasePlayer() {
        // Clears the static player so the next test starts without one.
        MusicPlaybackService.releasePlayer();
    }

    /**
     * Lets the image loads that the test started finish. Ion is one instance for the whole run and
     * reports each load on the main looper, which Robolectric empties after a test: a load whose
     * report is dropped stays pending, and a later load of the same image joins it and never ends.
     */
    @After
    public void finishImageLoads() throws ReflectiveOperationException {
        // Reads Ion's private field by name. If Ion renames it, this throws instead of waiting.
        Field pending = Ion.class.getDeclaredField("bitmapsPending");
        pending.setAccessible(true);
        HashList<?> loads = (HashList<?>) pending.get(Ion.getDefault(RuntimeEnvironment.getApplication()));
        waitFor("the image loads", () -> loads.size() == 0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; requests and image loads finish on
     * background threads.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 15 s. Each round runs the main looper, so results posted from background
        // threads are delivered.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short pause lets the background threads make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Starts the app from its launcher for a logged-in user and returns the dashboard it opens.
     */
    protected static DashboardActivity startLoggedIn(String email) {
        UserHelper.setLogin(true, email, false);
        return next(Robolectric.buildActivity(LoginSignupActivity.class).setup().get(), DashboardActivity.class);
    }

    /**
     * Creates the activity that the given one started last, after checking its class.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the expected and actual class names if the wrong screen was started.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String title(View row) {
        return ((TextView) row.findViewById(R.id.list_title)).getText().toString();
    }

    protected static int count(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    /**
     * Which of the dashboard's layouts (R.id.layout1 to layout5) is on screen.
     */
    protected static int shownLayout(Activity activity) {
        for (int id : new int[]{R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                return id;
            }
        }
        // 0 when none of the five is visible.
        return 0;
    }

    /**
     * Types into the top bar's search field and presses the keyboard's search key.
     */
    protected static void search(DashboardActivity dashboard, String text) {
        EditText field = dashboard.findViewById(R.id.search);
        field.setText(text);
        // Calls the field's editor listener with the search action, as the keyboard key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /**
     * A vertical fling on the view, from fromY to toY.
     */
    static void swipe(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        // Down, move and up over 20 ms. From 500 to 100 that is 400 px upward, far past both swipe
        // limits, so it reports a swipe up.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    protected static Fragment screen(DashboardActivity dashboard) {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Opens a recently added album from home and taps one of its tracks; returns the player once
     * the stream is ready. Home lists albums newest first: 0 "Comet Tails", 3 "Blue Hour" (tracks
     * "Morning Blue", "Copper Wire", "Slow Tide").
     */
    protected static PlayerFragment play(DashboardActivity dashboard, int album, int track) {
        // The album index counts rows in artist_list1, the recently added list.
        row(dashboard.findViewById(R.id.artist_list1), album).performClick();
        row(dashboard.findViewById(R.id.track_list1), track).findViewById(R.id.play).performClick();
        waitForReady();
        return (PlayerFragment) screen(dashboard);
    }

    /**
     * Waits until the player has loaded the stream and knows its duration.
     */
    protected static void waitForReady() {
        // A duration above 0 means the stream is prepared.
        waitFor("the stream", () -> MusicPlaybackService.mPlayer != null && MusicPlaybackService.mPlayer.getDuration() > 0);
    }

    /**
     * The view of a list row, once the list has that many rows and has laid them out.
     */
    protected static View row(RecyclerView list, int position) {
        waitFor("row " + position, () -> {
            // Rows arrive from the server, so the adapter may not have this many yet.
            if (list.getAdapter().getItemCount() <= position) {
                return false;
            }
            // Scrolls and forces a layout pass, because findViewHolderForAdapterPosition finds
            // only rows that are laid out.
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
