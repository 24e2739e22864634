/*
 * Callbacks fired after a model's image loads; the type code passed to the parse methods selects
 * which one.
 */
package com.renrino.jukebox.models;

public interface ImageUpdate {
    void onUpdateArtists();

    void onUpdateRecent();

    void onUpdatePlaylist();

    void onSearchArtists();

    void onSearchSongs();

    void onUpdateAlbum();

    void onUpdateTrack();


    void onSearchAlbum();

    void onUpdateArtistsImage(long currentSession);
}
