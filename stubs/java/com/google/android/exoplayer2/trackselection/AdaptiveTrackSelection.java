// Stand-in for ExoPlayer 2.9's AdaptiveTrackSelection, which the registry does not serve: only
// the Factory the service hands to DefaultTrackSelector.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection {

    public static class Factory {

        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
