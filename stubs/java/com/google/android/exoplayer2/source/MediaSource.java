// Stand-in for ExoPlayer 2.9's MediaSource, which the registry does not serve: the media that
// SimpleExoPlayer.prepare loads.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Fetches the media and returns its duration in milliseconds. This blocks, so the stand-in
     * player calls it off the main thread.
     */
    long loadDurationMs() throws IOException;
}
