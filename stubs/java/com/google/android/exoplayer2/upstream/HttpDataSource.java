// Stand-in for ExoPlayer 2.9's HttpDataSource, which the registry does not serve: only the
// exception for an HTTP error status, which the service checks for in onPlayerError.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface HttpDataSource {

    /**
     * Thrown when the server answers with an error status (400 or above).
     */
    class InvalidResponseCodeException extends IOException {

        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
