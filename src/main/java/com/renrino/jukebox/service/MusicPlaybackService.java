/*
 * Runs audio playback as an Android media browser service that is both bound and started. Commands
 * arrive as broadcasts, start intents or media-session transport callbacks, and all of them end in
 * handleCommandIntent or the play, pause, next and previous methods. Starting a track builds a
 * stream URL from the current server. playMedia then creates a fresh ExoPlayer and media session,
 * loadMedia prepares a streamed source, and a background task fetches the artwork, which is
 * applied only if the same track is still current. Shared state lives in isPlaying, the static
 * mPlayer and the static currentTrack index into App's track list. A ready player starts a
 * once-per-second progress push to the IUpdatePlayer callback, and an ended player advances to the
 * next track.
 */
package com.renrino.jukebox.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.config.ServersList;
import com.renrino.jukebox.models.ITrackChangeListener;
import com.renrino.jukebox.models.IUpdatePlayer;
import com.renrino.jukebox.models.Track;
import com.renrino.jukebox.util.TaskHelper;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;

/**
 * The service registers itself as the listener of each new player in playMedia, so
 * onPlayerStateChanged and onPlayerError receive that player's events.
 */
public class MusicPlaybackService extends MediaBrowserServiceCompat implements Player.EventListener {

    public static final String TAG = "Check1two";
    /**
     * Broadcast actions registered in onCreate with a not-exported receiver, so only broadcasts
     * from this app, such as those sent by playMusic, showAd and updateUI, reach
     * handleCommandIntent.
     */
    public static final String CMD_PLAY_NEW_MUSIC = "com.renrino.jukebox.cmd_new_music";
    public static final String CMD_UPDATE_UI = "com.renrino.jukebox.cmd_update_ui";
    public static final String CMD_PLAY = "com.renrino.jukebox.cmd_play";
    public static final String CMD_PAUSE = "com.renrino.jukebox.cmd_pause";
    public static final String CMD_SHOW_AD = "com.renrino.jukebox.cmd_show_ad";

    /**
     * Extra keys read for CMD_PLAY_NEW_MUSIC. TRACK_ID must be a decimal string, because it goes
     * through Long.parseLong, which throws NumberFormatException on null or non-numeric text.
     * TRACK_NUMBER is read as an int and TRACK_ALBUM_ID as a long.
     */
    public static final String TRACK_NAME = "track_name";
    public static final String TRACK_ID = "track_id";
    public static final String TRACK_NUMBER = "track_number";
    public static final String TRACK_IMAGE = "track_image";
    public static final String TRACK_ALBUM_ID = "track_album_id";

    /**
     * Both fields are reset to zero before every seek that uses them, so each load and each
     * playAgain starts at position 0 of window 0.
     */
    private int mCurrentWindow = 0;
    private long mPlaybackPosition = 0;
    /**
     * The most recently built stream URL, overwritten on every new track, skip and error retry.
     */
    String encodedUrl;
    /**
     * The service's own play flag. It is not read back from the player: loadMedia sets it true and
     * setPlayPause flips it. play, pause and toggle test it, and the progress loop stops once it
     * is false.
     */
    public boolean isPlaying;
    /**
     * Holds either a fresh Track built from intent extras or, after a skip, the list's own entry.
     * The artwork callbacks compare it by reference to decide whether a bitmap still applies.
     */
    public Track currentPlayingTrack;

    /**
     * Static index into App.getInstance().tracks. The next and previous index arithmetic and
     * getCurrentPlayingTrack all read it.
     */
    public static int currentTrack;


    /**
     * Created in onCreate. Play, pause, toggle and updateNotification call it, and onDestroy calls
     * killNotification on it.
     */
    private NotificationHelper mNotificationHelper;
    /**
     * The single UI listener. It is null while no screen has registered, and every use is
     * null-checked.
     */
    IUpdatePlayer callback;
    /**
     * Receives onChange when the track or its artwork changes, and updateEqualizer whenever
     * setPlayPause changes the play flag.
     */
    ITrackChangeListener callbackTrackChange;

    /**
     * Stays null until the first playMedia, which replaces it each time. updateNotification reads
     * its token, so notifications depend on playMedia having run at least once.
     */
    MediaSessionCompat mediaSession;

