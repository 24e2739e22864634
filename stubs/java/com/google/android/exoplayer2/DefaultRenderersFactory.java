// Stand-in for ExoPlayer 2.9's DefaultRenderersFactory, which the registry does not serve: the
// stand-in player renders nothing, so this only carries the constructor the service calls.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    /**
     * The context is ignored; the SDK's factory builds its renderers from it.
     */
    public DefaultRenderersFactory(Context context) {
    }
}
