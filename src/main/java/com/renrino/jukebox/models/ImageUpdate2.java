package com.renrino.jukebox.models;

public interface ImageUpdate2 {
    void onUpdateArtistsImage(long currentSession);
}
