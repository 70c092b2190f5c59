package com.jniwrapper.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Copies the input to its end into the output, through a buffer of the given size.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // bufferSize must be above zero: with an empty buffer read returns 0, never -1, and the
        // loop never ends.
        byte[] buffer = new byte[bufferSize];
        int count;
        // Neither stream is closed or flushed here.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