    /**
     * Static so that the static releasePlayer can reach it. It is null between releasePlayer and
     * the next playMedia.
     */
    public static SimpleExoPlayer mPlayer;

    /**
     * stringForTime reuses this builder and its formatter for every time label instead of
     * allocating new ones.
     */
    private StringBuilder formatBuilder;
    /**
     * Posts the once-per-second progress runnable started by setProgress.
     */
    private Handler handler;
    private Handler handler1;
    Formatter formatter;

    /**
     * Server rotation used for stream URLs. It is configured in onCreate, and getEncodedUrl takes
     * its current server.
     */
    private ServersList serversList;

    /**
     * Replaces any earlier callback, so only the most recently attached screen receives updates.
     */
    public void setCallback(IUpdatePlayer callback) {
        this.callback = callback;
    }

    /**
     * Clears the callback if it is still the given one; a newer player screen may have set its
     * own already.
     */
    public void removeCallback(IUpdatePlayer callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setTrackChangeListener(ITrackChangeListener callbackTrackChange) {
        this.callbackTrackChange = callbackTrackChange;
    }

    /**
     * Registered in onCreate next to the CMD_ actions. No branch of handleCommandIntent matches
     * STOP_ACTION, so that intent reaches the final MediaButtonReceiver.handleIntent call.
     */
    public static final String PREVIOUS_ACTION = "com.renrino.jukebox.player.previous";
    public static final String STOP_ACTION = "com.renrino.jukebox.player.stop";
    public static final String NEXT_ACTION = "com.renrino.jukebox.player.next";
    public static final String TOGGLEPAUSE_ACTION = "com.renrino.jukebox.player.togglepause";
    public static final String PAUSE_ACTION = "com.renrino.jukebox.player.pause";

    /**
     * getService returns this very instance, so a bound activity can call play, pause, setCallback
     * and the other public methods directly.
     */
    private final IBinder binder = new MusicPlaybackServiceBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String s, int i, @Nullable Bundle bundle) {
        if (TextUtils.equals(s, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String s, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Sends null, so a connected browser sees no child items.
        result.sendResult(null);
    }

    /**
     * Transport controls from the media session map onto the service's own methods. Because
     * isPlaying is checked, onPlay acts as a toggle: while playing it pauses.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback =
            new MediaSessionCompat.Callback() {
                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    nextTrack();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    prevTrack();
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    if (isPlaying) {
                        pause();
                    } else {
                        play();
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();
                    pause();
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                }
            };

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only READY and ENDED change anything; the idle and buffering states are just logged.
        switch (playbackState) {
            case Player.STATE_IDLE:
                Log.i(TAG, "ExoPlayer idle!");
                break;
            case Player.STATE_BUFFERING:
                Log.i(TAG, "Playback buffering!");
                break;
            case Player.STATE_READY:
                Log.i(TAG, "ExoPlayer ready! pos: " + mPlayer.getCurrentPosition()
                        + " max: " + stringForTime(mPlayer.getDuration()));

                // Each READY transition calls setProgress, which resets the seek bar when playing
                // and posts another refresh runnable.
                setProgress();
                break;
            case Player.STATE_ENDED:
                // When playback finished move on to the next track
                Log.i(TAG, "Playback ended!");
                nextTrack();
                break;
            default:
                break;
        }


    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only source errors can lead to a retry; renderer and unexpected errors are logged and
        // nothing else happens.
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                IOException iOException = error.getSourceException();
                // The retry happens only for a DNS failure or an HTTP status outside the 2xx
                // range. Any other IOException is only logged.
                if (iOException instanceof UnknownHostException || iOException instanceof HttpDataSource.InvalidResponseCodeException) {
                    if (serversList.hasMoreServers()) {
                        // The retry rebuilds the URL from App's current track name and id, using
                        // whatever server serversList currently reports.
                        Track track = App.getInstance().currentPlayingTrack;
                        String currentTrack = track.name;
                        encodedUrl = getEncodedUrl(false, track.name, String.valueOf(track.id));
                        // The player is released first because playMedia overwrites mPlayer
                        // without releasing the old one.
                        releasePlayer();
                        playMedia(encodedUrl);
                        if (callback != null)
                            callback.onLoadTrack(currentTrack, currentPlayingTrack);
                    } else {
                        // With no servers left, a toast is shown and no new player is created.
                        App.showToast("Unable to connect!");
                    }
                }
                // This log line runs for every source error, whether or not a retry was made.
                Log.e(TAG, "TYPE_SOURCE: " + error.getSourceException().getMessage());
                break;

            case ExoPlaybackException.TYPE_RENDERER:
                Log.e(TAG, "TYPE_RENDERER: " + error.getRendererException().getMessage());
                break;

            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e(TAG, "TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                break;
        }
    }

    public class MusicPlaybackServiceBinder extends Binder {
        public MusicPlaybackService getService() {
            return MusicPlaybackService.this;
        }

    }

    /**
     * Sends the bundle as a CMD_PLAY_NEW_MUSIC broadcast. The bundle must carry the TRACK_ keys.
     * The broadcast is acted on only while a service instance has its receiver registered.
     */
    public static void playMusic(Bundle bundle) {
        Intent intent = new Intent(CMD_PLAY_NEW_MUSIC);
        intent.putExtras(bundle);
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * The service answers this broadcast by calling callback.showAd when a screen is attached.
     */
    public static void showAd() {
        Intent intent = new Intent(CMD_SHOW_AD);
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * Makes the service push its state, the current track and any loaded artwork to the attached
     * callback.
     */
    public static void updateUI() {
        Intent intent = new Intent(CMD_UPDATE_UI);
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * Sets up everything the other methods rely on except the player and the media session, which
     * playMedia creates later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationHelper = new NotificationHelper(MusicPlaybackService.this);
        // This instance has its own ServersList, so the server list used for artwork loads starts
        // separately from it.
        serversList = ServersList.getNewInstance();
        serversList.setListOfServers(HttpConfig.getServerList());
        serversList.setUseService(true);
        // An empty placeholder Track keeps currentPlayingTrack non-null before the first track is
        // chosen.
        currentPlayingTrack = new Track();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        handler = new Handler();
        handler1 = new Handler();
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(CMD_PLAY_NEW_MUSIC);
        commandFilter.addAction(CMD_UPDATE_UI);
        commandFilter.addAction(CMD_PLAY);
        commandFilter.addAction(CMD_PAUSE);
        commandFilter.addAction(CMD_SHOW_AD);
        commandFilter.addAction(STOP_ACTION);
        commandFilter.addAction(NEXT_ACTION);
        commandFilter.addAction(PREVIOUS_ACTION);
        commandFilter.addAction(TOGGLEPAUSE_ACTION);
        commandFilter.addAction(PAUSE_ACTION);
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching mIntentReceiver. The
        // same receiver is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mIntentReceiver, commandFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, and that case is
        // skipped here.
        if (intent != null) {
            handleCommandIntent(intent);
        }

        return START_STICKY;
    }


    /**
     * The receiver is unregistered here, pairing it with the registration in onCreate, and the
     * player and the media session are released, which also ends the progress refresh loop.
     */
    @Override
    public void onDestroy() {
        mNotificationHelper.killNotification();
        unregisterReceiver(mIntentReceiver);
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.release();
        }
        super.onDestroy();
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts take the same path as start intents.
            handleCommandIntent(intent);
        }
    };


    /**
     * Each call builds a new SimpleExoPlayer and a new MediaSessionCompat and stores them in
     * mPlayer and mediaSession, releasing the previous session. Both callers, the
     * CMD_PLAY_NEW_MUSIC path and the error retry in onPlayerError, call releasePlayer() first.
     */
    private void playMedia(String mediaUrl) {
        Log.v("encodedUrl", mediaUrl);

        // The null bandwidth meter is passed straight into the adaptive selection factory.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(null);

        // 1. Create a default TrackSelector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create a default LoadControl
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // 3. Create the player
        mPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), trackSelector, loadControl);
        // Each new player must get this listener, or the service stops receiving ready, ended and
        // error events.
        mPlayer.addListener(this);

        // The previous session is released before it is replaced.
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSessionCompat(MusicPlaybackService.this, getPackageName());
        // These flags let the session receive media-button and transport-control events, which
        // mMediaSessionCallback handles.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        long actions =
                PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SEEK_TO;
        PlaybackStateCompat stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(!isPlaying ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING, position(), 1.0f)
                .build();
        mediaSession.setPlaybackState(stateBuilder);

        mediaSession.setCallback(mMediaSessionCallback);


        // The media load must run after mPlayer is assigned, because loadMedia calls methods on
        // it.
        loadMedia(mediaUrl);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void updateMediaState() {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentPlayingTrack.name);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentPlayingTrack.name);
        if (currentPlayingTrack.bitmap != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, currentPlayingTrack.bitmap);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentPlayingTrack.bitmap);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, currentPlayingTrack.bitmap);

        }

        mediaSession.setMetadata(metadataBuilder.build());

        long actions =
                PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SEEK_TO;
        PlaybackStateCompat stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(isPlaying? PlaybackStateCompat.STATE_PLAYING: PlaybackStateCompat.STATE_PAUSED, position(), 1.0f)
                .build();
        mediaSession.setPlaybackState(stateBuilder);
        mediaSession.setActive(true);
        // Rebuilds the notification with the updated session state.
        updateNotification();
    }

    private long position() {
        // Reports PLAYBACK_POSITION_UNKNOWN while no player exists, for example after
        // releasePlayer.
        return mPlayer != null ? mPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    }

    /**
     * mPlayer must be non-null. isPlaying is set true and play-when-ready is set before prepare,
     * so playback starts as soon as the source is ready. The seek to window 0 at 0 ms puts a
     * reused player back at the start.
     */
    private void loadMedia(String mediaUrl) {
        isPlaying = true;
        mCurrentWindow = 0;
        mPlaybackPosition = 0;
        mPlayer.setPlayWhenReady(isPlaying);
        mPlayer.seekTo(mCurrentWindow, mPlaybackPosition);
        MediaSource mediaSource = buildMediaSource(Uri.parse(mediaUrl));
        // prepare(source, true, false) resets the position but keeps the player state. That makes
        // loadMedia usable on the existing player that loadTrack passes in.
        mPlayer.prepare(mediaSource, true, false);
        App.getInstance().changeMusic();
    }

    /**
     * Builds a MediaSource that streams the given uri over OkHttp.
     */
    private MediaSource buildMediaSource(Uri uri) {
        // Each source gets a new OkHttpClient. The factory is given no user agent and no transfer
        // listener.
        OkHttpClient okHttpClient = new OkHttpClient();
        OkHttpDataSourceFactory dataSourceFactory =
                new OkHttpDataSourceFactory(okHttpClient, null, null);
        ExtractorMediaSource.Factory mediaSourceFactory = new ExtractorMediaSource.Factory(dataSourceFactory);

        return mediaSourceFactory.createMediaSource(uri);
    }


    /**
     * Any exception from release is swallowed, and the field is always set to null afterwards. A
     * second call while it is null returns at once.
     */
    public static void releasePlayer() {
        if (mPlayer == null) {
            return;
        }
        try {
            mPlayer.release();
        } catch (Exception e) {
        }
        mPlayer = null;
    }


    /**
     * Dispatches on the intent action. Any action not listed here goes to MediaButtonReceiver with
     * the current session.
     */
    private void handleCommandIntent(Intent intent) {
        final String action = intent.getAction();
        if (CMD_PLAY_NEW_MUSIC.equals(action)) {
            // The player is released before playMedia builds a new one.
            releasePlayer();
            Bundle extras = intent.getExtras();
            String currentTrack = extras.getString(TRACK_NAME);
            String trackId = extras.getString(TRACK_ID);
            MusicPlaybackService.currentTrack = extras.getInt(TRACK_NUMBER);
            // A fresh Track: after next or previous the field is an entry of App.tracks.
            currentPlayingTrack = new Track();
            // The new Track object is captured here so that onPostExecute can tell whether it is
            // still the current one.
            final Track playing = currentPlayingTrack;
            currentPlayingTrack.id = Long.parseLong(trackId);
            currentPlayingTrack.name = currentTrack;
            currentPlayingTrack.albumId = extras.getLong(TRACK_ALBUM_ID);
            currentPlayingTrack.imageUrl = extras.getString(TRACK_IMAGE);
            App.getInstance().currentPlayingTrack = currentPlayingTrack;
            if (callbackTrackChange != null) {
                callbackTrackChange.onChange();
            }

            // The URL is built from the name and the id string exactly as they came in the extras.
            encodedUrl = getEncodedUrl(false, currentTrack, trackId);
            playMedia(encodedUrl);
            if (callback != null)
                callback.onLoadTrack(currentTrack, currentPlayingTrack);
            // This runs after playMedia, so mediaSession exists when the notification reads its
            // token.
            updateNotification();
            // The image URL and album id come from getCurrentPlayingTrack, which reads the list
            // entry at the index set from TRACK_NUMBER.
            final String imageUrl = getCurrentPlayingTrack().imageUrl;
            final long albumId = getCurrentPlayingTrack().albumId;
            if (!TextUtils.isEmpty(imageUrl)) {
                TaskHelper.execute(new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // With album id 0 the image URL is loaded as given. Otherwise it is
                        // appended to each server in turn until one load succeeds.
                        if (albumId == 0) {
                            Future<Bitmap> future = Ion.with(App.getInstance())
                                    .load(imageUrl)
                                    .asBitmap();
                            try {
                                // get() blocks the background thread until Ion finishes or fails.
                                return future.get();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A separate ServersList is used, so rotating through servers for
                            // artwork does not move the service's own serversList.
                            ServersList serversList = ServersList.getNewInstance();
                            serversList.setListOfServers(HttpConfig.getServerList());
                            serversList.setUseService(true);
                            // Each failed load logs the exception and advances to the next server
                            // while one remains. When hasMoreServers turns false, the loop ends
                            // and null is returned.
                            while (serversList.hasMoreServers()) {
                                String url = serversList.getCurrentServer() + imageUrl;
                                Future<Bitmap> future = Ion.with(App.getInstance())
                                        .load(url)
                                        .asBitmap();
                                try {
                                    return future.get();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (serversList.hasMoreServers())
                                    serversList.moveToNextServer();
                            }
                        }
                        // A null result makes onPostExecute do nothing, so the track keeps
                        // whatever bitmap it had.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // Artwork that arrives after a skip belongs to a track no longer playing.
                        if (bitmap != null && playing == currentPlayingTrack) {
                            currentPlayingTrack.bitmap = bitmap;
                            App.getInstance().currentPlayingTrack = currentPlayingTrack;
                            if (callbackTrackChange != null) {
                                callbackTrackChange.onChange();
                            }
                            if (callback != null) {
                                callback.onLoadImage(bitmap);
                            }
                            // updateMediaState requires Lollipop or later, so older devices get
                            // the bitmap only through callback.onLoadImage.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                updateMediaState();
                            }
                        }
                    }
                });
            }
        } else if (CMD_PLAY.equals(action)) {
            play();
        } else if (CMD_PAUSE.equals(action)) {
            pause();
        } else if (CMD_SHOW_AD.equals(action)) {
            if (callback != null) {
                callback.showAd();
            }
        } else if (TOGGLEPAUSE_ACTION.equals(action)) {
            // Unlike play and pause, the toggle always flips, then refreshes the UI and the
            // notification state.
            setPlayPause(!isPlaying);
            if (callback != null) callback.updateUI();
            mNotificationHelper.updatePlayState(isPlaying);
        } else if (PREVIOUS_ACTION.equals(action)) {
            prevTrack();
        } else if (NEXT_ACTION.equals(action)) {
            nextTrack();
        } else if (CMD_UPDATE_UI.equals(action)) {
            if (callback != null) {
                callback.updateUI();
                callback.onUpdate(currentPlayingTrack);
                // The bitmap is resent so that a screen attaching after the artwork has loaded
                // still shows it.
                if (currentPlayingTrack != null && currentPlayingTrack.bitmap != null) {
                    callback.onLoadImage(currentPlayingTrack.bitmap);
                }
            }
        } else {
            // The media-button intent is handled against mediaSession, whatever session currently
            // exists.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
    }

    /**
     * These empty overrides only satisfy Player.EventListener; these events change nothing.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    private String getEncodedUrl(boolean playSilentSong, String currentTrack, String trackId) {
        // Track.getEncodedUrl combines DashboardActivity's static access token and session id with
        // the track name, the id and the current server.
        String currentServer = serversList.getCurrentServer();
        return Track.getEncodedUrl(DashboardActivity.accesstoken, DashboardActivity.jsessionid, currentTrack, trackId, currentServer);
    }


    /**
     * Acts only while playing, so repeated pause calls change nothing and send no UI updates.
     */
    public void pause() {
        if (isPlaying) {
            setPlayPause(!isPlaying);
            mNotificationHelper.updatePlayState(isPlaying);
            if (callback != null) callback.updateUI();
        }
    }

    /**
     * Acts only while paused, mirroring pause.
     */
    public void play() {
        if (!isPlaying) {
            setPlayPause(!isPlaying);
            mNotificationHelper.updatePlayState(isPlaying);
            if (callback != null) callback.updateUI();
        }
    }


    /**
     * mPlayer must be non-null. The flag is stored before the player is told, so listeners called
     * afterwards see the new value.
     */
    private void setPlayPause(boolean isPlaying) {
        this.isPlaying = isPlaying;
        mPlayer.setPlayWhenReady(isPlaying);
        if (callbackTrackChange != null) {
            callbackTrackChange.updateEqualizer(this.isPlaying);
        }
    }


    /**
     * Wraps from the last index back to 0. With 5 tracks, index 4 gives 0 and index 2 gives 3. The
     * list must be non-empty for the caller's get to succeed.
     */
    public int getNextTrackIndex() {
        List<Track> playableTracks = App.getInstance().tracks;
        int trackLen = playableTracks.size();
        boolean atEnd = currentTrack == trackLen - 1;
        return atEnd ? 0 : currentTrack + 1;
    }

    /**
     * Wraps from 0 to the last index. With 5 tracks, 0 gives 4 and 3 gives 2.
     */
    private int getPrevTrackIndex() {
        List<Track> playableTracks = App.getInstance().tracks;
        int trackLen = playableTracks.size();
        boolean atStart = currentTrack == 0;
        return atStart ? trackLen - 1 : currentTrack - 1;
    }

    /**
     * Seeks to the start of window 0 without touching isPlaying, so a paused player stays paused.
     */
    public void playAgain() {
        mCurrentWindow = 0;
        mPlaybackPosition = 0;
        mPlayer.seekTo(mCurrentWindow, mPlaybackPosition);

        if (callback != null) callback.updateUI();
    }

    public void shuffle() {
        // After App reorders the list, nextTrack plays the entry after the unchanged currentTrack
        // index in the new order.
        App.getInstance().shuffle();
        nextTrack();
    }

    public Track getCurrentPlayingTrack() {
        // Reads the list entry at the static index, not the currentPlayingTrack field.
        return App.getInstance().tracks.get(currentTrack);
    }

    /**
     * Synchronized on the service, so a session skip and a broadcast skip cannot interleave their
     * index update and load.
     */
    public synchronized void prevTrack() {
        int newIndex = getPrevTrackIndex();
        Track track = App.getInstance().tracks.get(newIndex);
        loadTrack(track, newIndex);
        App.getInstance().currentPlayingTrack = track;
        if (callbackTrackChange != null) {
            callbackTrackChange.onChange();
        }
    }

    public synchronized void nextTrack() {
        int newIndex = getNextTrackIndex();
        Track track = App.getInstance().tracks.get(newIndex);
        loadTrack(track, newIndex);
        App.getInstance().currentPlayingTrack = track;
        if (callbackTrackChange != null) {
            callbackTrackChange.onChange();
        }
    }

    /**
     * Reuses the existing mPlayer and mediaSession rather than creating new ones, so a player must
     * already exist from an earlier CMD_PLAY_NEW_MUSIC. The index is stored before the URL is
     * built, so getCurrentPlayingTrack afterwards returns this track.
     */
    public void loadTrack(Track track, int newIndex) {
        String currentTrack = track.name;
        String trackId = String.valueOf(track.id);
        MusicPlaybackService.currentTrack = newIndex;
        encodedUrl = getEncodedUrl(false, currentTrack, trackId);

        loadMedia(encodedUrl);
        // The field becomes the list's own Track, so the bitmap stored in onPostExecute goes onto
        // that shared list entry.
        currentPlayingTrack = track;
        if (callback != null)
            callback.onLoadTrack(currentTrack, currentPlayingTrack);
        App.getInstance().currentPlayingTrack = currentPlayingTrack;
        if (callbackTrackChange != null) {
            callbackTrackChange.onChange();
        }
        updateNotification();
        final String imageUrl = getCurrentPlayingTrack().imageUrl;
        final long albumId = getCurrentPlayingTrack().albumId;
        if (!TextUtils.isEmpty(imageUrl)) {
            TaskHelper.execute(new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    if (albumId == 0) {
                        Future<Bitmap> future = Ion.with(App.getInstance())
                                .load(imageUrl)
                                .asBitmap();
                        try {
                            return future.get();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ServersList serversList = ServersList.getNewInstance();
                        serversList.setListOfServers(HttpConfig.getServerList());
                        serversList.setUseService(true);
                        while (serversList.hasMoreServers()) {
                            String url = serversList.getCurrentServer() + imageUrl;
                            Future<Bitmap> future = Ion.with(App.getInstance())
                                    .load(url)
                                    .asBitmap();
                            try {
                                return future.get();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (serversList.hasMoreServers())
                                serversList.moveToNextServer();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // The track parameter is compared by reference with the field. A later skip
                    // replaces the field, so this bitmap is then dropped.
                    if (bitmap != null && track == currentPlayingTrack) {
                        currentPlayingTrack.bitmap = bitmap;
                        if (callback != null) {
                            callback.onLoadImage(bitmap);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            updateMediaState();
                        }
                    }
                }
            });
        }
    }

    public void seekTo(int progress) {
        // The value is passed to the player as a position in milliseconds within the current
        // window.
        mPlayer.seekTo(progress);
    }

    private void setProgress() {
        setProgress(true);
    }

    /**
     * When reset is true and the player is playing, the bar is zeroed first. Max is in seconds,
     * because the duration is cast to int before the division by 1000: 215000 ms gives 215.
     */
    private void setProgress(boolean reset) {
        if (isPlaying && reset) {
            if (callback != null)
                callback.seekBarSetProgress(0);
        }

        if (callback != null) {
            callback.seekBarSetMax((int) mPlayer.getDuration() / 1000);
            String curPosLabel = stringForTime(mPlayer.getCurrentPosition());
            String maxPosLabel = stringForTime(mPlayer.getDuration());
            callback.updateTime(curPosLabel, maxPosLabel);
        }

        // The handler is created here only if it is missing, so the loop can still be posted.
        if (handler == null) {
            handler = new Handler();
        }
        // Refresh the progress every second while playing
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loop ends once the player is released or paused, because it stops reposting
                // itself.
                if (mPlayer != null && isPlaying) {

                    if (callback != null) {
                        callback.seekBarSetMax((int) mPlayer.getDuration() / 1000);
                        // The position in whole seconds: 73500 ms gives 73.
                        int position = (int) mPlayer.getCurrentPosition() / 1000;
                        callback.seekBarSetProgress(position);
                        String curPosLabel = stringForTime(mPlayer.getCurrentPosition());
                        String maxPosLabel = stringForTime(mPlayer.getDuration());
                        callback.updateTime(curPosLabel, maxPosLabel);
                    }

                    // Reposts the same runnable so the bar and labels refresh every 1000 ms.
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    private String stringForTime(long timeMs) {
        // ExoPlayer's Util formats minutes and seconds, adding hours when present: 215000 ms gives
        // 3:35.
        return Util.getStringForTime(formatBuilder, formatter, timeMs);
    }

    private void updateNotification() {
        // The track name is passed as both title and text. mediaSession must already exist,
        // because its token is read here.
        mNotificationHelper.buildNotification(getApplicationContext(), currentPlayingTrack.name, currentPlayingTrack.name, isPlaying, mediaSession.getSessionToken());
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
