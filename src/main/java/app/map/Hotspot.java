/*
 * Describes one map hotspot: a label, an outline Path, an optional marker position and drawing
 * settings such as marker bitmap, anchor, width, scale range, stroke width and animation. Bounds
 * and centre are recomputed from the outline on every call. contains hit-tests a point by scaling
 * a copy of the outline and the point onto one integer grid and asking a Region. getPosition falls
 * back to the outline's centre, so a hotspot built with a null position still has a marker point.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import app.tiles.AnchorPosition;

/**
 * An area or marker on a map: its outline, its marker position with bitmap, anchor, label and animation, and
 * how it is drawn.
 */
public final class Hotspot {

    public enum AnimationType {
        NONE, ANIMATION_TYPE_BLINK, ANIMATION_TYPE_BOUNCE
    }

    private final String label;
    private final Path path;
    private final PointF position;
    private Bitmap bitmap;
    private AnchorPosition anchor;
    private AnimationType animationType = AnimationType.NONE;
    private float width = 48f;
    private float minScale = 0.5f;
    private float maxScale = 1.5f;
    private float strokeWidth = 2f;
    private boolean outlined;
    private boolean visible = true;

    public Hotspot(String label, Path path, PointF position) {
        this.label = label;
        this.path = path;
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public Path getPath() {
        return path;
    }

    public RectF getBounds() {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return bounds;
    }

    public PointF getCenter() {
        RectF bounds = getBounds();
        return new PointF(bounds.centerX(), bounds.centerY());
    }

    // Tested on a 10000 x 10000 grid laid over the outline's bounds, so that tiny (geo) and large (pixel) outlines work
    public boolean contains(PointF point) {
        RectF bounds = getBounds();
        // Points outside the bounds are rejected cheaply, and a zero width or height is rejected
        // because the bounds could not be stretched onto the grid.
        if (!bounds.contains(point.x, point.y) || bounds.width() <= 0 || bounds.height() <= 0) {
            return false;
        }
        Matrix toGrid = new Matrix();
        // FILL scales each axis on its own: bounds 10..10.002 by 20..20.001 with point (10.001,
        // 20.0005) map to grid point (5000, 5000).
        toGrid.setRectToRect(bounds, new RectF(0, 0, 10000, 10000), Matrix.ScaleToFit.FILL);
        // A copy is transformed so the caller's outline keeps its own coordinates.
        Path gridPath = new Path(path);
        gridPath.transform(toGrid);
        float[] p = {point.x, point.y};
        toGrid.mapPoints(p);
        Region region = new Region();
        // The clip reaches 10001 so that points on the right or bottom edge, at grid 10000, still
        // fall inside it.
        region.setPath(gridPath, new Region(0, 0, 10001, 10001));
        return region.contains(Math.round(p[0]), Math.round(p[1]));
    }

    public PointF getPosition() {
        return position != null ? position : getCenter();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public AnchorPosition getAnchor() {
        return anchor;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    public float getWidth() {
        return width;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isOutlined() {
        return outlined;
    }

    public boolean isVisible() {
        return visible;
    }
}
