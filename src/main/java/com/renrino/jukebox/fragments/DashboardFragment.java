/*
 * Runs the app's dashboard screen: it requests artists, albums and tracks over HTTP, turns each
 * XML reply into JSON with JSONHelper, parses the entries into model objects and feeds them to
 * RecyclerView adapters or to a GridView adapter. At any time one of five stacked LinearLayouts is
 * on screen, chosen through showLayout: the home rows, search results, an artist page, an album's
 * track list, and the grid of all artists. Each navigation step records its state in PrefHelper
 * and in DashboardActivity, and onCreateView reads keys from the arguments Bundle to rebuild that
 * state after a restart. Tapping a track copies the list it came from into the shared track list
 * on App and opens PlayerFragment with that track's details. One ProgressDialog and one errorShown
 * flag are shared by every request, so replies that arrive in any order all close the same dialog
 * and at most one error toast shows per full refresh.
 */
package com.renrino.jukebox.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.adapters.AlbumAdapter;
import com.renrino.jukebox.adapters.ArtistAdapter;
import com.renrino.jukebox.adapters.CustomTrackAdapter;
import com.renrino.jukebox.adapters.TrackAdapter;
import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.models.Album;
import com.renrino.jukebox.models.Artist;
import com.renrino.jukebox.models.ImageUpdate;
import com.renrino.jukebox.models.Track;
import com.renrino.jukebox.util.GlideLoader;
import com.renrino.jukebox.util.HttpTask;
import com.renrino.jukebox.util.JSONHelper;
import com.renrino.jukebox.util.PrefHelper;
import com.renrino.jukebox.util.TaskHelper;
import com.renrino.jukebox.widgets.TrackListItemDecorator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboard screen that switches between five stacked layouts (home, search, artist albums, album
 * tracks, all artists) and refreshes its adapters when the image callbacks from ImageUpdate fire.
 */
