/*
 * Helpers that turn big-endian length prefixes into ints and fill a buffer from a stream that may
 * return fewer bytes per read.
 */
package com.huawei.cloudsop.odaehelper.plugin.serialization;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods to read bytes from streams.
 */
public final class ByteUtils {
    
    static final int MAX_LEN = 1000000;

    private ByteUtils() {
    }

    /**
     * Two bytes give an unsigned value, e.g. {0x01,0x02} gives 258. Any other length uses the
     * first four bytes, so {0x80,0,0,0} gives a negative int.
     */
    public static int byte2int(byte[] ba) {
        if (ba.length == 2) {
            return (((ba[0] & 0xFF) << 8) | (ba[1] & 0XFF));
        } else {
            return (((ba[0] & 0xFF) << 24) | ((ba[1] & 0XFF) << 16)
                    | ((ba[2] & 0XFF) << 8) | (ba[3] & 0XFF));
        }
    }

    /**
     * Returns the count actually read: 0 when len exceeds MAX_LEN or the buffer, and fewer than
     * len when the stream ends first.
     */
    public static int readBytes(InputStream in, int off, int len, byte[] b) throws IOException {
        int offset = 0;
        if (len > MAX_LEN || len > b.length)
            return offset;
        int value = 0;
        do {
            value = in.read(b, off + offset, len - offset);
            if (value == -1)
                return offset;
            offset += value;
        } while (offset != len && offset <= MAX_LEN);
        return offset;
    }
}
