/*
 * Builds a track model from JSON, with a display name stripped of a trailing .mp3 and artwork
 * fetched in the background. When the album id is positive, the artwork is a relative path that
 * downloadImage tries against each server in turn. Otherwise downloadImage1 fetches an absolute
 * logo or cover URL once. Both store the result, null on failure, and notify an ImageUpdate method
 * chosen by a type code, while getEncodedUrl builds the stream address from session values and the
 * user's email.
 */
package com.renrino.jukebox.models;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.config.ServersList;
import com.renrino.jukebox.util.TaskHelper;
import com.renrino.jukebox.util.UserHelper;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class Track {
    public String name;
    public long id;
    public long albumId;
    public String imageUrl;
    public Bitmap bitmap;
    public int resID;

    public String artistName;
    public String serverName;

    /**
     * Never returns null: a null or empty name becomes an empty string.
     */
    public String getName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    /**
     * resID is set first, so it survives a later parse failure, unlike in parse2; when both title
     * and name exist, title wins.
     */
    public static Track parse1(JSONObject object, ImageUpdate listener, int imageType) {
        Track track = new Track();
        try {
            track.resID = R.drawable.ic_default;
            track.id = object.getLong("id");
            // A missing, non-numeric, zero or negative albumid gives 0 here and also selects the
            // logo branch below.
            if (hasValidInt(object, "albumid")) {
                track.albumId = object.getLong("albumid");
            } else {
                track.albumId = 0;
            }
            if (hasValidInt(object, "albumid")) {
                track.imageUrl = object.getString("image");
                track.downloadImage(listener, imageType);
            } else {
                // The logo URL comes from bandid and is fetched as an absolute address; a missing
                // bandid throws and leaves name unset.
                String getLogoUrl = "http://www.jukebox-site.example/getJukeboxImage3.jsp?id=";
                track.imageUrl = getLogoUrl + object.getLong("bandid");
                track.downloadImage1(listener, imageType);
            }
            if (object.has("title")) {
                track.name = object.getString("title");
                track.name = trimMp3(track.name);
            } else {
                track.name = object.getString("name");
                track.name = trimMp3(track.name);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return track;
    }

    /**
     * Cuts at the last dot only when the title ends in .mp3: "Live.Set.mp3" becomes "Live.Set",
     * while "Song.MP3" is unchanged because endsWith is case-sensitive.
     */
    private static String trimMp3(String title) {
        String mp3trim = ".mp3";
        if (!TextUtils.isEmpty(title) && title.endsWith(mp3trim)) {
            int endIndex = title.lastIndexOf('.');
            title = title.substring(0, endIndex);
        }
        return title;
    }

    /**
     * Same image logic as parse1, but it reads only title, and resID is set last, so any exception
     * leaves it at 0.
     */
    public static Track parse2(JSONObject object, ImageUpdate listener, int imageType) {
        Track track = new Track();
        try {
            track.id = object.getLong("id");
            if (hasValidInt(object, "albumid")) {
                track.albumId = object.getLong("albumid");
            } else {
                track.albumId = 0;
            }
            if (hasValidInt(object, "albumid")) {
                track.imageUrl = object.getString("image");
                track.downloadImage(listener, imageType);
            } else {
                String getLogoUrl = "http://www.jukebox-site.example/getJukeboxImage3.jsp?id=";
                track.imageUrl = getLogoUrl + object.getLong("bandid");
                track.downloadImage1(listener, imageType);
            }

            track.name = object.getString("title");
            track.name = trimMp3(track.name);
            track.resID = R.drawable.ic_default;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return track;
    }

    /**
     * getInt throws for a missing or non-numeric key, and that exception is swallowed. Only values
     * above zero count, so "5" gives true while 0 or -3 give false.
     */
    private static boolean hasValidInt(JSONObject object, String key) {
        boolean validInt = false;
        try {
            int albumId = object.getInt(key);
            if (albumId > 0)
                validInt = true;

        } catch (Exception e) {
        }
        return validInt;
    }

    /**
     * Builds the cover URL from the track's own id, matching getImageUrl(true, id), then makes a
     * single direct fetch. The name comes from name rather than title and is not trimmed.
     */
    public static Track parse3(JSONObject object, ImageUpdate listener, int imageType) {
        Track track = new Track();
        try {
            track.id = object.getLong("id");
            track.imageUrl = "https://api.jukebox-media.example/rest-api/get-album-coverart.jsp?id=" + track.id;
            track.downloadImage1(listener, imageType);
            track.name = object.getString("name");
            track.resID = R.drawable.ic_default;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return track;
    }

    /**
     * Image fetch that tries servers in order; imageUrl stays relative, and each attempt loads the
     * server plus that path.
     */
    private void downloadImage(final ImageUpdate listener, final int type) {
        if (!TextUtils.isEmpty(imageUrl)) {
            TaskHelper.execute(new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    ServersList serversList = ServersList.getNewInstance();
                    serversList.setListOfServers(HttpConfig.getServerList());
                    serversList.setUseService(true);
                    // Each failing server is logged and the loop advances; the first bitmap
                    // returned ends the task, and if every server fails the result is null.
                    while (serversList.hasMoreServers()) {
                        String server = serversList.getCurrentServer();
                        String imgurl = server + imageUrl;
                        Builders.Any.B task = Ion.with(App.getInstance()).load(imgurl);
                        Future<Bitmap> future = task.asBitmap();
                        try {
                            return future.get();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (serversList.hasMoreServers()) {
                            serversList.moveToNextServer();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap loaded) {
                    // Assigned even when null, clearing any earlier bitmap; here code 7 maps to
                    // onUpdateTrack, whereas Album maps it to onSearchAlbum.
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
                        else if (type == 7)
                            listener.onUpdateTrack();
                    }
                }
            });
        }
    }

    /**
     * Makes a single attempt with imageUrl as a full URL, using the same callback codes as
     * downloadImage.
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
                        else if (type == 6)
                            listener.onUpdateAlbum();
                        else if (type == 7)
                            listener.onUpdateTrack();
                    }
                }
            });
        }
    }

    /**
     * Same endpoints as Album.getImageUrl.
     */
    public static String getImageUrl(boolean isAlbum, long id) {
        String url = isAlbum
                ? "https://api.jukebox-media.example/rest-api/get-album-coverart.jsp?id=" + id
                : "https://api.jukebox-media.example/rest-api/get-band-image.jsp?id=" + id;

        return url;
    }

    /**
     * String overload; the id is appended unchanged, so a null id becomes the text null.
     */
    public static String getImageUrl(boolean isAlbum, String id) {
        String url = isAlbum
                ? "https://api.jukebox-media.example/rest-api/get-album-coverart.jsp?id=" + id
                : "https://api.jukebox-media.example/rest-api/get-band-image.jsp?id=" + id;

        return url;
    }

    /**
     * The path is the stream base, then email, access token, session id, track id and track name,
     * separated by slashes and ending in .mp3; e.g. track id 9 named Intro ends in /9/Intro.mp3.
     */
    public static String getEncodedUrl(String accessToken, String sessionId, String trackName, String trackId, String serverName) {
        String email = UserHelper.getEmail();
        String encodedTrackName = HttpConfig.encode(trackName);
        // Any %3F in the encoded name or email is turned back into a literal question mark before
        // joining.
        encodedTrackName = encodedTrackName.replaceAll("%3F", "?");
        email = HttpConfig.encode(email).replaceAll("%3F", "?");
        String encodedUrl = HttpConfig.getStreamUrl(serverName) +
                email + "/" +
                accessToken + "/" +
                sessionId + "/" +
                trackId + "/" +
                encodedTrackName +
                ".mp3";
        return encodedUrl;
    }
}