public class DashboardFragment extends BaseFragment implements ImageUpdate, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * showLayout keeps exactly one of layout1 to layout5 visible; layout_user_tracks is shown or
     * hidden on its own by showUserTracks, depending on whether the user-tracks request returned
     * anything.
     */
    LinearLayout layout1, layout2, layout3, layout4, layout_user_tracks;
    /**
     * Shared by every loader. showDialog reuses it while it is showing, the track loaders replace
     * it with a new dialog, and each response callback calls dismiss on whatever it refers to at
     * that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Each RecyclerView here gets its layout manager, spacing decoration and adapter near the end
     * of onCreateView, after the arguments have already started any loads.
     */
    RecyclerView artists, recentAdded, playLists, album_list, track_list, track_list1, artist_list_search,
            album_list_search, song_list1_search;
    ArtistAdapter artistsAdapter, artistSearchAdapter;
    AlbumAdapter recentAddedAdapter, albumAdapter, albumSearchAdapter;
    TrackAdapter playListAdapter, trackAdapter, songSearchAdapter;
    CustomTrackAdapter customTrackAdapter;
    /**
     * Filled from task.getCurrentServer() when the user-tracks reply is parsed, so it holds the
     * server that answered that request.
     */
    String recentServerName;
    /**
     * Lets showError show a toast only for the first failure; loadAll resets it, but a search
     * through onSearch does not, so an error after a search stays hidden until the next full
     * refresh.
     */
    boolean errorShown;
    GridView gridView;
    LinearLayout layout5;
    /**
     * Backs the GridView in layout5; each reply to loadAllArtist replaces its contents.
     */
    AllArtistAdapter allArtistAdapter;
    /**
     * showLayout(layout3) makes album_layout and line visible and album_layout1 gone;
     * loadArtistAlbum reverses all three when the artist reply has an "albums" entry that is not
     * an object.
     */
    View line;
    LinearLayout album_layout, album_layout1;
    /**
     * Holds the keyword exactly as onSearch received it, untrimmed, so the search click listeners
     * can store it with the chosen artist or album.
     */
    private String searchKeyword = "";


    /**
     * Handles taps on the home artist row: it saves the artist id in PrefHelper, sets the activity
     * state and loads the artist page, which shows layout3.
     */
    ArtistAdapter.IOnClickListener artistsClickListener = new ArtistAdapter.IOnClickListener() {
        @Override
        public void onClick(View view, int position, Artist artist) {
            ((DashboardActivity) getActivity()).showBackButton(true);
            PrefHelper.setStateArtist(artist.id);
            // layout1 = Artist: layout3 = Albums: layout4 = Tracks;
            setCurrentState(PrefHelper.STATE_DASHBOARD_ARTIST);
            loadArtistAlbum(artist);
        }
    };

    /**
     * Same as artistsClickListener, but the saved state also keeps searchKeyword so the search
     * results can be rebuilt when the artist page is restored.
     */
    ArtistAdapter.IOnClickListener artistsSearchClickListener = new ArtistAdapter.IOnClickListener() {
        @Override
        public void onClick(View view, int position, Artist artist) {
            ((DashboardActivity) getActivity()).showBackButton(true);
            PrefHelper.setStateSearchArtist(artist.id, searchKeyword);
            setCurrentState(PrefHelper.STATE_DASHBOARD_SEARCH_ARTISTS);
            loadArtistAlbum(artist);
        }
    };

    /**
     * Handles taps on the recently added albums: layout4 is shown before the request so the
     * album's track list area is visible while loadMyTracks fills customTrackAdapter.
     */
    AlbumAdapter.IOnAlbumClickListener albumClickListener = new AlbumAdapter.IOnAlbumClickListener() {
        @Override
        public void onClick(View view, int position, Album album) {
            ((DashboardActivity) getActivity()).showBackButton(true);
            showLayout(layout4);
            PrefHelper.setStateAlbum(album.id);
            setCurrentState(PrefHelper.STATE_DASHBOARD_ALBUM);
            loadMyTracks(album, true);
        }
    };

    /**
     * Search version of albumClickListener; it stores searchKeyword with the album id so the
     * search can be replayed when the state is restored.
     */
    AlbumAdapter.IOnAlbumClickListener searchAlbumClickListener = new AlbumAdapter.IOnAlbumClickListener() {
        @Override
        public void onClick(View view, int position, Album album) {
            ((DashboardActivity) getActivity()).showBackButton(true);
            showLayout(layout4);
            PrefHelper.setStateSearchAlbum(album.id, searchKeyword);
            setCurrentState(PrefHelper.STATE_DASHBOARD_SEARCH_ALBUMS);
            loadMyTracks(album, true);
        }
    };

    /**
     * Used for the album list on the artist page; it reloads trackAdapter with that album's tracks
     * and changes neither the visible layout nor the saved state.
     */
    AlbumAdapter.IOnAlbumClickListener albumClickListener1 = new AlbumAdapter.IOnAlbumClickListener() {
        @Override
        public void onClick(View view, int position, Album album) {
            loadTracks(album, true);
        }
    };

    /**
     * Starts playback from the song search results. The whole songSearchAdapter list is copied
     * into App's tracks in order, so position is also the index of the tapped track in the new
     * queue. "" + turns the numeric id into a String and makes a null name the text "null".
     */
    TrackAdapter.IOnClickListener songsClickListener = new TrackAdapter.IOnClickListener() {
        @Override
        public void onClick(View view, int position, Track track) {
            updateState();
            App.getInstance().tracks.clear();
            App.getInstance().tracks.addAll(songSearchAdapter.getItems());
            hideSnackBar();
            PlayerFragment playerFragment = new PlayerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("track_id", "" + track.id);
            bundle.putString("track_name", "" + track.name);
            bundle.putInt("track_number", position);
            bundle.putLong("track_album_id", track.albumId);
            bundle.putString("track_image", track.imageUrl);
            playerFragment.setArguments(bundle);
            ((DashboardActivity) getActivity()).replaceFragment(playerFragment);
        }
    };

    /**
     * Same hand-off to PlayerFragment as songsClickListener, with the queue taken from
     * trackAdapter, the track row on the artist page.
     */
    TrackAdapter.IOnClickListener trackListener = new TrackAdapter.IOnClickListener() {
        @Override
        public void onClick(View view, int position, Track track) {
            updateState();
            App.getInstance().tracks.clear();
            App.getInstance().tracks.addAll(trackAdapter.getItems());
            hideSnackBar();
            PlayerFragment playerFragment = new PlayerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("track_id", "" + track.id);
            bundle.putString("track_name", "" + track.name);
            bundle.putInt("track_number", position);
            bundle.putLong("track_album_id", track.albumId);
            bundle.putString("track_image", track.imageUrl);
            playerFragment.setArguments(bundle);
            ((DashboardActivity) getActivity()).replaceFragment(playerFragment);
        }
    };

    /**
     * Plays from the user-tracks row on the home screen; the queue is playListAdapter's list and
     * the back button is shown before the player replaces this fragment.
     */
    TrackAdapter.IOnClickListener trackListener1 = new TrackAdapter.IOnClickListener() {
        @Override
        public void onClick(View view, int position, Track track) {
            updateState();
            App.getInstance().tracks.clear();
            App.getInstance().tracks.addAll(playListAdapter.getItems());
            ((DashboardActivity) getActivity()).showBackButton(true);
            hideSnackBar();
            PlayerFragment playerFragment = new PlayerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("track_id", "" + track.id);
            bundle.putString("track_name", "" + track.name);
            bundle.putInt("track_number", position);
            bundle.putLong("track_album_id", track.albumId);
            bundle.putString("track_image", track.imageUrl);
            playerFragment.setArguments(bundle);
            ((DashboardActivity) getActivity()).replaceFragment(playerFragment);
        }
    };
    /**
     * Plays from the album track list in layout4; the queue is customTrackAdapter's list, which
     * loadMyTracks also copied into App when it loaded.
     */
    CustomTrackAdapter.IOnClickListener trackListener2 = new CustomTrackAdapter.IOnClickListener() {
        @Override
        public void onClick(View view, int position, Track track) {
            updateState();
            App.getInstance().tracks.clear();
            App.getInstance().tracks.addAll(customTrackAdapter.getItems());
            ((DashboardActivity) getActivity()).showBackButton(true);
            hideSnackBar();
            PlayerFragment playerFragment = new PlayerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("track_id", "" + track.id);
            bundle.putString("track_name", "" + track.name);
            bundle.putInt("track_number", position);
            bundle.putLong("track_album_id", track.albumId);
            bundle.putString("track_image", track.imageUrl);
            playerFragment.setArguments(bundle);
            ((DashboardActivity) getActivity()).replaceFragment(playerFragment);
        }
    };

    /**
     * Inflates the dashboard, creates every adapter, starts loads based on the arguments and then
     * attaches the lists. The adapters must exist before the argument branch, because onSearch
     * clears them right away and the async callbacks write into them later.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        layout1 = view.findViewById(R.id.layout1);
        layout2 = view.findViewById(R.id.layout2);
        layout3 = view.findViewById(R.id.layout3);
        layout4 = view.findViewById(R.id.layout4);
         layout5 = view.findViewById(R.id.layout5);
        gridView= view.findViewById(R.id.gridView1);
        allArtistAdapter= new AllArtistAdapter();
        gridView.setAdapter(allArtistAdapter);
        layout_user_tracks = view.findViewById(R.id.layout_user_tracks);
        album_layout = view.findViewById(R.id.album_layout);
        album_layout1 = view.findViewById(R.id.album_layout1);
        Button browseAll= view.findViewById(R.id.browseAll);
        browseAll.setOnClickListener(this);
        line = view.findViewById(R.id.line);
        // Converts 10 dp to pixels for item spacing; at a display density of 2.0 this gives 20,
        // and the cast drops any fraction.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // layout1 is the starting layout; the argument branches below may switch to another one
        // straight away.
        showLayout(layout1);
        showSnackBar();

        artists = view.findViewById(R.id.artist_list);
        recentAdded = view.findViewById(R.id.artist_list1);
        playLists = view.findViewById(R.id.artist_list2);


        artist_list_search = view.findViewById(R.id.artist_list_search);
        album_list_search = view.findViewById(R.id.album_list_search);
        song_list1_search = view.findViewById(R.id.song_list1_search);

        album_list = view.findViewById(R.id.album_list);
        track_list = view.findViewById(R.id.track_list);


        track_list1 = view.findViewById(R.id.track_list1);

        // Home and search artist rows use separate ArtistAdapter instances, so search results
        // never mix with the recently added artists.
        artistsAdapter = new ArtistAdapter(true,artistsClickListener
        );
        artistSearchAdapter = new ArtistAdapter(true,artistsSearchClickListener
        );
        // The recently added row and the album search row pass different item layouts;
        // albumAdapter on the artist page uses the constructor without a layout id.
        recentAddedAdapter = new AlbumAdapter(R.layout.horizontal_recyle_item1, false, albumClickListener);
        albumAdapter = new AlbumAdapter(false, albumClickListener1);
        albumSearchAdapter = new AlbumAdapter(R.layout.horizontal_recyle_item, false, searchAlbumClickListener);
        trackAdapter = new TrackAdapter(true, trackListener);
        playListAdapter = new TrackAdapter(true, trackListener1);
        songSearchAdapter = new TrackAdapter(false, songsClickListener);
        customTrackAdapter = new CustomTrackAdapter(true, trackListener2);

        // Grid taps go to onItemClick, which opens the tapped artist's page.
        gridView.setOnItemClickListener(this);

        // Each recognised key rebuilds one navigation state and every branch also calls loadAll to
        // refresh the home rows; a non-null Bundle with none of these keys starts no request at
        // all, leaving layout1 empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // onSearch shows layout2, clears the old search results and starts the three search
            // requests.
            if (bundle.containsKey("search_keyword")) {
                String keyword = bundle.getString("search_keyword");
                onSearch(keyword);
                // Called after onSearch so the home rows are also filled; loadAll resets
                // errorShown, so this refresh can show its own error.
                loadAll();
            } else if (bundle.containsKey("load_album")) {
                ((DashboardActivity) getActivity()).showBackButton(true);
                showLayout(layout4);
                // Restores an album's track list with a loading dialog; loadMyTracks fills
                // customTrackAdapter and App's tracks.
                loadMyTracks(bundle.getLong("load_album"), true);
                loadAll();
            } else if (bundle.containsKey("load_artist")) {
                ((DashboardActivity) getActivity()).showBackButton(true);

                // No showLayout call is needed here, because loadArtistAlbum switches to layout3
                // itself.
                loadArtistAlbum(bundle.getLong("load_artist"));
                loadAll();
            } else if (bundle.containsKey("search_artist")) {
                ((DashboardActivity) getActivity()).showBackButton(true);
                // The order matters: onSearch shows layout2, and loadArtistAlbum runs after it so
                // the artist page ends up on screen, with the search results already loading
                // behind it for the back step.
                onSearch(bundle.getString("search_key"));
                loadArtistAlbum(bundle.getLong("search_artist"));
                loadAll();
            } else if (bundle.containsKey("search_album")) {
                ((DashboardActivity) getActivity()).showBackButton(true);
                // As with search_artist, the search runs first and layout4 is shown after it so
                // the track list wins; the tracks then load without a dialog.
                onSearch(bundle.getString("search_key"));
                showLayout(layout4);
                loadMyTracks(bundle.getLong("search_album"), false);
                loadAll();
            } else if (bundle.containsKey("current_state")) {
                // The saved state number from the activity; the two search states switch to
                // layout2 here, and every other state only shows the back button.
                int state = bundle.getInt("current_state");
                // States from search-driven navigation are restored as the artist state with the
                // search layout on screen.
                if (state == PrefHelper.STATE_DASHBOARD_SEARCH_ARTISTS) {
                    setCurrentState(PrefHelper.STATE_DASHBOARD_ARTIST);
                    onShowSearchLayout();
                } else if (state == PrefHelper.STATE_DASHBOARD_SEARCH_ALBUMS) {
                    setCurrentState(PrefHelper.STATE_DASHBOARD_ARTIST);
                    onShowSearchLayout();
                } else {
                    ((DashboardActivity) getActivity()).showBackButton(true);
                }
                // Refreshes the home rows whatever state was restored.
                loadAll();

            } else if (bundle.containsKey("all_artists")) {
                // loadAllArtists shows layout5, starts a new session and writes the all-artists
                // state.
                loadAllArtists();
                loadAll();
            } else if (bundle.containsKey("all_artisits_artist")) {
                ((DashboardActivity) getActivity()).showBackButton(true);
                loadAllArtists();
                loadAll();
                // Runs after loadAllArtists so layout3 is the layout left on screen, while the
                // grid keeps loading behind it.
                loadArtistAlbum(bundle.getLong("load_artists_artist"));
                PrefHelper.setStateAllArtistArtist(bundle.getLong("load_artists_artist"));
                // This call comes after loadAllArtists, so the activity's state ends as the
                // all-artists artist state and not the plain all-artists state set there.
                setCurrentState(PrefHelper.STATE_DASHBOARD_ALL_ARTISTS_ARTIST);

            }
        } else {
            // With no arguments, only the home content loads.
            loadAll();
        }


        // The home and search rows scroll sideways and get the px spacing from
        // TrackListItemDecorator.
        artists.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        artists.addItemDecoration(new TrackListItemDecorator(0, px));
        artists.setAdapter(artistsAdapter);

        recentAdded.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recentAdded.addItemDecoration(new TrackListItemDecorator(0, px));
        recentAdded.setAdapter(recentAddedAdapter);

        playLists.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        playLists.addItemDecoration(new TrackListItemDecorator(0, px));
        playLists.setAdapter(playListAdapter);

        artist_list_search.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        artist_list_search.addItemDecoration(new TrackListItemDecorator(0, px));
        artist_list_search.setAdapter(artistSearchAdapter);

        album_list_search.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        album_list_search.addItemDecoration(new TrackListItemDecorator(0, px));
        album_list_search.setAdapter(albumSearchAdapter);

        song_list1_search.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        song_list1_search.addItemDecoration(new TrackListItemDecorator(0, px));
        song_list1_search.setAdapter(songSearchAdapter);

        // The artist page's album list scrolls vertically and has no spacing decoration.
        album_list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        album_list.setAdapter(albumAdapter);

        track_list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        track_list.addItemDecoration(new TrackListItemDecorator(0, px));
        track_list.setAdapter(trackAdapter);


        // The album track list is vertical and uses the one-argument decorator constructor with
        // px.
        track_list1.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        track_list1.addItemDecoration(new TrackListItemDecorator(px));
        track_list1.setAdapter(customTrackAdapter);
        return view;
    }

    /**
     * Compares by reference with the five layout fields and leaves visibility unchanged for any
     * other view. The layout3 branch also resets the artist page sections so album_layout and line
     * show and album_layout1 is hidden, undoing any change made by loadArtistAlbum.
     */
    private void showLayout(LinearLayout layout) {
        if (layout == layout1) {
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout5.setVisibility(View.GONE);
            layout1.setVisibility(View.VISIBLE);
            Log.v("showLayout", "Layout1");
        } else if (layout == layout2) {
            layout1.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout5.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);
            Log.v("showLayout", "Layout2");
        } else if (layout == layout3) {
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            layout5.setVisibility(View.GONE);
            layout3.setVisibility(View.VISIBLE);
            album_layout.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            album_layout1.setVisibility(View.GONE);
            Log.v("showLayout", "Layout3");
        } else if
        (layout == layout4) {
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout5.setVisibility(View.GONE);
            layout4.setVisibility(View.VISIBLE);
            Log.v("showLayout", "Layout4");
        }
        else if
        (layout == layout5) {
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);

            layout5.setVisibility(View.VISIBLE);
            Log.v("showLayout", "Layout5");
        }

    }

    /**
     * Resets errorShown and then starts the three home requests at once; their replies can arrive
     * in any order, and each one fills its own adapter.
     */
    public void loadAll() {
        errorShown = false;

        loadArtists();
        loadAlbums();
        loadUserTracks();
    }


    /**
     * Builds a fixed list of three identical Artist entries that all use the launcher icon as
     * their image.
     */
    ArrayList<Artist> load() {
        ArrayList<Artist> list = new ArrayList<>();
        list.add(new Artist("Dax Riggs", R.mipmap.ic_launcher));
        list.add(new Artist("Dax Riggs", R.mipmap.ic_launcher));
        list.add(new Artist("Dax Riggs", R.mipmap.ic_launcher));
        return list;
    }


    /**
     * Each request gets a new map whose "method" value depends on PrefHelper.hasSubscription(), so
     * changes to one request's parameters never reach another.
     */
    private HashMap<String, String> defaultParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("method", PrefHelper.hasSubscription() ? "all" : "check1two");
        return params;
    }

    /**
     * Opens the "Loading..." dialog for the home screen and requests the recently added artists.
     * The reply must contain bands.band as an array; getJSONArray throws for any other shape, and
     * the catch shows that message as a toast. A null or empty reply ends quietly unless the task
     * reports an error.
     */
    void loadArtists() {
        showDialog("Loading...");
        HashMap<String, String> params = defaultParams();
        HttpTask task = new HttpTask(HttpConfig.getRecentlyAddedArtist(), params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    Log.v("json_resp", String.valueOf(jsonObject));
                    if (jsonObject == null || jsonObject.length() == 0) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        return;
                    }
                    Log.v("json", jsonObject.toString());
                    JSONObject bands = jsonObject.getJSONObject("bands");
                    ArrayList<Artist> list = new ArrayList<>();
                    JSONArray arr = bands.getJSONArray("band");
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(Artist.parse(arr.getJSONObject(i), DashboardFragment.this, 1));
                    }
                    // add is called before notifyDataSetChanged, so the row is redrawn with the
                    // new items.
                    artistsAdapter.add(list);
                    artistsAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    App.showToast(ex.getMessage());
                }
            }
        });
        TaskHelper.execute(task);
    }

    /**
     * Opens no dialog of its own, but its callback still calls dismiss, so whichever home request
     * answers first closes the dialog opened by loadArtists. A null reply reports the task error;
     * an empty object returns without one.
     */
    private void loadAlbums() {
        HashMap<String, String> params = defaultParams();
        HttpTask task = new HttpTask(HttpConfig.getRecentlyAddedAlbums(), params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    Log.v("json_resp", String.valueOf(jsonObject));
                    if (jsonObject == null) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        return;
                    }

                    if (jsonObject.length() == 0) {
                        return;
                    }
                    Log.v("json", jsonObject.toString());
                    // Expects albums.album as an array; a single album object makes getJSONArray
                    // throw, and the catch turns that into a toast.
                    JSONObject albums = jsonObject.getJSONObject("albums");
                    ArrayList<Album> list = new ArrayList<>();
                    JSONArray arr = albums.getJSONArray("album");
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(Album.parse2(arr.getJSONObject(i), DashboardFragment.this, 2));
                    }
                    recentAddedAdapter.add(list);
                    recentAddedAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    App.showToast(ex.getMessage());
                }
            }
        });
        TaskHelper.execute(task);
    }


    /**
     * Hiding uses INVISIBLE, which keeps the section's space in the layout rather than collapsing
     * it.
     */
    private void showUserTracks(boolean show) {
        layout_user_tracks.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Fills the user-tracks row on the home screen. Every way of failing hides the section: a null
     * reply (after any error toast), an empty object, a parse exception or a list with no items.
     * Only the null case can show an error toast.
     */
    private void loadUserTracks() {
        HashMap<String, String> params = defaultParams();
        HttpTask task = new HttpTask(HttpConfig.getTracks(), params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    if (jsonObject == null) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        showUserTracks(false);
                        return;
                    }

                    if (jsonObject.length() == 0) {
                        showUserTracks(false);
                        return;
                    }
                    Log.v("json", jsonObject.toString());
                    JSONObject tracks = jsonObject.getJSONObject("tracks");
                    ArrayList<Track> list = new ArrayList<>();
                    // A single track arrives as an object rather than an array.
                    JSONArray arr = JSONHelper.hasJsonArray(tracks, "track") ? tracks.getJSONArray("track") : new JSONArray().put(tracks.getJSONObject("track"));
                    recentServerName = task.getCurrentServer();
                    for (int i = 0; i < arr.length(); i++) {
                        Track track = Track.parse2(arr.getJSONObject(i), DashboardFragment.this, 7);
                        list.add(track);
                    }
                    // The section is shown only when at least one track was parsed, even though an
                    // empty list is still handed to the adapter.
                    if (list.size() == 0) {
                        showUserTracks(false);
                    } else {
                        showUserTracks(true);
                    }
                    playListAdapter.add(list);
                    playListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // A parse failure hides the section without a toast.
                    showUserTracks(false);
                }
            }
        });
        TaskHelper.execute(task);
    }

    /**
     * Does nothing when no dialog was created or it is already closed, so every response callback
     * can call it no matter which request opened the dialog.
     */
    private void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The ImageUpdate callbacks only tell the matching adapter that its data changed; the parse
     * calls above pass this fragment as the ImageUpdate for the Artist, Album and Track objects
     * they create.
     */
    @Override
    public synchronized void onUpdateArtists() {
        artistsAdapter.notifyDataSetChanged();
    }

    @Override
    public synchronized void onUpdateRecent() {
        recentAddedAdapter.notifyDataSetChanged();
    }

    @Override
    public synchronized void onUpdatePlaylist() {
        playListAdapter.notifyDataSetChanged();
    }


    @Override
    public synchronized void onSearchArtists() {
        artistSearchAdapter.notifyDataSetChanged();
    }

    @Override
    public synchronized void onSearchAlbum() {
        albumSearchAdapter.notifyDataSetChanged();
    }

    @Override
    public synchronized void onSearchSongs() {
        songSearchAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the album list on the artist page.
     */
    @Override
    public void onUpdateAlbum() {
        albumAdapter.notifyDataSetChanged();
    }

    /**
     * One callback refreshes all three track adapters, because tracks parsed for the artist page,
     * the user-tracks row and the album list all report through it.
     */
    @Override
    public void onUpdateTrack() {
        trackAdapter.notifyDataSetChanged();
        playListAdapter.notifyDataSetChanged();
        customTrackAdapter.notifyDataSetChanged();
    }

    /**
     * These show helpers are public so the activity can switch the visible layout, for example to
     * return to the home layout or to the search results.
     */
    public void onDefaultView() {
        showLayout(layout1);
    }

    public void onShowSearchLayout() {
        showLayout(layout2);
    }

    public void onShowLayout3() {
        showLayout(layout3);
    }

    public void onShowLayout4() {
        showLayout(layout4);
    }
    public void onShowLayout5() {
        showLayout(layout5);
    }

    /**
     * Forwards to DashboardActivity; getActivity() must return that activity, otherwise the cast
     * fails.
     */
    public void setCurrentState(int state) {
        ((DashboardActivity) getActivity()).setCurrentState(state);
    }

    /**
     * True only while the home layout is visible, whichever layout was shown before.
     */
    public boolean isDefaultLayout() {
        return layout1.getVisibility() == View.VISIBLE;
    }

    /**
     * Stores the keyword before trimming and sends the trimmed one; for " rock " searchKeyword
     * keeps the spaces while the requests use "rock". The three search adapters are cleared and
     * redrawn first, so old results disappear before new ones arrive. key must not be null,
     * because trim is called on it.
     */
    public void onSearch(String key) {
        searchKeyword = key;
        key = key.trim();
        showLayout(layout2);
        artistSearchAdapter.clear();
        albumSearchAdapter.clear();
        songSearchAdapter.clear();
        artistSearchAdapter.notifyDataSetChanged();
        songSearchAdapter.notifyDataSetChanged();
        albumSearchAdapter.notifyDataSetChanged();
        loadAll(key);
    }


    /**
     * Starts three search requests at once with the same trimmed key; only the artist search opens
     * a dialog, and any of the three replies can close it.
     */
    private void loadAll(String key) {
        loadArtists(key);
        loadAlbums(key);
        loadSongs(key);
    }

    /**
     * Appends the key, encoded with HttpConfig.encode, to the album search URL. When the reply has
     * no "albums" object the list stays empty, and the adapter is still cleared, so an empty
     * result removes earlier albums.
     */
    private void loadAlbums(String key) {
        HashMap<String, String> params = defaultParams();
        HttpTask task = new HttpTask(HttpConfig.getSearchByAlbum() + HttpConfig.encode(key), params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    Log.v("json_resp", String.valueOf(jsonObject));
                    if (jsonObject == null) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        return;
                    }

                    if (jsonObject.length() == 0) {
                        return;
                    }
                    Log.v("json", jsonObject.toString());
                    ArrayList<Album> list = new ArrayList<>();
                    if (JSONHelper.hasJsonObject(jsonObject, "albums")) {
                        JSONObject albums = jsonObject.getJSONObject("albums");
                        // A single result arrives as an object rather than an array.
                        JSONArray arr = JSONHelper.hasJsonArray(albums, "album") ? albums.getJSONArray("album") : new JSONArray().put(albums.getJSONObject("album"));
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(Album.parse2(arr.getJSONObject(i), DashboardFragment.this, 7));
                        }
                    }
                    // Clearing here means only this reply's albums are shown, even if an earlier
                    // search's reply came back late.
                    albumSearchAdapter.clear();
                    albumSearchAdapter.add(list);
                    albumSearchAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                }
            }
        });
        TaskHelper.execute(task);
    }

    /**
     * Opens a new dialog only when none is showing, so parallel loaders share one dialog;
     * setCancelable(true) lets the user close it with the back key.
     */
    private void showDialog(String message) {
        boolean showDialog = progressDialog == null || !progressDialog.isShowing();
        if (showDialog) {
            progressDialog = ProgressDialog.show(getActivity(), "", message, true);
            progressDialog.setCancelable(true);
        }
    }

    /**
     * Searches artists by the encoded key under a "Searching..." dialog. The adapter is not
     * cleared here, since onSearch already cleared it before the request. The "artist" entry may
     * be an array or a single object, and both shapes end up in a list.
     */
    private void loadArtists(String key) {
        showDialog("Searching...");
        HashMap<String, String> params = defaultParams();
        HttpTask task = new HttpTask(HttpConfig.getSearchByArtist() + HttpConfig.encode(key), params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    if (jsonObject == null || jsonObject.length() == 0) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        return;
                    }

                    // getJSONObject throws when "artists" is missing or is not an object, and the
                    // empty catch below then leaves the adapter unchanged.
                    JSONObject searchedArtists = jsonObject.getJSONObject("artists");
                    ArrayList<Artist> list = new ArrayList<>();
                    if (JSONHelper.hasJsonArray(searchedArtists, "artist")) {
                        JSONArray arr = searchedArtists.getJSONArray("artist");
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(Artist.parse1(arr.getJSONObject(i), DashboardFragment.this, 4));
                        }
                    } else {
                        JSONObject artistObj = searchedArtists.getJSONObject("artist");
                        Artist artist = Artist.parse1(artistObj, DashboardFragment.this, 4);
                        list.add(artist);
                    }
                    artistSearchAdapter.add(list);
                    artistSearchAdapter.notifyDataSetChanged();
                } catch (Exception ex) {

                }
            }
        });
        TaskHelper.execute(task);
    }

    /**
     * Searches tracks by the encoded key. Unlike the other search loaders it shows no error toast
     * for a null or empty reply, and all parse failures are dropped silently.
     */
    private void loadSongs(String song) {
        HashMap<String, String> params = defaultParams();
        HttpTask task = new HttpTask(HttpConfig.getSearchBySong() + HttpConfig.encode(song), params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    if (jsonObject == null || jsonObject.length() == 0) {
                        return;
                    }

                    JSONObject tracks = jsonObject.getJSONObject("tracks");
                    ArrayList<Track> list = new ArrayList<>();

                    // The "track" entry is either an array of tracks or a single track object;
                    // both are parsed with Track.parse2.
                    if (JSONHelper.hasJsonArray(tracks, "track")) {
                        JSONArray arr = tracks.getJSONArray("track");
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(Track.parse2(arr.getJSONObject(i), DashboardFragment.this, 5));
                        }
                    } else {
                        JSONObject trackObj = tracks.getJSONObject("track");
                        Track song = Track.parse2(trackObj, DashboardFragment.this, 5);
                        list.add(song);
                    }
                    songSearchAdapter.add(list);
                    songSearchAdapter.notifyDataSetChanged();
                } catch (Exception ex) {

                }
            }
        });
        TaskHelper.execute(task);
    }

    /**
     * Convenience overload that passes the artist's id on to the id version.
     */
    private void loadArtistAlbum(Artist artist) {
        loadArtistAlbum(artist.id);
    }

    /**
     * Shows layout3 and then asks for the band's albums at a relative URL, so artist 42 gives
     * "get-band-albums?criteria=42". The reply decides the page: an "albums" object fills
     * albumAdapter and then loads the band's tracks; an "albums" entry that is not an object hides
     * the album section and loads only the tracks; a "tracks" reply fills trackAdapter and App's
     * tracks. The task runs through task.start(), not TaskHelper.execute.
     */
    private void loadArtistAlbum(long artistID) {
        showLayout(layout3);
        String u = "get-band-albums?criteria=" + artistID;
        HashMap<String, String> params = defaultParams();
        showDialog("Loading...");
        HttpTask task = new HttpTask(true, u, params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    if (jsonObject == null || jsonObject.length() == 0) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        return;
                    }
                    Log.v("json_album", jsonObject.toString());
                    if (jsonObject.has("albums")) {
                        if (JSONHelper.hasJsonObject(jsonObject, "albums")) {
                            JSONObject albums = jsonObject.getJSONObject("albums");
                            ArrayList<Album> list = new ArrayList<>();
                            if (JSONHelper.hasJsonArray(albums, "album")) {
                                JSONArray arr = albums.getJSONArray("album");
                                for (int i = 0; i < arr.length(); i++) {
                                    Album album = Album.parse1(arr.getJSONObject(i), DashboardFragment.this, 6);
                                    list.add(album);
                                    // Requesting the band's tracks only on the first pass sends
                                    // one tracks request however many albums the reply lists.
                                    if (i == 0) {
                                        loadTracks(artistID, true);
                                    }
                                }
                                albumAdapter.add(list);
                                albumAdapter.notifyDataSetChanged();
                            } else {
                                JSONObject object = albums.getJSONObject("album");
                                Album album = Album.parse1(object, DashboardFragment.this, 6);
                                list.add(album);
                                albumAdapter.add(list);
                                albumAdapter.notifyDataSetChanged();
                                loadTracks(artistID, true);
                            }
                        }else{
                            // With no album object to show, the album section and its divider are
                            // collapsed and album_layout1 is shown instead, and then the band's
                            // tracks are loaded.
                            album_layout.setVisibility(View.GONE);
                            line.setVisibility(View.GONE);
                            album_layout1.setVisibility(View.VISIBLE);
                            loadTracks(artistID, true);
                        }
                    }
                    else if (jsonObject.has("tracks")) {
                        JSONObject tracks = jsonObject.getJSONObject("tracks");
                        ArrayList<Track> list = new ArrayList<>();
                        // App's shared track list is cleared before this reply's tracks are added,
                        // so it only holds this artist's tracks.
                        App.getInstance().clearTracks();
                        if (JSONHelper.hasJsonArray(tracks, "track")) {
                            JSONArray arr = tracks.getJSONArray("track");
                            for (int i = 0; i < arr.length(); i++) {
                                Track track = Track.parse1(arr.getJSONObject(i), DashboardFragment.this, 7);
                                list.add(track);
                                App.getInstance().addTrack(track);
                            }
                            trackAdapter.add(list);
                            trackAdapter.notifyDataSetChanged();
                        } else {
                            JSONObject object = tracks.getJSONObject("track");
                            Track track = Track.parse1(object, DashboardFragment.this, 7);
                            list.add(track);
                            App.getInstance().addTrack(track);
                        }
                        trackAdapter.add(list);
                        trackAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // Parse errors are only printed to the log; the page keeps whatever it already
                    // showed.
                    e.printStackTrace();
                }
            }
        });
        task.start();
    }


    /**
     * Loads one album's tracks into trackAdapter on the artist page. With showDialog true it opens
     * a new dialog directly instead of going through showDialog, and the field then points to that
     * dialog. After parsing, App's shared tracks are replaced with exactly this album's list.
     */
    private void loadTracks(Album album, boolean showDialog) {
        String u = "get-album-tracks?criteria=" + album.id;
        HashMap<String, String> params = defaultParams();
        if (showDialog) {
            this.progressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            this.progressDialog.setCancelable(true);
        }
        HttpTask task = new HttpTask(true, u, params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    if (jsonObject == null || jsonObject.length() == 0) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        return;
                    }
                    Log.v("track_album", jsonObject.toString());
                    JSONObject tracks = jsonObject.getJSONObject("tracks");
                    ArrayList<Track> list = new ArrayList<>();
                    if (JSONHelper.hasJsonArray(tracks, "track")) {
                        JSONArray arr = tracks.getJSONArray("track");
                        // Only the array shape clears here; the clearTracks call after the adapter
                        // update empties App's list in both shapes before the parsed tracks are
                        // added.
                        App.getInstance().clearTracks();
                        for (int i = 0; i < arr.length(); i++) {
                            Track track = Track.parse1(arr.getJSONObject(i), DashboardFragment.this, 7);
                            list.add(track);
                        }
                    } else {
                        JSONObject object = tracks.getJSONObject("track");
                        Track track = Track.parse1(object, DashboardFragment.this, 7);
                        list.add(track);
                    }
                    trackAdapter.add(list);
                    trackAdapter.notifyDataSetChanged();
                    // Replacing App's tracks with list keeps the shared queue in step with what
                    // trackAdapter just received.
                    App.getInstance().clearTracks();
                    App.getInstance().addTrack(list);
                } catch (Exception e) {

                }
            }
        });
        task.start();
    }

    /**
     * Convenience overload that passes the artist's id on to the id version.
     */
    private void loadTracks(Artist artist, boolean showDialog) {
        loadTracks(artist.id, showDialog);
    }

    /**
     * Loads every track of a band into trackAdapter, using the relative URL
     * "get-band-tracks?criteria=<id>". Unlike the album version it does not change App's shared
     * track list, so that list stays as the caller left it.
     */
    private void loadTracks(long artist, boolean showDialog) {
        String u = "get-band-tracks?criteria=" + artist;
        HashMap<String, String> params = defaultParams();
        if (showDialog) {
            this.progressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            this.progressDialog.setCancelable(true);
        }
        HttpTask task = new HttpTask(true, u, params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    if (jsonObject == null || jsonObject.length() == 0) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        return;
                    }
                    Log.v("track_album", jsonObject.toString());
                    JSONObject tracks = jsonObject.getJSONObject("tracks");
                    ArrayList<Track> list = new ArrayList<>();
                    // The "track" entry may be an array or a single object; a missing "tracks"
                    // object throws, and the catch only prints the stack trace.
                    if (JSONHelper.hasJsonArray(tracks, "track")) {
                        JSONArray arr = tracks.getJSONArray("track");
                        for (int i = 0; i < arr.length(); i++) {
                            list.add(Track.parse1(arr.getJSONObject(i), DashboardFragment.this, 7));
                        }
                    } else {
                        JSONObject object = tracks.getJSONObject("track");
                        Track track = Track.parse1(object, DashboardFragment.this, 7);
                        list.add(track);
                    }

                    trackAdapter.add(list);
                    trackAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        task.start();
    }


    /**
     * Convenience overload that passes the album's id on to the id version.
     */
    private void loadMyTracks(Album album, boolean showLoading) {
        loadMyTracks(album.id, showLoading);
    }

    /**
     * Loads an album's tracks into customTrackAdapter for layout4 and rebuilds App's shared track
     * list from the same reply in the same order, so indexes in the list match queue positions.
     * Null or empty replies report the task error when there is one; parse errors are dropped
     * silently.
     */
    private void loadMyTracks(long albumId, boolean showLoading) {
        String u = "get-album-tracks?criteria=" + albumId;
        HashMap<String, String> params = defaultParams();
        if (showLoading) {
            this.progressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            this.progressDialog.setCancelable(true);
        }
        HttpTask task = new HttpTask(true, u, params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);

                    if (jsonObject == null || jsonObject.length() == 0) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        return;
                    }
                    Log.v("track_album", jsonObject.toString());
                    JSONObject tracks = jsonObject.getJSONObject("tracks");
                    ArrayList<Track> list = new ArrayList<>();
                    // For example, a reply with one track object becomes an array of length one,
                    // so the loop and the App update below run the same way for one track or many.
                    JSONArray arr = JSONHelper.hasJsonArray(tracks, "track") ? tracks.getJSONArray("track") : new JSONArray().put(tracks.getJSONObject("track"));
                    App.getInstance().clearTracks();
                    for (int i = 0; i < arr.length(); i++) {
                        Track track = Track.parse1(arr.getJSONObject(i), DashboardFragment.this, 7);
                        list.add(track);
                        App.getInstance().addTrack(track);
                    }
                    customTrackAdapter.add(list);
                    customTrackAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });
        task.start();
    }

    /**
     * Forwards to DashboardActivity before playback starts; each track click listener calls it
     * first.
     */
    private void updateState() {
        ((DashboardActivity) getActivity()).updateState();
    }

    /**
     * Synchronized so replies that fail together still show only one toast; later errors are
     * dropped until loadAll clears errorShown.
     */
    private synchronized void showError(String message) {
        if (errorShown) {
            return;
        }
        errorShown = true;
        App.showToast(message);
    }

    /**
     * Each track click hides the activity's snack bar just before PlayerFragment replaces this
     * fragment.
     */
    private void hideSnackBar() {
        ((DashboardActivity) getActivity()).hideSnackBar();
    }

    /**
     * Called from onCreateView, so the snack bar shows each time the dashboard view is built.
     */
    private void showSnackBar() {
        ((DashboardActivity) getActivity()).showSnackBar();
    }

    /**
     * Only the browse-all button is registered with this listener; clicks from any other view id
     * are ignored.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.browseAll){
            loadAllArtists();
        }
    }
    /**
     * Switches to the all-artists grid and stamps a new session from the current time. That value
     * goes through loadAllArtist into every parsed Artist, so each load can be told apart from
     * earlier ones.
     */
    private void loadAllArtists() {
        ((DashboardActivity) getActivity()).showBackButton(true);
        showLayout(layout5);

        lastLoadedIndex = 0;
        currentSession = System.currentTimeMillis();
        // The state is written to preferences and to the activity, so the grid is restored after
        // recreation.
        PrefHelper.setCurrentState(PrefHelper.STATE_DASHBOARD_ALL_ARTISTS);
        setCurrentState(PrefHelper.STATE_DASHBOARD_ALL_ARTISTS);
        loadAllArtist(currentSession);
    }

    /**
     * Fetches the full artist list under the shared dialog and replaces the grid's contents. The
     * reply must contain bands.band as an array; any other shape, or any parse failure, is dropped
     * silently and leaves the grid unchanged. Unlike loadArtists, it starts the task with
     * task.start().
     */
    void loadAllArtist(long currentSession) {
        showDialog("Loading...");
        HashMap<String, String> params = defaultParams();
        HttpTask task = new HttpTask(HttpConfig.getListOfArtists(), params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                dismiss();
                try {
                    JSONObject jsonObject = JSONHelper.xmlToJson(result);
                    Log.v("json_resp", String.valueOf(jsonObject));
                    if (jsonObject == null || jsonObject.length() == 0) {
                        if (task.hasError()) {
                            showError(task.getError());
                        }
                        return;
                    }
                    Log.v("json", jsonObject.toString());
                    JSONObject bands = jsonObject.getJSONObject("bands");
                    ArrayList<Artist> list = new ArrayList<>();
                    JSONArray arr = bands.getJSONArray("band");
                    for (int i = 0; i < arr.length(); i++) {
                        // Artist.parse2 also gets the session value, so each artist records which
                        // load created it.
                        list.add(Artist.parse2(currentSession, arr.getJSONObject(i), DashboardFragment.this, 1));
                    }
                    allArtistAdapter.add(list);
                    allArtistAdapter.notifyDataSetChanged();


                } catch (Exception ex) {
                }
            }
        });
         task.start();
    }
    /**
     * The session stamp set by loadAllArtists from System.currentTimeMillis().
     */
    long currentSession;
    private final int INITIAL_MAX_LOAD = 30;
    /**
     * The monitor used by loadNext, so the index can only be advanced and used by one thread at a
     * time.
     */
    private final String LOCK = "lock";
    int lastLoadedIndex;
    /**
     * Advances lastLoadedIndex first and then asks that artist to download its image, so after a
     * reset to 0 the first call loads item 1. With three artists and the index at 2, the index
     * becomes 3 and the method returns without loading anything.
     */
    private void loadNext() {
        synchronized (LOCK) {
            lastLoadedIndex += 1;
            if (lastLoadedIndex >= allArtistAdapter.getCount()) {
                return;
            }
            Artist artist = allArtistAdapter.getItem(lastLoadedIndex);
            artist.downloadImage2(DashboardFragment.this);
        }
    }

    @Override
    public void onUpdateArtistsImage(long session) {
    }

    /**
     * A plain BaseAdapter for the grid; add clears the list before adding, so a repeated load
     * replaces the artists instead of appending them. getItemId always returns 0, so item ids
     * cannot tell rows apart.
     */
    class AllArtistAdapter extends BaseAdapter {
        ArrayList<Artist> list = new ArrayList<>();

        @Override
        public int getCount() {
            return list.size();
        }
        public void add(ArrayList<Artist> artists) {
            list.clear();
            list.addAll(artists);
        }
        @Override
        public Artist getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses the recycled view and its ViewHolder from the tag when the grid passes one, and
         * inflates vertical_grid_item only when there is none.
         */
        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            ViewHolder holder;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.vertical_grid_item, viewGroup, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.bindView(getItem(i));
            return v;
        }
    }
    /**
     * Holds the avatar and title views of one grid cell so getView does not look them up again for
     * every bind.
     */
    static class ViewHolder{
        CircleImageView imageView;
        TextView textView;
        public ViewHolder(View v) {
            imageView= v.findViewById(R.id.list_avatar);
            textView= v.findViewById(R.id.list_title);

        }
        /**
         * Sets the artist's resource image first, so the cell shows that picture right away and
         * GlideLoader then loads imageUrl into the same view.
         */
        public void bindView(Artist artist){
            imageView.setImageResource(artist.resID);
            textView.setText(artist.name);
            load(artist.imageUrl, artist.resID);
        }
        private void load(final String url, final int resId) {
            GlideLoader.loadImage(imageView, url, resId);
        }
        /**
         * Loads with Glide using the resource image as placeholder and DiskCacheStrategy.DATA,
         * which caches the fetched source data. Both listener methods return false, so Glide still
         * updates the view itself; a failure also goes to checkException.
         */
        private void load1(final String url , final int resId) {
            Glide.with(App.getInstance()).load(url).placeholder(resId).diskCacheStrategy(DiskCacheStrategy.DATA)

                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            checkException(e, url, resId);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(imageView);
        }
        private void checkException(GlideException e, String url, int resID) {
            final List<Throwable> rootCauses = e.getRootCauses();
            if (rootCauses != null && !rootCauses.isEmpty()) {
                final Throwable rootCause = rootCauses.get(0);
                // for https failover to http
                if (rootCause instanceof SSLHandshakeException) {
                    final String httpUrl = url.replace("https://", "http://");
                    // The retry is posted to App's main handler, so load runs there and not inside
                    // Glide's failure callback.
                    App.getInstance().mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            load(httpUrl, resID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the artist tapped in the grid, saving the all-artists artist state so a restart
     * reopens it from the grid; loadArtistAlbum then shows layout3.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Artist artist = allArtistAdapter.getItem(i);
        ((DashboardActivity) getActivity()).showBackButton(true);
        PrefHelper.setStateAllArtistArtist(artist.id);
        setCurrentState(PrefHelper.STATE_DASHBOARD_ALL_ARTISTS_ARTIST);
        loadArtistAlbum(artist);
    }

    /**
     * The tag this fragment returns for BaseFragment.
     */
    @Override
    public String tag() {
        return "DashboardFragment";
    }
}
