/*
 * Grid screen listing artists fetched from the list-of-artists endpoint, with avatars downloaded
 * lazily. loadArtist requests the list, parses the bands/band array into Artist objects, fills
 * ArtistAdapter and starts image downloads for the first entries. Each avatar report arrives
 * through onUpdateArtistsImage, which refreshes the grid and calls loadNext to start one more
 * download, so downloads proceed in a chain driven by lastLoadedIndex. The other ImageUpdate
 * callbacks do nothing here.
 */
package com.renrino.jukebox.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.renrino.jukebox.R;
import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.models.Artist;
import com.renrino.jukebox.models.ImageUpdate;
import com.renrino.jukebox.util.HttpTask;
import com.renrino.jukebox.util.JSONHelper;
import com.renrino.jukebox.util.PrefHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseFragment extends BaseFragment implements ImageUpdate {

    GridView gridView;
    ArtistAdapter artistAdapter;
    ProgressDialog progressDialog;
    /**
     * Indexes 0 through INITIAL_MAX_LOAD inclusive get a download at load time, so 31 downloads
     * start at once.
     */
    private final int INITIAL_MAX_LOAD = 30;
    /**
     * Index of the last artist whose image download has been started; loadNext advances it by one
     * for each finished image.
     */
    int lastLoadedIndex;
    /**
     * Monitor for loadNext, so that concurrent image callbacks each claim a distinct index.
     */
    private final String LOCK = "lock";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        gridView = view.findViewById(R.id.gridView1);
        artistAdapter = new ArtistAdapter();
        gridView.setAdapter(artistAdapter);
        loadArtist();
        return view;
    }

    @Override
    public String tag() {
        return "BrowseFragment";
    }

    @Override
    public void onUpdateArtists() {
        artistAdapter.notifyDataSetChanged();
        loadNext();
    }

    @Override
    public void onUpdateRecent() {

    }

    @Override
    public void onSearchArtists() {

    }

    @Override
    public void onUpdatePlaylist() {

    }

    @Override
    public void onUpdateTrack() {

    }

    @Override
    public void onSearchSongs() {

    }

    @Override
    public void onUpdateAlbum() {

    }

    @Override
    public void onSearchAlbum() {

    }

    /**
     * Artist.downloadImage2 reports each loaded avatar here.
     */
    @Override
    public void onUpdateArtistsImage(long id) {
        // Routing through onUpdateArtists means each reported avatar both redraws the grid and
        // starts one more download.
        onUpdateArtists();
    }

    private void showDialog(String msg) {
        progressDialog = ProgressDialog.show(getActivity(), "", msg, true);
        progressDialog.setCancelable(true);
    }

    private void dismiss() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    static class ViewHolder {
        CircleImageView imageView;
        TextView textView;

        public ViewHolder(View view) {
            imageView = view.findViewById(R.id.list_avatar);
            textView = view.findViewById(R.id.list_title);

        }

        public void bindView(Artist artist) {
            // Until the downloaded bitmap arrives, the row shows the artist's resource image; a
            // later notifyDataSetChanged rebinds the row with the bitmap.
            if (artist.bitmap == null)
                imageView.setImageResource(artist.resID);
            else
                imageView.setImageBitmap(artist.bitmap);
            textView.setText(artist.name);
        }
    }

    /**
     * Holds artists in arrival order, and positions map straight into list, so getItem throws for
     * an index outside it.
     */
    class ArtistAdapter extends BaseAdapter {

        ArrayList<Artist> list = new ArrayList<>();

        public void add(ArrayList<Artist> artists) {
            this.list.addAll(artists);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Artist getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, and the adapter does not declare stable ids.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
            // row view is first inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.vertical_grid_item, viewGroup, false);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.bindView(getItem(i));
            return view;
        }
    }


    void loadArtist() {
        showDialog("Loading...");
        HashMap<String, String> map = new HashMap<>();
        // Subscribers send method=all, and everyone else sends method=check1two.
        map.put("method", PrefHelper.hasSubscription() ? "all" : "check1two");
        HttpTask task = new HttpTask(HttpConfig.getListOfArtists(), map, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String res, HttpTask task) {
                // The dialog is dismissed before parsing, so it also closes when parsing fails.
                dismiss();
                try {
                    JSONObject object = JSONHelper.xmlToJson(res);
                    Log.v("json_resp", String.valueOf(object));
                    if (object == null || object.length() == 0) {
                        task.hasError();
                    } else {
                        Log.v("json", object.toString());
                        JSONObject jsonObject = object.getJSONObject("bands");
                        ArrayList<Artist> list = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("band");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Artist artist = Artist.parse2(0, jsonArray.getJSONObject(i), BrowseFragment.this, 1);
                            // With 50 bands, indexes 0 to 30 start downloads here and
                            // lastLoadedIndex ends at 30. Each finished image then starts 31, 32
                            // and so on up to 49.
                            if (i <= INITIAL_MAX_LOAD) {
                                lastLoadedIndex = i;
                                artist.downloadImage2(BrowseFragment.this);
                            }
                            list.add(artist);
                        }
                        Log.v("list_size", list.size() + "  ");
                        // Appends to the existing list rather than replacing it.
                        artistAdapter.add(list);
                        artistAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }
        });
        task.start();
    }

    private void loadNext() {
        synchronized (LOCK) {
            // Once the index passes the last row, later calls only increment it and start nothing.
            lastLoadedIndex++;
            if (lastLoadedIndex < artistAdapter.getCount()) {
                Artist artist = artistAdapter.getItem(lastLoadedIndex);
                artist.downloadImage2(this);
            }
        }
    }
}
