package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.renrino.jukebox.fragments.TestFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * TestFragment names each vertical swipe on its view in a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class TestFragmentTest {

    private static void swipe(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void verticalSwipesAreNamed() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TestFragment fragment = new TestFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        swipe(fragment.getView(), 400, 100);
        assertEquals("onSwipeUp", ShadowToast.getTextOfLatestToast());
        swipe(fragment.getView(), 100, 400);
        assertEquals("Down", ShadowToast.getTextOfLatestToast());
        // A short move is no swipe.
        swipe(fragment.getView(), 100, 150);
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
