package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.collection.LruCache;

import java.io.File;

/**
 * The app's memory cache of decoded images, limited to a number of bytes; the least recently used images go
 * first. Images of files are decoded in the background on request.
 */
public class ImageCache extends LruCache<String, Bitmap> {

    private final Handler mainHandler;

    public ImageCache(Context context, int maxBytes) {
        super(Math.max(1, maxBytes));
        this.mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    public void clear() {
        evictAll();
    }

    private static String scaledKey(File file, int width, int height) {
        return file.getAbsolutePath() + "@" + width + "x" + height;
    }

    /** The cached image of the file, or null if it is not decoded yet. */
    public Bitmap getBitmap(File file) {
        return file != null ? get(file.getAbsolutePath()) : null;
    }

    /** The cached image of the file at the given size, or null if it is not decoded yet. */
    public Bitmap getScaledBitmap(File file, int width, int height) {
        return file != null ? get(scaledKey(file, width, height)) : null;
    }

    /** The image of the file at the given path, decoded now if it is not cached. */
    public Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = get(path);
        if (bitmap == null && new File(path).isFile()) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                put(path, bitmap);
            }
        }
        return bitmap;
    }

    public Bitmap lookupBitmap(String path) {
        return loadBitmap(path);
    }

    /** Decodes the file in the background into the cache, then runs {@code done} on the main thread. */
    public void loadAsync(final File file, final Runnable done) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (loadBitmap(file.getAbsolutePath()) != null && done != null) {
                    mainHandler.post(done);
                }
            }
        });
    }

    /** Decodes the file in the background, scaled to the given size, then runs {@code done} on the main thread. */
    public void loadScaledAsync(final File file, final Runnable done, final int width, final int height) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (source == null || width <= 0 || height <= 0) {
                    return;
                }
                put(scaledKey(file, width, height), Bitmap.createScaledBitmap(source, width, height, true));
                if (done != null) {
                    mainHandler.post(done);
                }
            }
        });
    }
}
