package de.teldatix.android.eyeguidecf;

import java.io.File;

/**
 * Finds the app's media files: an absolute path as it is, else a file of the pictures pack,
 * else one of the downloaded backgrounds.
 */
public enum MediaFiles {
    INSTANCE;

    public File getFile(String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        file = new File(FileStorage.INSTANCE.getPicturesDir(), path);
        return file.exists() ? file : FileStorage.INSTANCE.getBackgroundFile(path);
    }
}
