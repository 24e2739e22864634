// Stand-in for ExoPlayer 2.9's DefaultLoadControl, which the registry does not serve: an empty
// load control that is only passed to ExoPlayerFactory.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
