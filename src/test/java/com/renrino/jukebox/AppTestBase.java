package com.renrino.jukebox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.activities.LoginSignupActivity;
import com.renrino.jukebox.server.JukeboxServer;
import com.renrino.jukebox.service.MusicPlaybackService;
import com.renrino.jukebox.util.UserHelper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        service = Robolectric.setupService(MusicPlaybackService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlaybackService.class), service.onBind(null));
    }

    @After
    public void releasePlayer() {
        MusicPlaybackService.releasePlayer();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; requests and image loads finish on
     * background threads.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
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
        LoginSignupActivity launcher = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
    }

    /**
     * The view of a list row, once the list has that many rows and has laid them out.
     */
    protected static View row(RecyclerView list, int position) {
        waitFor("row " + position, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
