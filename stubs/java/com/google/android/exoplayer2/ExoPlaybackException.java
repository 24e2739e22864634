// Stand-in for ExoPlayer 2.9's ExoPlaybackException, which the registry does not serve: the
// error passed to Player.EventListener.onPlayerError, with its type and cause.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    /**
     * One of TYPE_SOURCE, TYPE_RENDERER or TYPE_UNEXPECTED.
     */
    public final int type;

    /**
     * There is no createForRenderer here, unlike ExoPlayer, so TYPE_RENDERER is never set.
     */
    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    /**
     * An error loading the media, for example a network failure or an HTTP error status.
     */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    /**
     * An unexpected error inside the player.
     */
    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause);
    }

    /**
     * Only valid when type is TYPE_SOURCE.
     */
    public IOException getSourceException() {
        checkType(TYPE_SOURCE);
        return (IOException) getCause();
    }

    /**
     * Only valid when type is TYPE_RENDERER. The stand-in player never creates such errors.
     */
    public Exception getRendererException() {
        checkType(TYPE_RENDERER);
        return (Exception) getCause();
    }

    /**
     * Only valid when type is TYPE_UNEXPECTED.
     */
    public RuntimeException getUnexpectedException() {
        checkType(TYPE_UNEXPECTED);
        return (RuntimeException) getCause();
    }

    private void checkType(int expectedType) {
        if (type != expectedType) {
            throw new IllegalStateException("Error type is " + type + ", not " + expectedType);
        }
    }
}
