/*
 * Builds an album model from a JSON object. parse1 and parse2 fill in the id and name, derive a
 * cover URL from the id, and start an asynchronous image fetch. When the fetch completes it stores
 * the bitmap and notifies an ImageUpdate callback chosen by an integer type code. getImageUrl also
 * serves Artist, which passes false to get the band image endpoint.
 */
package com.renrino.jukebox.models;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.util.HttpImageTask;
import com.renrino.jukebox.util.TaskHelper;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class Album {
    public long id;
    public Bitmap bitmap;
    public String name;
    public String imageUrl;
    public int resID;

    /**
     * The fetch starts before the name is read, so the two may finish in either order. A missing
     * id throws before any URL is set, and a missing name leaves resID at 0. Either way a partly
     * filled album is returned, never null.
     */
    public static Album parse1(JSONObject object, ImageUpdate listener, int imageType) {
        Album album = new Album();
        try {
            album.id = object.getLong("id");
            album.imageUrl = getImageUrl(true, album.id);
            album.downloadImage(listener, imageType);
            if (object.has("title"))
                album.name = object.getString("title");
            else
                album.name = object.getString("name");
            album.resID = R.drawable.ic_default;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return album;
    }

    /**
     * Same steps and results as parse1.
     */
    public static Album parse2(JSONObject object, ImageUpdate listener, int imageType) {
        Album album = new Album();
        try {
            album.id = object.getLong("id");
            album.imageUrl = getImageUrl(true, album.id);
            album.downloadImage(listener, imageType);
            if (object.has("title"))
                album.name = object.getString("title");
            else
                album.name = object.getString("name");
            album.resID = R.drawable.ic_default;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return album;
    }

    /**
     * Callback codes: 1 artists, 2 recent, 3 playlist, 4 search artists, 5 search songs, 6 album,
     * 7 search album; a null bitmap or any other code notifies nothing.
     */
    private void downloadImage(ImageUpdate listener, int type) {
        new HttpImageTask(imageUrl, new HttpImageTask.ImageListener() {
            @Override
            public void onLoaded(Bitmap loaded) {
                if (loaded != null) {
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
                        else if (type == 6)
                            listener.onUpdateAlbum();
                        else if (type == 7) //search album
                            listener.onSearchAlbum();
                    }
                }
            }
        });
    }

    /**
     * Ion variant that blocks on the future inside a background task and hands the bitmap to
     * onPostExecute on the main thread. Any failure yields null, so no callback fires, and code 7
     * is not handled here.
     */
    private void downloadImage222(final ImageUpdate listener, final int type) {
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
                        if (!retryIfNeeded(e, listener, type)) {
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap loaded) {
                    if (loaded != null) {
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
                            else if (type == 6)
                                listener.onUpdateAlbum();

                        }
                    }
                }
            });
        }
    }

    /**
     * Only an SSLHandshakeException triggers a retry: the URL is switched from https to http and a
     * fresh download starts through downloadImage; returns whether it retried.
     */
    private boolean retryIfNeeded(Exception e, ImageUpdate listener, int type) {
        if (e instanceof SSLHandshakeException) {
            // try it once again with HTTP protocol
            imageUrl = imageUrl.replace("https://", "http://");
            downloadImage(listener, type);
            return true;
        }
        return false;
    }

    /**
     * For id 42 and isAlbum true this gives the cover-art endpoint ending in ?id=42; false selects
     * the band image endpoint.
     */
    public static String getImageUrl(boolean isAlbum, long id) {
        String url = isAlbum
                ? "https://api.jukebox-media.example/rest-api/get-album-coverart.jsp?id=" + id
                : "https://api.jukebox-media.example/rest-api/get-band-image.jsp?id=" + id;

        return url;
    }
}
