/*
 * Hosts the main screen and swaps DashboardFragment, BrowseFragment and PlayerFragment in one
 * container. The navigation level is an int in currentState, but showDashboard rebuilds only from
 * the value saved through PrefHelper, so a level set with setCurrentState alone is not seen until
 * updateState writes it. The mini player bar follows App's current track and registers this
 * activity on the bound service as the listener for track changes and play state. onSearch and
 * onBackPressed both choose their action from the fragment that is in the container.
 */
package com.renrino.jukebox.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.fragments.BrowseFragment;
import com.renrino.jukebox.fragments.DashboardFragment;
import com.renrino.jukebox.fragments.LogoutDialogFragment;
import com.renrino.jukebox.fragments.PlayerFragment;
import com.renrino.jukebox.models.ITrackChangeListener;
import com.renrino.jukebox.models.Track;
import com.renrino.jukebox.service.MusicPlaybackService;
import com.renrino.jukebox.util.NotificationHelper;
import com.renrino.jukebox.util.PrefHelper;
import com.renrino.jukebox.util.SessionUtil;
import com.renrino.jukebox.util.UserHelper;

/**
 * Main screen: a top bar (back, search, browse, log out), the fragment container, the mini player
 * bar and the banner ad. The dashboard is rebuilt from the navigation state saved in PrefHelper.
 */
public class DashboardActivity extends AppCompatActivity implements View.OnClickListener, ITrackChangeListener {

    /**
     * Subscription product ids, monthly first.
     */
    public static final String[] PRODUCT_IDS = {
            "com.renrino.jukebox.proupgrade",
            "com.renrino.jukebox.proupgrade_three_month",
            "com.renrino.jukebox.proupgrade_six_month",
            "com.renrino.jukebox.proupgrade_yearly"
    };

    /**
     * Parts of the stream URL, set for each session of this screen.
     */
    public static String accesstoken;
    /**
     * Both fields are static and refreshed in every onCreate, so other classes read the values
     * from the dashboard created last.
     */
    public static String jsessionid;

