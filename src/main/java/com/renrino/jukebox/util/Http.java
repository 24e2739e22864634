/*
 * Holds the outcome of one request (body, status code, error flag and error text), filled in by
 * HttpWebClient.
 */
package com.renrino.jukebox.util;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;

public class Http {

    public String response = "";
    public Exception error;
    public boolean hasError;
    public String errorResponse;
    public int responseCode;

    public Http() {
    }

    /**
     * The message depends only on current connectivity, not on the stored error or status code.
     */
    public String getErrorMessage() {
        if (!Util.isNetworkConnected(App.getInstance())) {
            return App.getInstance().getString(R.string.internet_connection_error);
        }
        return App.getInstance().getString(R.string.default_connection_error);
    }
}
