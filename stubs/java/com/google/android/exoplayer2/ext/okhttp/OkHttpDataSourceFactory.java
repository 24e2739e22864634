// Stand-in for ExoPlayer 2.9's OkHttpDataSourceFactory (okhttp extension), which the registry does
// not serve: opens a media URI with a GET through the given OkHttp client.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpDataSourceFactory {

    private final Call.Factory callFactory;
    private final String userAgent;
    private final CacheControl cacheControl;

    /**
     * userAgent and cacheControl may be null, in which case OkHttp's defaults apply.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent,
            CacheControl cacheControl) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.cacheControl = cacheControl;
    }

    /**
     * GETs the uri and returns the response body, which the caller must close. Blocks. A status
     * of 400 or above throws HttpDataSource.InvalidResponseCodeException.
     */
    public ResponseBody open(Uri uri) throws IOException {
        HttpUrl url = HttpUrl.parse(uri.toString());
        if (url == null) {
            throw new IOException("Not an http(s) URL: " + uri);
        }
        Request.Builder request = new Request.Builder().url(url);
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        if (cacheControl != null) {
            request.cacheControl(cacheControl);
        }
        Response response = callFactory.newCall(request.build()).execute();
        // Only a status of 400 or above fails here. ExoPlayer's OkHttp data source rejects any
        // status outside 200 to 299.
        if (response.code() >= 400) {
            response.close();
            throw new HttpDataSource.InvalidResponseCodeException(response.code());
        }
        return response.body();
    }
}
