/*
 * Builds an artist model from JSON through several parse variants that differ in which fields they
 * read and how they form the image URL. parse and parseAlbum take a relative image path and prefix
 * it with a server through setUpUrl. parse1 and parse2 instead derive the band image URL from the
 * id. None of them fetches the image; downloadImage2 is the public way to do so, storing the
 * bitmap and reporting the stored session value.
 */
package com.renrino.jukebox.models;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.config.ServersList;
import com.renrino.jukebox.util.HttpImageTask;
import com.renrino.jukebox.util.TaskHelper;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class Artist {
    public Bitmap bitmap;
    public String imageUrl;
    public String name;
    public int resID;
    public String state;
    public String city;
    public String genre;
    public long id;
    long currentSession; // reported back to the listener once the image has loaded
    /**
     * Set by setUpUrl, the only method that assigns it.
     */
    ServersList serversList;

    public Artist() {
    }

    /**
     * Builds a placeholder with a name and drawable but no id or URL.
     */
    public Artist(String name, int res) {
        this.name = name;
        this.resID = res;
    }

    /**
     * Fields are read in order, so a missing key keeps the values already set and skips the rest,
     * including resID; imageUrl is already server-prefixed before name is read.
     */
    public static Artist parse(JSONObject object, ImageUpdate listener, int imageType) {
        Artist artist = new Artist();
        try {
            artist.imageUrl = object.getString("image");
            artist.setUpUrl();
            artist.name = object.getString("name");
            artist.state = object.getString("state");
            artist.genre = object.getString("genre");
            artist.city = object.getString("city");
            artist.id = object.getLong("id");
            artist.resID = R.drawable.ic_default;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return artist;
    }

    /**
     * Identical in steps and result to parse.
     */
    public static Artist parseAlbum(JSONObject object, ImageUpdate listener, int imageType) {
        Artist artist = new Artist();
        try {
            artist.imageUrl = object.getString("image");
            artist.setUpUrl();
            artist.name = object.getString("name");
            artist.state = object.getString("state");
            artist.genre = object.getString("genre");
            artist.city = object.getString("city");
            artist.id = object.getLong("id");
            artist.resID = R.drawable.ic_default;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return artist;
    }

    /**
     * The id is read first because the image URL is built from it; e.g. id 7 gives the band image
     * URL ending in ?id=7.
     */
    public static Artist parse1(JSONObject object, ImageUpdate listener, int imageType) {
        Artist artist = new Artist();
        try {
            artist.id = object.getLong("id");
            artist.imageUrl = Album.getImageUrl(false, artist.id);
            artist.name = object.getString("name");
            artist.resID = R.drawable.ic_default;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return artist;
    }

    /**
     * Like parse1, but also stores currentSession, which downloadImage2 later passes to the
     * listener; artists built any other way report 0.
     */
    public static Artist parse2(long currentSession, JSONObject object, ImageUpdate listener, int imageType) {
        Artist artist = new Artist();
        try {
            artist.currentSession = currentSession;
            artist.id = object.getLong("id");
            artist.imageUrl = Album.getImageUrl(false, artist.id);
            artist.name = object.getString("name");
            artist.resID = R.drawable.ic_default;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return artist;
    }

    /**
     * Prefixes imageUrl with the current server of a freshly built server list. Each call prepends
     * again, so it must run only once per relative path.
     */
    public void setUpUrl() {
        serversList = ServersList.getNewInstance();
        serversList.setListOfServers(HttpConfig.getServerList());
        serversList.setUseService(true);
        String server = serversList.getCurrentServer();
        imageUrl = server + imageUrl;
    }

    /**
     * Blocking Ion fetch in a background task. The result, null on failure, replaces bitmap, and
     * codes 1 to 5 are notified even when the fetch failed.
     */
    private void downloadImage1(final ImageUpdate listener, final int type) {
        if (!TextUtils.isEmpty(imageUrl)) {
            TaskHelper.execute(new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    Builders.Any.B task = Ion.with(App.getInstance()).load(imageUrl);
                    Future<Bitmap> future = task.asBitmap();
                    try {
                        return future.get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap loaded) {
                    bitmap = loaded;
                    if (listener != null) {
                        if (type == 1)
                            listener.onUpdateArtists();
                        else if (type == 2)
                            listener.onUpdateRecent();
                        else if (type == 3)
                            listener.onUpdatePlaylist();
                        else if (type == 4)
                            listener.onSearchArtists();
                        else if (type == 5)
                            listener.onSearchSongs();
                    }
                }
            });
        }
    }

    /**
     * Sets bitmap to whatever HttpImageTask delivers, null included, and calls
     * onUpdateArtistsImage whenever a listener is given.
     */
    public void downloadImage2(ImageUpdate listener) {
        new HttpImageTask(imageUrl, new HttpImageTask.ImageListener() {
            @Override
            public void onLoaded(Bitmap loaded) {
                bitmap = loaded;
                if (listener != null) {
                    listener.onUpdateArtistsImage(currentSession);
                }
            }
        });
    }

    private void downloadImage_(ImageUpdate listener, int type) {
    }
}
