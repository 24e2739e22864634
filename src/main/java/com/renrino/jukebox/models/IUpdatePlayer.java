/*
 * Callbacks a player pushes to its screen: seek bar progress and maximum, time strings, loaded
 * track, artwork and ad display.
 */
package com.renrino.jukebox.models;

import android.graphics.Bitmap;

public interface IUpdatePlayer {

    void seekBarSetProgress(int progress);

    void seekBarSetMax(int max);

    void onUpdate(Track track);


    void updateTime(String countdownString, String totalTimeString);

    void updateUI();

    void onLoadTrack(String name, Track track);

    void onLoadImage(Bitmap bitmap);

    void showAd();

}
