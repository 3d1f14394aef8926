package app.tiles;

import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import app.map.MapProjection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Describes one named map layer made of a grid of tile image files, along with its projection,
 * fixed scale, per-axis display scales, offsets and visibility. The constructor reads every tile's
 * dimensions to sum the layer's full pixel size. getDisplayWidth and getDisplayHeight multiply
 * that size by scaleX and scaleY on first use and then keep the result, so the setters must run
 * before those getters are first called.
 */
public class TileLayer {
    private final MapProjection tileMap;
    private final String name;
    private final float scale;
    private float scaleX;
    private float scaleY;
    private float offsetX;
    private float offsetY;
    private boolean visible;
    private int totalHeight;
    private int totalWidth;
    private float displayWidth;
    private float displayHeight;
    private File[][] tileFiles;
    /**
     * No code here assigns this field, so getTileSamples returns null.
     */
    private int[][] tileSamples;

    /**
     * tileFiles and each of its inner arrays must be non-null, because readTileBounds walks them
     * all.
     */
    public TileLayer(String name, File[][] tileFiles, MapProjection tileMap, float scale) {
        this.name = name;
        this.tileFiles = tileFiles;
        this.tileMap = tileMap;
        this.scale = scale;
        try {
            readTileBounds();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void readTileBounds() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        totalHeight = 0;
        totalWidth = 0;
        // The grid is indexed [x][y]. Widths are summed over the y == 0 tile of each column, and
        // heights over the column x == 0. For example, 3 by 2 tiles of 256 pixels give a total of
        // 768 wide by 512 high.
        for (int x = 0; x < tileFiles.length; x++) {
            File[] fx = tileFiles[x];
            for (int y = 0; y < fx.length; y++) {
                InputStream in = new FileInputStream(tileFiles[x][y]);
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
                if (y == 0) {
                    totalWidth += decoder.getWidth();
                }
                if (x == 0) {
                    totalHeight += decoder.getHeight();
                }
                in.close();
            }
        }
    }

    public MapProjection getTileMap() {
        return tileMap;
    }

    public String getName() {
        return name;
    }

    public float getScale() {
        return scale;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getDisplayHeight() {
        // A value of 0 means not yet computed. For example, totalHeight 512 with scaleY 0.5 gives
        // 256. If the product is 0, such as while scaleY is still unset, it is recomputed on every
        // call.
        if (displayHeight == 0) {
            displayHeight = (float) totalHeight * scaleY;
        }
        return displayHeight;
    }

    public float getDisplayWidth() {
        // Works the same way as getDisplayHeight, using totalWidth and scaleX.
        if (displayWidth == 0) {
            displayWidth = (float) totalWidth * scaleX;
        }
        return displayWidth;
    }

    public int[][] getTileSamples() {
        return tileSamples;
    }

    public File[][] getTileFiles() {
        return tileFiles;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * @param scaleX the scaleX to set
     */
    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * @param scaleY the scaleY to set
     */
    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @param offsetX the offsetX to set
     */
    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    /**
     * @param offsetY the offsetY to set
     */
    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
