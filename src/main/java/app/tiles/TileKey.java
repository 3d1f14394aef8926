package app.tiles;

import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import app.mapview.GeoMath;

/**
 * Describes one tile decode job: a decoder, the region to read, grid column and row, and a
 * sample-size exponent. The job is identified by the string "column,row,sampleSize", and equality
 * compares only that string.
 */
class TileKey {

    private final int width;
    private final int height;
    private final BitmapRegionDecoder decoder;
    private final int column;
    private final int row;
    private final Rect region;
    private String key;
    private int sampleSize;

    public TileKey(BitmapRegionDecoder decoder, Rect region, int column, int row, float tileScale) {
        this.column = column;
        this.row = row;
        this.decoder = decoder;
        this.region = region;

        this.width = decoder.getWidth();
        this.height = decoder.getHeight();
        // The GeoMath result is clamped to 0..5, so the decoder's inSampleSize (1 << sampleSize)
        // stays between 1 and 32.
        this.sampleSize = GeoMath.clampInt(GeoMath.floorLog2(1.0f / tileScale), 0, 5);

        key = column + "," + row + "," + sampleSize;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public BitmapRegionDecoder getDecoder() {
        return decoder;
    }

    public int getHeight() {
        return height;
    }

    public String getKey() {
        return key;
    }

    public String getCoarserKey() {
        // Same tile with the exponent one lower; no clamping is applied, so this can yield -1.
        return column + "," + row + "," + (sampleSize - 1);
    }

    @Override
    public boolean equals(Object object) {
        return !(object instanceof TileKey) ? false : (getKey().equals(((TileKey) object).getKey
                ()));
    }

    public String getFinerKey() {
        // Same tile with the exponent one higher, also unclamped, so this can yield 6.
        return column + "," + row + "," + (sampleSize + 1);
    }

    public Rect getRegion() {
        return region;
    }

    public int getWidth() {
        return width;
    }

    public void setSampleSize(int sampleSize) {
        // The key string is rebuilt only when the value actually changes.
        if (this.sampleSize != sampleSize) {
            key = column + "," + row + "," + sampleSize;
        }

        this.sampleSize = sampleSize;
    }

    @Override
    public String toString() {
        return "(" + column + ", " + row + "): Sample Size:" + sampleSize;
    }
}
