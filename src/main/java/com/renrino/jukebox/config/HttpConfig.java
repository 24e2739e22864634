/*
 * Central table of REST endpoint paths and base addresses for the app's HTTP calls. The path
 * getters return relative fragments that callers join to a base. getServerList merges the built-in
 * base with extra bases stored as a JSON array under the preference key server_list.
 * isServiceAvailable tells whether a URL targets one of the endpoints listed in services, while
 * getStreamUrl and the image base constants build media addresses directly.
 */
package com.renrino.jukebox.config;

import android.text.TextUtils;

import com.renrino.jukebox.util.AppPref;
import com.renrino.jukebox.util.UserHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HttpConfig {
    public static final String DEFAULT_BASE_URL = "https://media-host.example/check1two-rest-api/";

    /**
     * The user's email is URL-encoded so that characters such as @ and + survive in the query
     * string; for example a+b@x becomes a%2Bb%40x.
     */
    public static String getTracks() {
        return "get-recently-played-tracks?email=" + encode(UserHelper.getEmail());
    }

    public static String[] getServers() {
        return new String[]{DEFAULT_BASE_URL};
    }

    /**
     * Parses the stored JSON array of server strings, and a missing preference falls back to an
     * empty array, which gives an empty list. If the stored text is not a valid JSON array, the
     * stack trace is printed and an empty list is returned.
     */
    public static ArrayList<String> getExtraServers() {
        ArrayList<String> extraServers = new ArrayList<>();
        String listOfServers = AppPref.getInstance().getString("server_list", new JSONArray().toString());
        try {
            JSONArray jsonArray = new JSONArray(listOfServers);
            for (int i = 0; i < jsonArray.length(); i++) {
                extraServers.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extraServers;
    }


    public static final String STREAM_BASE_URL = "https://media-host.example/check1two-rest-api/";
    public static final String STREAM_PART = "streaming/server/";

    /**
     * The server string is joined with no separator, so base/ gives base/streaming/server/. A null
     * or empty server falls back to STREAM_BASE_URL.
     */
    public static String getStreamUrl(String selectedServer) {
        if (!TextUtils.isEmpty(selectedServer))
            return selectedServer + HttpConfig.STREAM_PART;
        else
            return HttpConfig.STREAM_BASE_URL + HttpConfig.STREAM_PART;
    }

    /**
     * Every Java platform must support UTF-8, so the empty-string fallback is not expected to be
     * reached.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }


    public static final String ALBUM_IMAGE_BASE_URL = "https://media-host.example/check1two-rest-api/get-album-coverart.jsp?id=";


    public static final String TRACK_IMAGE_BASE_URL = "https://media-host.example/check1two-rest-api/get-band-image.jsp?id=";


    /**
     * Action-style endpoints end in & or ? so that callers can append further query parameters
     * directly.
     */
    private static final String LOGIN_URL = "login?action=login&";
    private static final String LOGIN_SIGNUP = "join?action=join&";
    private static final String FB_LOGIN_URL = "login-with-facebook?";
    private static final String RECENTLY_ADDED_ARTIST = "get-recently-added-artists";
    private static final String RECENTLY_ADDED_ARTIST_POPULAR_LOCAL = "get-recently-added-artists";
    private static final String RECENTLY_ADDED_ARTIST_POPULAR = "get-recently-added-artists";
    private static final String GET_RECENTLY_ADDED = "get-recently-added-albums";
    private static final String GET_RECENTLY_PLAYED = "get-recently-played-tracks?email=";
    private static final String GET_VERIFY_SUBSCRIPTION = "verify-subscription";
    private static final String UPDATE_SUBSCRIPTION = "update-subscription";
    private static final String SEARCH_BY_ARTIST = "search-artist-by-name?criteria=";
    private static final String SEARCH_BY_SONG = "search-song-by-name?criteria=";
    private static final String SEARCH_BY_ALBUM = "search-album-by-name?criteria=";
    private static final String GET_LIST_OF_ARTISTS = "get-list-of-artists";

    public static String getLogin() {
        return LOGIN_URL;
    }

    public static String getSignup() {
        return LOGIN_SIGNUP;
    }

    public static String getFbLogin() {
        return FB_LOGIN_URL;
    }

    public static String getRecentlyAddedArtist() {
        return RECENTLY_ADDED_ARTIST;
    }

    public static String getRecentlyAddedAlbums() {
        return GET_RECENTLY_ADDED;
    }

    public static String getSearchByArtist() {
        return SEARCH_BY_ARTIST;
    }

    public static String getSearchBySong() {
        return SEARCH_BY_SONG;
    }

    public static String getSearchByAlbum() {
        return SEARCH_BY_ALBUM;
    }

    public static String getGetVerifySubscription() {
        return GET_VERIFY_SUBSCRIPTION;
    }

    public static String getUpdateSubscription() {
        return UPDATE_SUBSCRIPTION;
    }

    public static String getListOfArtists() {
        return GET_LIST_OF_ARTISTS;
    }

    /**
     * Endpoints that are routed through the server list.
     */
    static String[] services = {
            LOGIN_SIGNUP,
            LOGIN_URL,
            FB_LOGIN_URL,
            RECENTLY_ADDED_ARTIST,
            RECENTLY_ADDED_ARTIST_POPULAR_LOCAL,
            RECENTLY_ADDED_ARTIST_POPULAR,
            SEARCH_BY_ARTIST,
            SEARCH_BY_SONG,
            GET_RECENTLY_ADDED,
            GET_RECENTLY_PLAYED,
            "get-album-tracks?criteria=",
            "get-band-albums?criteria=",
            "get-band-tracks?criteria=",
            GET_LIST_OF_ARTISTS,
            SEARCH_BY_ALBUM,
            GET_VERIFY_SUBSCRIPTION,
            UPDATE_SUBSCRIPTION
    };

    /**
     * Matching is by substring, so a full URL that carries a base and query parameters still
     * matches its path fragment; the first match returns true.
     */
    public static boolean isServiceAvailable(String url) {
        for (String service : services) {
            if (url.contains(service)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The built-in default base comes first, followed by the stored extras in their stored order.
     * Duplicates are kept.
     */
    public static String[] getServerList() {
        List<String> servers = new ArrayList<>();
        Collections.addAll(servers, getServers());
        Collections.addAll(servers, getExtraServers().toArray(new String[0]));
        return servers.toArray(new String[0]);
    }

}
