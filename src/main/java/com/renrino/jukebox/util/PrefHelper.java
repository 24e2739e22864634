/*
 * Saves the app's navigation state and subscription details as key-value pairs through the AppPref
 * singleton. Each setState method first writes a state code under CURRENT_STATE and then writes
 * the extra values that screen needs, such as the search keyword, album id or artist id. To
 * restore a screen, read getCurrentState first, then read the getters that match that code. The
 * getters return fixed defaults when nothing is stored. The subscription methods store a started
 * flag, a verified flag, an id and an expiry time, each under its own key, apart from the
 * navigation state.
 */
package com.renrino.jukebox.util;

public class PrefHelper {
    public static final String CURRENT_STATE = "app_state";

    /**
     * The state codes run from 1 to 9 with no repeats. The value -1 means no state, as written by
     * resetCurrentState and returned by getCurrentState when the key is unset.
     */
    public static final int STATE_PLAYER = 1;
    public static final int STATE_DASHBOARD = 2;
    public static final int STATE_DASHBOARD_SEARCH = 3;
    public static final int STATE_DASHBOARD_ALBUM = 4;
    public static final int STATE_DASHBOARD_ARTIST = 5;
    public static final int STATE_DASHBOARD_SEARCH_ARTISTS = 6;
    public static final int STATE_DASHBOARD_ALL_ARTISTS = 7;
    public static final int STATE_DASHBOARD_ALL_ARTISTS_ARTIST = 8;
    public static final int STATE_DASHBOARD_SEARCH_ALBUMS = 9;

    /**
     * Several states share these keys. For example, setStateArtist and setStateSearchArtist both
     * write ARTIST_ID, so the last call wins. A state that does not write a key leaves the
     * previous value there.
     */
    public static final String SEARCH_KEYWORD = "search_keyword";
    public static final String ALBUM_ID = "album_id";
    public static final String ARTIST_ID = "artist_id";


    public static final String SUBSCRIPTION = "key_subscription";
    public static final String SUBSCRIPTION_VERIFIED = "key_subscription_verified";
    public static final String SUBSCRIPTION_ID = "key_subscription_id";
    public static final String SUBSCRIPTION_EXPIRY = "key_subscription_expiry";

    /**
     * Set current state to some pref.
     * @param state
     */
    public static void setCurrentState(int state) {
        AppPref.getInstance().putInt(CURRENT_STATE, state);
    }


    public static int getCurrentState() {
        // Returns -1 both when no state was ever saved and after resetCurrentState.
        return AppPref.getInstance().getInt(CURRENT_STATE, -1);
    }

    public static void resetCurrentState() {
        // Writes -1 rather than removing the key, so callers see the same -1 as for a state that
        // was never set.
        AppPref.getInstance().putInt(CURRENT_STATE, -1);
    }


    public static String getSearchKeyword() {
        // Returns the empty string when no keyword was stored.
        return AppPref.getInstance().getString(SEARCH_KEYWORD, "");
    }

    public static long getAlbumId() {
        // Returns 0 when no album id was stored. The same holds for the artist id below.
        return AppPref.getInstance().getLong(ALBUM_ID, 0);
    }

    public static long getArtistId() {
        return AppPref.getInstance().getLong(ARTIST_ID, 0);
    }

    public static void setStateSearch(String search) {
        // The state code and the keyword are two separate writes, made in this order.
        setCurrentState(STATE_DASHBOARD_SEARCH);
        AppPref.getInstance().putString(SEARCH_KEYWORD, search);
    }

    public static void setStateAlbum(long albumId) {
        setCurrentState(STATE_DASHBOARD_ALBUM);
        AppPref.getInstance().putLong(ALBUM_ID, albumId);
    }

    public static void setStateArtist(long artistId) {
        setCurrentState(STATE_DASHBOARD_ARTIST);
        AppPref.getInstance().putLong(ARTIST_ID, artistId);
    }

    public static void setStateAllArtistArtist(long artistId) {
        setCurrentState(STATE_DASHBOARD_ALL_ARTISTS_ARTIST);
        AppPref.getInstance().putLong(ARTIST_ID, artistId);
    }

    /**
     * For example, setStateSearchArtist(42, "rock") stores state 6, artist id 42 and keyword
     * "rock".
     */
    public static void setStateSearchArtist(long artistId, String search) {
        setCurrentState(STATE_DASHBOARD_SEARCH_ARTISTS);
        AppPref.getInstance().putLong(ARTIST_ID, artistId);
        AppPref.getInstance().putString(SEARCH_KEYWORD, search);
    }

    public static void setStateSearchAlbum(long albumId, String search) {
        setCurrentState(STATE_DASHBOARD_SEARCH_ALBUMS);
        AppPref.getInstance().putLong(ALBUM_ID, albumId);
        AppPref.getInstance().putString(SEARCH_KEYWORD, search);
    }


    public static void subscriptionStarted(final boolean has) {
        // Sets only the started flag. The verified flag is stored separately through
        // setSubscriptionVerified.
        AppPref.getInstance().putBoolean(SUBSCRIPTION, has);
    }

    public static boolean hasSubscription() {
        return AppPref.getInstance().getBoolean(SUBSCRIPTION, false);
    }


    public static void setSubscriptionVerified(final boolean has) {
        AppPref.getInstance().putBoolean(SUBSCRIPTION_VERIFIED, has);
    }

    public static boolean hasSubscriptionVerified() {
        return AppPref.getInstance().getBoolean(SUBSCRIPTION_VERIFIED, false);
    }

    public static void setSubscriptionId(final String id) {
        AppPref.getInstance().putString(SUBSCRIPTION_ID, id);
    }

    public static String getSubscriptionId() {
        return AppPref.getInstance().getString(SUBSCRIPTION_ID, "");
    }

    public static void setSuExpiryTime(long expiryTime) {
        AppPref.getInstance().putLong(SUBSCRIPTION_EXPIRY , expiryTime);
    }

    public static long getExpiry() {
        // Returns -1 when no expiry was ever stored.
        return AppPref.getInstance().getLong(SUBSCRIPTION_EXPIRY , -1);
    }
}
