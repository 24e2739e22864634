// Stand-in for ExoPlayer 2.9's ExtractorMediaSource, which the registry does not serve: fetches an
// MPEG audio stream and works out its duration from the first frame header and the stream length.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public final class ExtractorMediaSource implements MediaSource {

    private static final int ID3_HEADER_LENGTH = 10;

    // Bitrates in kbps by bitrate index (1 to 14; 0 is "free" and 15 is invalid).
    private static final int[] MPEG1_LAYER1 =
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448};
    private static final int[] MPEG1_LAYER2 =
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384};
    private static final int[] MPEG1_LAYER3 =
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER1 =
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256};
    private static final int[] MPEG2_LAYER2_3 =
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final OkHttpDataSourceFactory dataSourceFactory;
    private final Uri uri;

    private ExtractorMediaSource(OkHttpDataSourceFactory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    /**
     * Reads up to the first MPEG audio frame header (skipping a leading ID3v2 tag) for the
     * bitrate, then takes the body length from Content-Length, or by reading to the end.
     */
    @Override
    public long loadDurationMs() throws IOException {
        try (ResponseBody body = dataSourceFactory.open(uri)) {
            InputStream in = body.byteStream();
            byte[] head = new byte[ID3_HEADER_LENGTH];
            long length = 0;
            long audioStart = 0;
            int lastFourBytes = 0;
            int bitrateKbps = 0;
            int b;
            while (bitrateKbps == 0 && (b = in.read()) != -1) {
                if (length < head.length) {
                    head[(int) length] = (byte) b;
                }
                length++;
                if (length == head.length) {
                    audioStart = id3TagLength(head);
                }
                lastFourBytes = (lastFourBytes << 8) | b;
                if (length - 4 >= audioStart) {
                    bitrateKbps = bitrateKbps(lastFourBytes);
                }
            }
            if (bitrateKbps == 0) {
                // Other formats fail here, unlike ExoPlayer, whose extractors also read MP4, Ogg,
                // AAC and more.
                throw new IOException("No MPEG audio frame found in " + uri);
            }

            if (body.contentLength() >= 0) {
                length = body.contentLength();
            } else {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    length += read;
                }
            }
            // This assumes a constant bitrate. Milliseconds are bits divided by kbps, so 3,000,000
            // bytes at 128 kbps give 187,500. ExoPlayer also reads Xing and VBRI headers for
            // variable bitrate files.
            return length * 8 / bitrateKbps;
        }
    }

    /**
     * Returns the length of the ID3v2 tag that starts with these 10 header bytes, or 0 if they
     * are not an ID3v2 header.
     */
    private static long id3TagLength(byte[] header) {
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return 0;
        }
        // The tag size is stored as four 7-bit bytes; a flag adds a 10-byte footer.
        long size = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14)
                | ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);
        boolean hasFooter = (header[5] & 0x10) != 0;
        return ID3_HEADER_LENGTH + size + (hasFooter ? ID3_HEADER_LENGTH : 0);
    }

    /**
     * Returns the bitrate in kbps if the four bytes are a valid MPEG audio frame header, else 0.
     */
    private static int bitrateKbps(int header) {
        if ((header & 0xFFE00000) != 0xFFE00000) {
            return 0;
        }
        int version = (header >>> 19) & 3; // 0: MPEG-2.5, 1: reserved, 2: MPEG-2, 3: MPEG-1
        int layer = (header >>> 17) & 3; // 0: reserved, 1: Layer III, 2: Layer II, 3: Layer I
        int bitrateIndex = (header >>> 12) & 0xF;
        int sampleRateIndex = (header >>> 10) & 3;
        if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15
                || sampleRateIndex == 3) {
            return 0;
        }
        int[] bitrates;
        if (version == 3) {
            bitrates = layer == 3 ? MPEG1_LAYER1 : layer == 2 ? MPEG1_LAYER2 : MPEG1_LAYER3;
        } else {
            bitrates = layer == 3 ? MPEG2_LAYER1 : MPEG2_LAYER2_3;
        }
        return bitrates[bitrateIndex];
    }

    public static final class Factory {

        private final OkHttpDataSourceFactory dataSourceFactory;

        public Factory(OkHttpDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(dataSourceFactory, uri);
        }
    }
}