    /**
     * One of PrefHelper's STATE_DASHBOARD constants. showDashboard loads it from preferences,
     * setCurrentState and onBackPressed change it, and only updateState saves it.
     */
    private int currentState;
    private ImageButton backButton, snackPlayPause;
    private EditText search;
    private View snackBar;
    private TextView snackTitle;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only two actions, so the else branch handles the dismiss action.
            if (NotificationHelper.ACTION_LAUNCH_PLAYER.equals(intent.getAction())) {
                openPlayer();
            } else {
                NotificationHelper.dismiss(context);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        accesstoken = String.valueOf(UserHelper.getAccessToken());
        jsessionid = SessionUtil.createJSessionId();

        backButton = findViewById(R.id.back_button);
        search = findViewById(R.id.search);
        snackBar = findViewById(R.id.snack_bar);
        snackTitle = findViewById(R.id.snack_title);
        snackPlayPause = findViewById(R.id.snack_play_pause);
        backButton.setOnClickListener(this);
        findViewById(R.id.browse).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        snackBar.setOnClickListener(this);
        snackPlayPause.setOnClickListener(this);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        IntentFilter filter = new IntentFilter(NotificationHelper.ACTION_LAUNCH_PLAYER);
        filter.addAction(NotificationHelper.ACTION_NOTIFICATION_DISMISS_LISTENER);
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to the receiver.
        ContextCompat.registerReceiver(this, notificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Binds the playback service, which the player and the mini player bar use.
        App.getInstance().getService();
        // The dashboard is built at once from the saved state, without waiting for the service
        // connection.
        showDashboard();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Builds the dashboard for the state saved in PrefHelper, with the argument keys that
     * DashboardFragment reads.
     */
    private void showDashboard() {
        // Example: a saved STATE_DASHBOARD_ALBUM gives args with only "load_album" set to the
        // saved album id, and the back button shows. A plain dashboard state or any unlisted value
        // gives null args and hides the back button.
        currentState = PrefHelper.getCurrentState();
        Bundle args = new Bundle();
        switch (currentState) {
            case PrefHelper.STATE_DASHBOARD_SEARCH:
                args.putString("search_keyword", PrefHelper.getSearchKeyword());
                break;
            case PrefHelper.STATE_DASHBOARD_ALBUM:
                args.putLong("load_album", PrefHelper.getAlbumId());
                break;
            case PrefHelper.STATE_DASHBOARD_ARTIST:
                args.putLong("load_artist", PrefHelper.getArtistId());
                break;
            case PrefHelper.STATE_DASHBOARD_SEARCH_ARTISTS:
                args.putLong("search_artist", PrefHelper.getArtistId());
                args.putString("search_key", PrefHelper.getSearchKeyword());
                break;
            case PrefHelper.STATE_DASHBOARD_SEARCH_ALBUMS:
                args.putLong("search_album", PrefHelper.getAlbumId());
                args.putString("search_key", PrefHelper.getSearchKeyword());
                break;
            case PrefHelper.STATE_DASHBOARD_ALL_ARTISTS:
                args.putBoolean("all_artists", true);
                break;
            case PrefHelper.STATE_DASHBOARD_ALL_ARTISTS_ARTIST:
                // This level sets a flag and the artist id under keys of its own, unlike
                // STATE_DASHBOARD_ARTIST's single "load_artist".
                args.putBoolean("all_artisits_artist", true);
                args.putLong("load_artists_artist", PrefHelper.getArtistId());
                break;
            default:
                // This covers STATE_DASHBOARD and any other value, including the -1 that the state
                // reads as once log-out has cleared the preferences.
                args = null;
        }
        DashboardFragment fragment = new DashboardFragment();
        fragment.setArguments(args);
        // Null args means the top-level dashboard, which has no level to go back to.
        showBackButton(args != null);
        replaceFragment(fragment);
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public void showBackButton(boolean show) {
        backButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void replaceFragment(Fragment fragment) {
        // commitAllowingStateLoss lets a swap run after onSaveInstanceState, as one started by a
        // broadcast can. Such a swap can be lost if the activity is later restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    public void setCurrentState(int state) {
        // Changes only the in-memory value; call updateState to keep it.
        currentState = state;
    }

    /**
     * Saves the current state, so the dashboard can be rebuilt after the player or a restart.
     */
    public void updateState() {
        PrefHelper.setCurrentState(currentState);
    }

    /**
     * Shows the bar for the current track, and follows the service's track changes.
     */
    public void showSnackBar() {
        Track track = App.getInstance().currentPlayingTrack;
        // The bar follows App's currentPlayingTrack rather than the service, so it stays hidden
        // until a track has been chosen.
        if (track == null) {
            snackBar.setVisibility(View.GONE);
            return;
        }
        snackBar.setVisibility(View.VISIBLE);
        snackTitle.setText(track.name);
        MusicPlaybackService service = App.getInstance().getService();
        // While the binding is still in progress the service is null, and the listener and the
        // play/pause icon are left unchanged until showSnackBar is called again.
        if (service != null) {
            service.setTrackChangeListener(this);
            updateEqualizer(service.isPlaying());
        }
    }

    public void hideSnackBar() {
        snackBar.setVisibility(View.GONE);
    }

    @Override
    public void onChange() {
        Track track = App.getInstance().currentPlayingTrack;
        // Only the title changes here; updateEqualizer sets the icon.
        if (track != null) {
            snackTitle.setText(track.name);
        }
    }

    @Override
    public void updateEqualizer(boolean modeFlag) {
        // True means playing, so the button offers pause.
        snackPlayPause.setImageResource(modeFlag ? R.drawable.ic_song_pause : R.drawable.ic_song_play);
    }

    private void openPlayer() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_player", true);
        PlayerFragment playerFragment = new PlayerFragment();
        playerFragment.setArguments(bundle);
        // The bar is hidden while the player fills the container.
        hideSnackBar();
        replaceFragment(playerFragment);
    }

    /**
     * Searches the player's queue while the player shows, the catalog otherwise.
     */
    private void onSearch(String text) {
        // Example: a search while the player is open filters inside the player and leaves the
        // saved state alone. From BrowseFragment, the search is saved as the state and the
        // dashboard is rebuilt from it.
        Fragment fragment = currentFragment();
        if (fragment instanceof PlayerFragment) {
            ((PlayerFragment) fragment).onSearch(text);
            return;
        }
        PrefHelper.setStateSearch(text);
        setCurrentState(PrefHelper.STATE_DASHBOARD_SEARCH);
        // An open dashboard runs the search in place, so its fragment instance is kept rather than
        // replaced.
        if (fragment instanceof DashboardFragment) {
            showBackButton(true);
            ((DashboardFragment) fragment).onSearch(text);
        } else {
            showDashboard();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_button) {
            onBackPressed();
        } else if (id == R.id.browse) {
            showBackButton(true);
            replaceFragment(new BrowseFragment());
        } else if (id == R.id.logout) {
            LogoutDialogFragment dialog = new LogoutDialogFragment();
            Bundle args = new Bundle();
            args.putString("details", UserHelper.getEmail());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "logout");
        } else if (id == R.id.snack_bar) {
            openPlayer();
        } else if (id == R.id.snack_play_pause) {
            MusicPlaybackService service = App.getInstance().getService();
            // The toggle follows the service's current state; the bar's icon is not changed here.
            if (service.isPlaying()) {
                service.pause();
            } else {
                service.play();
            }
        }
    }

    /**
     * Goes up one level: the player and the browse screen back to the dashboard, a dashboard
     * sub-screen to its parent, and home out of the app.
     */
    @Override
    public void onBackPressed() {
        // Example: from STATE_DASHBOARD_SEARCH_ALBUMS, back shows the search results and sets
        // STATE_DASHBOARD_SEARCH. A second back takes the default case, shows the home view and
        // hides the back button. A third back, with the default layout showing, goes to the
        // default handling.
        Fragment fragment = currentFragment();
        if (!(fragment instanceof DashboardFragment)) {
            // Any other fragment rebuilds the dashboard from the saved state, so the player and
            // browse screens return to the dashboard level that was last saved.
            showDashboard();
            return;
        }
        DashboardFragment dashboard = (DashboardFragment) fragment;
        if (dashboard.isDefaultLayout()) {
            super.onBackPressed();
            return;
        }
        switch (currentState) {
            case PrefHelper.STATE_DASHBOARD_SEARCH_ARTISTS:
            case PrefHelper.STATE_DASHBOARD_SEARCH_ALBUMS:
                dashboard.onShowSearchLayout();
                setCurrentState(PrefHelper.STATE_DASHBOARD_SEARCH);
                break;
            case PrefHelper.STATE_DASHBOARD_ALL_ARTISTS_ARTIST:
                dashboard.onShowLayout5();
                setCurrentState(PrefHelper.STATE_DASHBOARD_ALL_ARTISTS);
                break;
            default:
                dashboard.onDefaultView();
                setCurrentState(PrefHelper.STATE_DASHBOARD);
                showBackButton(false);
        }
        // Saved after each step, so a later showDashboard rebuilds the level just reached.
        updateState();
    }
}
