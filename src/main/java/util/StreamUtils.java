package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

/**
 * Helpers for standard library InputStream's.
 */
public abstract class StreamUtils {

    /**
     * Reads a text content from a GZIPed inputStream
     *
     * @param inputStream source of data
     * @return data read from the InputStream
     * @throws IOException if anything went wrong while reading/uncompressing data
     */
    public static String readGzipString(InputStream inputStream) throws IOException {
        Preconditions.requireNonNull(inputStream, "Cannot get String from a null object");
        // GZIPInputStream reads the header on construction, so input that is not gzip fails here
        // with an IOException.
        return readString(new GZIPInputStream(inputStream));
    }

    /**
     * Reads a text content from a inputStream
     *
     * @param inputStream source of data
     * @return data read from the InputStream
     * @throws IOException if anything went wrong while reading data
     */
    public static String readString(InputStream inputStream) throws IOException {
        Preconditions.requireNonNull(inputStream, "Cannot get String from a null object");
        // 0x10000 is 65536 chars per read.
        final int bufSize = 0x10000;
        final char[] buf = new char[bufSize];
        StringBuilder out = new StringBuilder();

        // try-with-resources closes the reader, which also closes the caller's stream.
        try (Reader in = new InputStreamReader(inputStream, "UTF-8")) {
            // read() returns -1 only at end of stream, and that ends the loop.
            for (int rsz; (rsz = in.read(buf, 0, buf.length)) >= 0; /**/) {
                out.append(buf, 0, rsz);
            }
        }

        return out.toString();
    }

}
