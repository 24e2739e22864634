/*
 * Keeps process-wide state on the Application: the play queue that screens fill and shuffle, the
 * track now playing, and a binding to MusicPlaybackService that is made on first use. onCreate
 * stores the instance that getInstance and showToast read, so neither works before the Application
 * is created. getService only starts the binding, and the service arrives in onServiceConnected on
 * a later main-looper turn, so callers must handle a null result.
 */
package com.renrino.jukebox;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.renrino.jukebox.models.Track;
import com.renrino.jukebox.service.MusicPlaybackService;
import com.renrino.jukebox.util.PrefHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Application: holds the shared play queue and the binding to MusicPlaybackService.
 */
public class App extends Application {

    /**
     * Set in onCreate; getInstance returns it as is and showToast uses it as the Toast context.
     */
    private static App instance;

    public Handler mainHandler;
    public ArrayList<Track> tracks = new ArrayList<>();
    public Track currentPlayingTrack;
    public boolean notificationShowing;
    public boolean showAd;

    private MusicPlaybackService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        // Only stores the service; bound was already set in getService from bindService's return
        // value.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MusicPlaybackService.MusicPlaybackServiceBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both means the next getService call binds again.
            service = null;
            bound = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static App getInstance() {
        return instance;
    }

    public static void showToast(String message) {
        Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
    }

    public void clearTracks() {
        tracks.clear();
    }

    public void addTrack(Track track) {
        tracks.add(track);
    }

    public void addTrack(ArrayList<Track> list) {
        tracks.addAll(list);
    }

    public void shuffle() {
        Collections.shuffle(tracks);
    }

    /**
     * Returns the bound service. When not bound it starts binding, and returns null until the
     * connection arrives.
     */
    public MusicPlaybackService getService() {
        // bindService returns false when the service can't be bound, so bound stays false and the
        // next call tries again.
        if (!bound) {
            bound = bindService(new Intent(this, MusicPlaybackService.class), connection, Context.BIND_AUTO_CREATE);
        }
        return service;
    }

    public void doUnbindService() {
        if (bound) {
            unbindService(connection);
            bound = false;
            // After this, getService returns null until a new connection arrives.
            service = null;
        }
    }

    /**
     * Called on each new track: a non-subscriber gets an ad.
     */
    public void changeMusic() {
        // The saved subscription is read again on each call, so a change to it shows from the next
        // track.
        showAd = !PrefHelper.hasSubscription();
        MusicPlaybackService.showAd();
    }
}
