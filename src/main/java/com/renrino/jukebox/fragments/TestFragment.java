/*
 * Inflates the player layout and attaches a swipe listener to its root view. The listener shows a
 * short toast naming the direction, "Down" for a downward swipe and "onSwipeUp" for an upward one;
 * no playback or service is involved.
 */
package com.renrino.jukebox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrino.jukebox.R;
import com.renrino.jukebox.widgets.OnSwipeTouchListener;

public class TestFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.player_fragment, container, false);

        // Unlike PlayerFragment, the listener sits on the root view rather than on touchView, and
        // only the two vertical swipes are overridden.
        v.setOnTouchListener(new OnSwipeTouchListener(getActivity()){
            @Override
            public void onSwipeDown() {
                Toast.makeText(getActivity(), "Down", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSwipeUp() {
                Toast.makeText(getActivity(), "onSwipeUp", Toast.LENGTH_SHORT).show();
            }
        });
        return v;

    }
}
