// Stand-in for ExoPlayer 2.9's TrackSelectionArray, which the registry does not serve: an empty
// type for the Player.EventListener signature.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
