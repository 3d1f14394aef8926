/*
 * Writes a coded pack through XorOutputStream and checks that the file on disk holds the plain
 * bytes again. A second write checks that an input already starting with the zip signature is
 * stored unchanged. The local encoder mirrors the coding the stream is expected to undo.
 */
package app.content;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The de-obfuscation of a downloaded content pack, as PackManager.downloadPackage writes it. */
public class XorOutputStreamTest {
    /**
     * The same key is handed to the encoder below and to the stream, so the two must agree byte
     * for byte.
     */
    private static final String KEY = "&]1|qkHJd|Lq_<V:!Xzr5>t8 q?SrTcy3uv&a@PG=}:|;p8<I30^R%vSv7jlkd!a";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] obfuscate(byte[] plain) {
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            // Each byte is XORed with the key byte at its position, cycling through the key, and
            // then has all eight bits flipped.
            out[i] = (byte) (plain[i] ^ key[i % key.length] ^ 0xFF);
        }
        return out;
    }

    @Test
    public void obfuscatedPackIsDecodedAcrossChunksAndPlainZipIsKept() throws Exception {
        byte[] zip = new byte[200];
        for (int i = 0; i < zip.length; i++) zip[i] = (byte) (i * 7 + 3);
        // The 'P','K' signature marks the first 200 bytes as a plain zip, which the second write
        // relies on.
        zip[0] = 'P';
        zip[1] = 'K';

        File out = folder.newFile();
        byte[] coded = obfuscate(zip);
        try (XorOutputStream stream = new XorOutputStream(out, KEY)) {
            // The uneven split tests that the key position carries over between writes. The first
            // byte of the second chunk must use key[70 % key.length], not key[0].
            stream.write(coded, 0, 70);           // in chunks, as the HTTP reader hands them on
            stream.write(coded, 70, 130);
        }
        assertArrayEquals(zip, Files.readAllBytes(out.toPath()));

        File out2 = folder.newFile();
        try (XorOutputStream stream = new XorOutputStream(out2, KEY)) {
            stream.write(zip, 0, zip.length);
        }
        // The test expects plain input to be recognised by its signature and written unchanged.
        assertArrayEquals(zip, Files.readAllBytes(out2.toPath()));
    }
}
