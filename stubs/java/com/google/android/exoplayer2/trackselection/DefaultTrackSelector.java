// Stand-in for ExoPlayer 2.9's DefaultTrackSelector, which the registry does not serve: an empty
// track selector that is only passed to ExoPlayerFactory.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
