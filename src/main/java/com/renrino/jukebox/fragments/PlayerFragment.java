/*
 * Shows the now-playing screen and passes its buttons, seek bar and swipe gestures to the
 * MusicPlaybackService held by App, while the service calls back through IUpdatePlayer to push the
 * title, artwork, times, seek range and play state. onCreateView registers the fragment as that
 * callback, may start playback from its arguments, and then asks the service to refresh the UI;
 * onDestroyView removes the callback. A swipe up or a search opens a horizontal track list in a
 * focusable PopupWindow at the bottom of the screen. Picking a track there loads it in the service
 * and dismisses the popup, and onDismiss then clears the popup and adapter fields.
 */
package com.renrino.jukebox.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.adapters.TrackAdapter;
import com.renrino.jukebox.models.IUpdatePlayer;
import com.renrino.jukebox.models.Track;
import com.renrino.jukebox.service.MusicPlaybackService;
import com.renrino.jukebox.util.HttpTask;
import com.renrino.jukebox.util.TaskHelper;
import com.renrino.jukebox.util.UserHelper;
import com.renrino.jukebox.widgets.OnSwipeTouchListener;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.model.rewards.TDReward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PlayerFragment extends BaseFragment implements View.OnClickListener, PopupWindow.OnDismissListener, IUpdatePlayer {

    private ImageView songImage;
    private ImageButton play, pause;
    private ImageButton next, prev;
    private ImageButton shuffle, playAgain, addToPlayList;

    private SeekBar seekBar;
    TextView songTitle;
    TextView time1, time2;
    TextView bottom_next_indicator;
    /**
     * Created in onCreateView and used only to post the delayed scroll in setuplistData, so a
     * popup must not be built before the view exists.
     */
    Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.player_fragment, container, false);
        anchorView = v.findViewById(R.id.anchorView);

        // Swipes are detected on touchView, not on the root view. An upward swipe shows the full
        // App track list rather than a search result, so clicks there go through trackListener.
        v.findViewById(R.id.touchView).setOnTouchListener(new OnSwipeTouchListener(getActivity()){
            @Override
            public void onSwipeUp() {
                onShowPopup(anchorView, App.getInstance().tracks, false);
            }
        });

        handler = new Handler();
        songImage = v.findViewById(R.id.songImage);
        play = v.findViewById(R.id.play);
        pause = v.findViewById(R.id.pause);
        next = v.findViewById(R.id.next);
        prev = v.findViewById(R.id.prev);
        shuffle = v.findViewById(R.id.shuffle);
        playAgain = v.findViewById(R.id.playAgain);
        addToPlayList = v.findViewById(R.id.addToPlayList);
        seekBar = v.findViewById(R.id.seekBar);
        time1 = v.findViewById(R.id.time1);
        time2 = v.findViewById(R.id.time2);
        songTitle = v.findViewById(R.id.songTitle);
        bottom_next_indicator = v.findViewById(R.id.bottom_next_indicator);
        // getArguments() must be non-null here, because getBoolean is called on it directly.
        Bundle args = getArguments();

        // Registering first means this fragment is already the callback when playMusic and
        // updateUI run below.
        App.getInstance().getService().setCallback(this);
        // When show_player is true the fragment only shows what the service is already playing;
        // otherwise the arguments go to playMusic to start playback.
        if (args.getBoolean("show_player", false) == false) {
            MusicPlaybackService.playMusic(args);
        }
        MusicPlaybackService.updateUI();

        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        next.setOnClickListener(this);
        prev.setOnClickListener(this);
        shuffle.setOnClickListener(this);
        playAgain.setOnClickListener(this);
        addToPlayList.setOnClickListener(this);

        return v;
    }

    private void initControls() {
        initSeekBar();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The service no longer drives this fragment's views.
        MusicPlaybackService service = App.getInstance().getService();
        if (service != null) {
            service.removeCallback(this);
        }
    }

    @Override
    public synchronized void onClick(View view) {
        if (view.getId() == R.id.play) {
            App.getInstance().getService().play();
        } else if (view.getId() == R.id.pause) {
            App.getInstance().getService().pause();
        } else if (view.getId() == R.id.next) {
            App.getInstance().getService().nextTrack();
        } else if (view.getId() == R.id.prev) {
            App.getInstance().getService().prevTrack();
        } else if (view.getId() == R.id.shuffle) {
            App.getInstance().getService().shuffle();
        } else if (view.getId() == R.id.playAgain) {
            App.getInstance().getService().playAgain();
        } else if (view.getId() == R.id.addToPlayList) {
            // Sends the current track id to the default-playlist endpoint with the user's email
            // and method "add"; the callback leaves the reply unread, so the screen shows no
            // result.
            HashMap<String, String> params = new HashMap<>();
            params.put("email", UserHelper.getEmail());
            params.put("method", "add");
            params.put("trackid", "" + App.getInstance().getService().currentPlayingTrack.id);
            TaskHelper.execute(new HttpTask("default-playlist", params, new HttpTask.IHttpTask() {
                @Override
                public void onResult(String json, HttpTask task) {
                }
            }));
        }
    }

    @Override
    public void seekBarSetProgress(int progress) {
        seekBar.setProgress(progress);
    }

    @Override
    public void updateTime(String time1, String time2) {
        this.time1.setText(time1);
        this.time2.setText(time2);
    }

    @Override
    public void seekBarSetMax(int max) {
        seekBar.setMax(max);
    }

    @Override
    public void onLoadTrack(String name, Track track) {
        setNextLabel();
        songTitle.setText(name);
        initControls();
        updateUI();
    }

    @Override
    public void updateUI() {
        updateUI(true);
    }

    TrackAdapter trackAdapter;

    @Override
    public void onLoadImage(Bitmap bitmap) {
        songImage.setImageBitmap(bitmap);
    }

    @Override
    public void showAd() {
        // Only clears the App flag; this fragment displays nothing itself.
        App.getInstance().showAd = false;
    }

    @Override
    public void onUpdate(Track track) {
        songTitle.setText(track.name);
        setNextLabel();
    }

    /**
     * Exactly one button is visible: play while the service is not playing, pause while it is.
     */
    private void updateUI(boolean start) {
        if (App.getInstance().getService().isPlaying == false) {
            pause.setVisibility(View.GONE);
            play.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.GONE);
            pause.setVisibility(View.VISIBLE);
        }
    }

    private void initSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seekBarSetProgress also triggers this callback; the fromUser check stops those
                // programmatic updates from seeking the player again.
                if (!fromUser) {
                    return;
                }
                // Converts seconds to milliseconds, e.g. dragging to 90 seeks to 90000.
                App.getInstance().getService().seekTo(progress * 1000);
            }
        });
        seekBar.setMax(0);
        // The maximum is the track duration in seconds: 215000 ms gives 215. The cast applies
        // before the division.
        seekBar.setMax((int) App.getInstance().getService().mPlayer.getDuration() / 1000);
    }

    private void setNextLabel() {
        // The label is "NEXT" alone, or "NEXT" plus a newline and the name, e.g. "NEXT\nIntro",
        // when the next track's name is non-empty.
        int nextIndex = App.getInstance().getService().getNextTrackIndex();
        Track nextTrack = App.getInstance().tracks.get(nextIndex);
        StringBuilder builder = new StringBuilder();
        builder.append("NEXT");

        if (TextUtils.isEmpty(nextTrack.name) == false) {
            builder.append("\n");
            builder.append(nextTrack.name);
        }

        bottom_next_indicator.setText(builder.toString());
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String tag() {
        return "PlayerFragment";
    }

    /**
     * Used for the full-list popup, where pos is already the track's index in App.tracks.
     */
    TrackAdapter.IOnClickListener trackListener = new TrackAdapter.IOnClickListener() {

        @Override
        public void onClick(View view, int pos, Track track) {
            App.getInstance().getService().loadTrack(track, pos);
            popWindow.dismiss();
        }
    };
    TrackAdapter.IOnClickListener searchTrackListener = new TrackAdapter.IOnClickListener() {

        @Override
        public void onClick(View view, int pos, Track track) {
            // pos here indexes the filtered search list, so the track is mapped back to its index
            // in the full list; indexOf returns the first equal entry.
            int originalIndex = App.getInstance().tracks.indexOf(track);
            App.getInstance().getService().loadTrack(track, originalIndex);
            popWindow.dismiss();
        }
    };

    private PopupWindow popWindow;


    public void onShowPopup(View anchor, ArrayList<Track> tracks_in, boolean isSearch) {
        // An empty list shows a toast and returns before any popup is built.
        if (tracks_in.size() == 0) {
            App.showToast("Couldn't find search item!");
            return;
        }
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.current_tracks, null, false);
        popupView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.popupanim));
        RecyclerView cur_TracksList = popupView.findViewById(R.id.currentTracks);
        setuplistData(cur_TracksList, tracks_in, isSearch);

        // create the popup window
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        // The popup spans the full width and about 22% of the height; a 1080x1920 display gives
        // 1080 by 426 (426.67 truncated).
        int height = (int) (size.y / 4.5f);

        // Focusable, so it takes input while shown; showAtLocation pins it to the bottom of the
        // anchor's window.
        popWindow = new PopupWindow(popupView, width, height, true);
        popWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg));
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);// lets taps outside the popup also dismiss it
        popWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        // Once the popup is dismissed, onDismiss drops popWindow and trackAdapter, so the next
        // popup builds new ones.
        popWindow.setOnDismissListener(this);
    }

    private void setuplistData(final RecyclerView recyclerView, ArrayList<Track> tracks_in, boolean isSearch) {
        // Search mode builds the adapter with the search flag; full-list mode passes the service's
        // current track index instead.
        if (isSearch) {
            trackAdapter = new TrackAdapter(true, isSearch, searchTrackListener);
        } else {
            trackAdapter = new TrackAdapter(true, App.getInstance().getService().currentTrack, trackListener);
        }
        trackAdapter.centerVertical = true;
        trackAdapter.add(tracks_in);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(trackAdapter);

        if (isSearch == false) {
            // Only the full list scrolls to the playing track, and the scroll runs 100 ms after
            // the adapter is attached rather than at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(App.getInstance().getService().currentTrack);
                }
            }, 100);
        }
    }

    /**
     * Set in onCreateView and used as the popup anchor by both the swipe handler and onSearch.
     */
    View anchorView;

    /**
     * The query is split on runs of non-word characters, and a track matches if its name contains
     * any non-empty part, ignoring case. A track is added at most once because of the break. An
     * empty result only produces a toast.
     */
    public void onSearch(String cs) {
        ArrayList<Track> tracks = new ArrayList<>();
        // A leading separator yields an empty first part, e.g. " jazz, blues" splits into "",
        // "jazz", "blues"; the isEmpty check skips it.
        String[] cssplit = cs.split("\\W+");
        for (Track track : App.getInstance().tracks) {
            for (String s : cssplit) {
                if (!s.isEmpty() && track.getName().toLowerCase().contains(s.toLowerCase())) {
                    tracks.add(track);
                    break;
                }
            }
        }


        // isSearch is true, so a click is mapped back to the full list through
        // searchTrackListener.
        onShowPopup(anchorView, tracks, true);
    }

    @Override
    public void onDismiss() {
        // Clearing both fields lets onShowPopup and setuplistData build fresh instances next time.
        popWindow = null;
        trackAdapter = null;
    }


    /**
     * Logs each ad lifecycle event under the tag "Check1two"; didRewardFail also passes the error
     * to the superclass before logging.
     */
    class AdListener extends TMAdListener {
        @Override
        public void didLoad() {
            Log.i("Check1two", "didLoad");
            App.getInstance().mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PlayerFragment.this.isAdded() == false) {

                    }
                }
            }, 2000);
        }

        @Override
        public void didRefresh() {
            Log.i("Check1two", "didRefresh");

        }

        @Override
        public void willDisplay() {
            Log.i("Check1two", "willDisplay");
        }

        @Override
        public void didDisplay() {
            Log.i("Check1two", "didDisplay");
        }

        @Override
        public void didClick() {
            Log.i("Check1two", "didClick");
        }

        @Override
        public void didClose() {
            Log.i("Check1two", "didClose");
        }

        @Override
        public void didFailToLoad(TMAdError tdAdError) {
            Log.i("Check1two", "didFailToLoad " + tdAdError.getErrorMessage());
        }

        @Override
        public void didRewardFail(TMAdError error) {
            super.didRewardFail(error);
            Log.i("Check1two", "didRewardFail " + error.getErrorMessage());
        }

        @Override
        public void onUserDeclined() {
            Log.i("Check1two", "onUserDeclined");
        }

        @Override
        public void didVerify(TDReward tdReward) {
            // Logs name, value, validity and custom JSON in one line, e.g. "didVerify coins 10
            // true {...}".
            Log.i("Check1two", String.format(Locale.ENGLISH, "didVerify %s %d %b %s", tdReward.getName(), tdReward.getValue(), tdReward.isValid(), tdReward.getCustom_json().toString()));

        }

        @Override
        public void didComplete() {
            Log.i("Check1two", "didComplete");
        }

        @Override
        public void didEngagement() {
            Log.i("Check1two", "didEngagement");
        }
    }
}
