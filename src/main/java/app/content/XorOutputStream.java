/*
 * File stream that writes downloaded data either unchanged or decoded with a repeating key,
 * deciding once from the first byte written.
 */
package app.content;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class XorOutputStream extends FileOutputStream {
    private final byte key[];
    private int keyPosition = 0;
    /**
     * Null until the first write, then fixed for the life of the stream.
     */
    private Boolean keyDetected = null; 

    public XorOutputStream(File file, String xorKey) throws FileNotFoundException {
        super(file);

        key = xorKey.getBytes();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        byte xoredBytes[];

        if (keyDetected == null) {
            //noinspection PointlessArithmeticExpression
            if (buffer[offset + 0] == (byte) 80) {
                // 'P' starts a plain ZIP header, which is written unchanged
                keyDetected = false;
            } else {
                keyDetected = true;
            }
        }

        if (keyDetected) {
            xoredBytes = new byte[length];

            for (int i = 0; i < length; i++) {
                // keyPosition persists across calls, so chunk boundaries do not restart the key.
                // Each byte is XORed with the inverted key byte; for example, key 0x41 and input
                // 0x10 give 0xBE ^ 0x10 = 0xAE.
                int k = keyPosition % key.length;
                xoredBytes[i] = (byte) ((key[k] ^ 0xFF ^ buffer[offset + i]) & 0xFF);
                keyPosition = k + 1;
            }

            // Writing from a fresh array leaves the caller's buffer unchanged.
            buffer = xoredBytes;
            offset = 0;
        }

        super.write(buffer, offset, length);
    }
}
