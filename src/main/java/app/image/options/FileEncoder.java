/*
 * Writes data to a file under given options and reports success as a boolean.
 */
package app.image.options;

import java.io.File;

public interface FileEncoder {
    boolean encode(Object data, File file, Options options);
}
