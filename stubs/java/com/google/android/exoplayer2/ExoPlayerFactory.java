// Stand-in for ExoPlayer 2.9's ExoPlayerFactory, which the registry does not serve: creates the
// stand-in SimpleExoPlayer.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // All three arguments are ignored, unlike ExoPlayer, which builds the player from them.
        return new SimpleExoPlayer();
    }
}
