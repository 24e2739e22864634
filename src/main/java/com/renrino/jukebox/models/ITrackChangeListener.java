/*
 * Callbacks for a track change and for toggling equalizer mode.
 */
package com.renrino.jukebox.models;

public interface ITrackChangeListener {

    void updateEqualizer(boolean modeFlag);

    void onChange();
}
