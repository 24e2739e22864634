// Stand-in for ExoPlayer 2.9's SimpleExoPlayer, which the registry does not serve: a silent player
// that loads the media to learn its duration, then moves its position with the clock.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes no sound. prepare fetches the media on a background thread; listeners then get
 * STATE_BUFFERING and STATE_READY, or onPlayerError on failure. Once ready, a change of
 * playWhenReady is reported with STATE_READY, and while playWhenReady is set the position follows
 * SystemClock.elapsedRealtime(), capped at the duration; reaching the duration delivers
 * STATE_ENDED once. All callbacks arrive on the main looper. Call the methods
 * from the main thread.
 */
public class SimpleExoPlayer implements Player {

    // ExoPlayer's C.TIME_UNSET.
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();

    private boolean playWhenReady;
    private boolean released;
    private boolean ended;
    private long durationMs = TIME_UNSET;
    // The position at positionTimeMs (elapsedRealtime); it moves on from there while playing.
    private long positionMs;
    private long positionTimeMs = SystemClock.elapsedRealtime();
    // Identifies the latest prepare, so results of older loads are dropped.
    private int loadToken;

    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            ended = true;
            setPosition(durationMs);
            notifyStateChanged(loadToken, STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        // A listener added twice gets every event twice here. ExoPlayer keeps its listeners in a
        // set, so it delivers once.
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        setPosition(getCurrentPosition());
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        if (durationMs != TIME_UNSET && !ended) {
            notifyStateChanged(loadToken, STATE_READY);
        }
    }

    /**
     * There is only one window, so windowIndex is ignored.
     */
    public void seekTo(int windowIndex, long positionMs) {
        // Neither onSeekProcessed nor onPositionDiscontinuity is sent here, unlike ExoPlayer,
        // which reports each seek to its listeners.
        seekTo(positionMs);
    }

    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        if (durationMs != TIME_UNSET) {
            position = Math.min(position, durationMs);
        }
        setPosition(position);
        ended = false;
        scheduleEnd();
    }

    /**
     * Starts loading mediaSource in the background. The duration is unset until it has loaded.
     * resetState is ignored: the previous media's state is always dropped.
     */
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int token = ++loadToken;
        durationMs = TIME_UNSET;
        ended = false;
        handler.removeCallbacks(endRunnable);
        if (resetPosition) {
            setPosition(0);
        }
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deliverLoadResult(token, mediaSource.loadDurationMs(), null);
                } catch (IOException e) {
                    deliverLoadResult(token, TIME_UNSET, ExoPlaybackException.createForSource(e));
                } catch (RuntimeException e) {
                    deliverLoadResult(token, TIME_UNSET,
                            ExoPlaybackException.createForUnexpected(e));
                }
            }
        }, "SimpleExoPlayer loader");
        loader.setDaemon(true);
        loader.start();
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && durationMs != TIME_UNSET) {
            position += SystemClock.elapsedRealtime() - positionTimeMs;
        }
        return durationMs == TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /**
     * Stops all callbacks, including a load still in progress.
     */
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void deliverLoadResult(final int token, final long loadedDurationMs,
            final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released || token != loadToken) {
                    return;
                }
                if (error != null) {
                    for (Player.EventListener listener : listeners) {
                        if (released || token != loadToken) {
                            return;
                        }
                        listener.onPlayerError(error);
                    }
                    return;
                }
                // The position starts moving from here, not from the prepare call.
                setPosition(getCurrentPosition());
                durationMs = loadedDurationMs;
                scheduleEnd();
                notifyStateChanged(token, STATE_BUFFERING);
                notifyStateChanged(token, STATE_READY);
            }
        });
    }

    private void notifyStateChanged(int token, int playbackState) {
        for (Player.EventListener listener : listeners) {
            // A listener may release the player or prepare new media; stop delivering then.
            if (released || token != loadToken) {
                return;
            }
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        positionTimeMs = SystemClock.elapsedRealtime();
    }

    /**
     * Posts STATE_ENDED for when the position will reach the duration: now if it is already
     * there, otherwise only while playing.
     */
    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (released || ended || durationMs == TIME_UNSET) {
            return;
        }
        long remainingMs = durationMs - getCurrentPosition();
        if (playWhenReady || remainingMs == 0) {
            handler.postDelayed(endRunnable, remainingMs);
        }
    }
}
