/*
 * Attaches TestFragment to a bare activity and checks the toast that each vertical swipe shows.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;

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

    @Test
    public void verticalSwipesAreNamed() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TestFragment fragment = new TestFragment();
        // commitNow attaches the fragment synchronously, so getView is not null below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // The move from 400 to 100 is reported as onSwipeUp, and the opposite move as Down.
        AppTestBase.swipe(fragment.getView(), 400, 100);
        assertEquals("onSwipeUp", ShadowToast.getTextOfLatestToast());
        AppTestBase.swipe(fragment.getView(), 100, 400);
        assertEquals("Down", ShadowToast.getTextOfLatestToast());
        // A short move is no swipe.
        AppTestBase.swipe(fragment.getView(), 100, 150);
        // The 50-pixel move showed no toast, so the count stays at two.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
