/*
 * Caches bitmaps by string key. Each entry's size is measured in allocated bytes, so maxSize acts
 * as a byte budget and least recently used entries are evicted once the total exceeds it.
 */
package app.tiles;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

final class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    /**
     * A null bitmap counts as zero bytes.
     */
    private static int bitmapByteCount(final Bitmap bitmap) {
        if (bitmap != null) {
            return bitmap.getAllocationByteCount();
        } else {
            return 0;
        }
    }

    @Override
    protected int sizeOf(final String key, final Bitmap value) {
        return sizeOfBitmap(key, value);
    }

    protected int sizeOfBitmap(final String key, final Bitmap value) {
        return bitmapByteCount(value);
    }

}
