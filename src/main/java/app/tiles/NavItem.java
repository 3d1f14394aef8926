/*
 * Holds one map item's position, main bitmap, optional secondary bitmap, and visibility and
 * highlight flags, all fixed at construction since there are no setters.
 */
package app.tiles;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class NavItem {
    private PointF location;
    private boolean highlighted;
    private boolean visible;
    private Bitmap image;
    /**
     * Stays null when the four-argument constructor is used.
     */
    private Bitmap secondaryImage;

    public NavItem(PointF location, Bitmap image, boolean visible, boolean highlighted) {
        this.location = location;
        this.image = image;
        this.visible = visible;
        this.highlighted = highlighted;
    }

    public Bitmap getImage() {
        return image;
    }

    public Bitmap getSecondaryImage() {
        return secondaryImage;
    }

    public PointF getLocation() {
        return location;
    }

    public boolean isVisible() {
        return visible;
    }

    public NavItem(PointF location, Bitmap image, Bitmap secondaryImage, boolean visible, boolean highlighted) {
        this.location = location;
        this.image = image;
        this.secondaryImage = secondaryImage;
        this.visible = visible;
        this.highlighted = highlighted;
    }
}
