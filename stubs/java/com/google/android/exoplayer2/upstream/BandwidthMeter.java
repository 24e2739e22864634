// Stand-in for ExoPlayer 2.9's BandwidthMeter, which the registry does not serve: an empty type
// so that AdaptiveTrackSelection.Factory(null) has a single, unambiguous constructor.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
