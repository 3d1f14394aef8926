/*
 * Encodes bytes as lower-case hex, two characters per byte, high half first.
 */
package app.util;

/**
 * Hexadecimal encoding (lower case).
 */
public abstract class ByteCodec {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static char[] encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask after the shift drops the sign: byte -91 gives 10, so 'a', then 5.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return out;
    }
}
