package app.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import app.mapview.AppUtils;

import java.util.concurrent.BlockingQueue;

/**
 * Worker thread that takes TileKey jobs from a shared blocking queue, decodes each job's region
 * with its BitmapRegionDecoder, and hands the bitmap to the listener by key. It loops until quit
 * sets the stop flag and interrupts it. The listener must be set before the first job arrives,
 * because decoded bitmaps are passed to it without a null check.
 */
class TileDecoderThread extends Thread {

    private final BlockingQueue queue;
    private final BitmapFactory.Options decodeOptions;
    private final int maxDimension;
    private TileListener listener;
    private boolean stopped = false;

    public TileDecoderThread(BlockingQueue queue) {
        this.queue = queue;

        decodeOptions = new BitmapFactory.Options();
        // ARGB_8888 uses four bytes per pixel.
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inPreferQualityOverSpeed = false;
        // Read once at construction and used as the size limit for every decode.
        maxDimension = AppUtils.getMaxTextureSize();
    }

    public void quit() {
        stopped = true;
        // An interrupt that does not come from quit leaves stopped false, so the loop simply
        // continues.
        interrupt(); // This interrupts a blocking queue.take()
    }

    public void setListener(TileListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        TileKey tileKey;

        for (;;) {
            tileKey = null;
            try {
                tileKey = (TileKey) queue.take();
            } catch (InterruptedException e) {
                if (stopped) {
                    return;
                }
            }

            if (tileKey != null) {
                String key = tileKey.getKey();
                // The key holds a power-of-two exponent; for example, sampleSize 2 gives
                // inSampleSize 4, which decodes a quarter of the width and height.
                decodeOptions.inSampleSize = (1 << tileKey.getSampleSize());
                BitmapRegionDecoder decoder = tileKey.getDecoder();

                // Downscale images larger than the maximum dimension
                if (decoder.getHeight() > maxDimension || decoder.getWidth() > maxDimension) {
                    // For example, a 4096 limit and a 9000-pixel side give 2.197, then ceil 3,
                    // then log2 ≈ 1.58, ceiling 2, giving inSampleSize 4. This value replaces the
                    // key's sample size rather than combining with it.
                    double quantFactor = Math.ceil((double) Math.max(decoder.getHeight(), decoder
                            .getWidth()) / maxDimension);
                    // round the scale factor up to the next power of 2
                    int sampleSize = (int) Math.pow(2, Math.ceil(Math.log((int) Math
                            .ceil(quantFactor)) / Math.log(2)));
                    decodeOptions.inSampleSize = sampleSize;
                }

                try {
                    Bitmap b = decoder.decodeRegion(tileKey.getRegion(), decodeOptions);
                    if (b != null) {
                        listener.onTileDecoded(key, b);
                    }
                } catch (OutOfMemoryError | IllegalArgumentException e) {
                    e.printStackTrace();
                    queue.clear();
                }
            }
        }
    }

    public interface TileListener {
        void onTileDecoded(String key, Bitmap bmp);
    }
}
