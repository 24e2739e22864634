package com.renrino.jukebox.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Generated media for the stand-in server: silent MP3 streams and solid-colour PNG images. */
final class Media {

    /** MPEG-1 Layer III, 32 kbps, 48 kHz, mono, no padding: 144 * 32000 / 48000 = 96 bytes, 24 ms. */
    static final int FRAME_BYTES = 96;
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x14, (byte) 0xC0};

    private Media() {
    }

    /** Size in bytes of a silent MP3 exactly seconds long: ceil(seconds * 1000 / 24) frames. */
    static int mp3Length(int seconds) {
        return (int) ((seconds * 1000L + 23) / 24) * FRAME_BYTES;
    }

    /** Silent constant-bitrate MP3 (all-zero side info and main data) of the given length. */
    static byte[] silentMp3(int seconds) {
        byte[] out = new byte[mp3Length(seconds)];
        for (int off = 0; off < out.length; off += FRAME_BYTES) {
            System.arraycopy(FRAME_HEADER, 0, out, off, FRAME_HEADER.length);
        }
        return out;
    }

    /** A 64x64 truecolour PNG in one solid colour derived from kind and id. */
    static byte[] png(String kind, long id) {
        int h = (int) ((id * 0x9E3779B1L) ^ kind.hashCode());
        int r = 0x40 | ((h >>> 16) & 0xBF), g = 0x40 | ((h >>> 8) & 0xBF), b = 0x40 | (h & 0xBF);
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, p = 0; y < size; y++) {
            raw[p++] = 0; // filter type: none
            for (int x = 0; x < size; x++) {
                raw[p++] = (byte) r;
                raw[p++] = (byte) g;
                raw[p++] = (byte) b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(size);
            d.writeInt(size);
            d.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit depth, RGB, deflate, no filter set, no interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e); // cannot happen with in-memory streams
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
