package app.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import app.mapview.GeoMath;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class NavigationOverlay extends TileMapDrawable {

    public NavigationOverlay(TouchImageView mapView, int[][] tileSamples) {
        super(mapView, tileSamples);
    }

    public NavigationOverlay(TouchImageView mapView, File[][] tiles) throws FileNotFoundException {
        super(mapView, tiles);
    }

    /**
     * Returns [dx, dy, angle in radians, angle in degrees]; for example, (0,0) to (10,10) gives
     * [10, 10, 0.785, 45].
     */
    private float[] computeVector(PointF start, PointF end) {
        float[] vector = new float[4];
        vector[0] = end.x - start.x;
        vector[1] = end.y - start.y;
        // Angle in radians
        vector[2] = (float) Math.atan2(vector[1], vector[0]);
        // Angle in degrees in [-180..180] range
        vector[3] = (float) (vector[2] * (180) / Math.PI);
        return vector;
    }

    /**
     * width and height are already scaled. The divisors pick the pivot: 2,2 is the center and 2,1
     * is the bottom center.
     */
    private void drawRotatedBitmap(Canvas canvas, Bitmap bitmap, float scale, float angle,
            float width, float height, float x, float y, float centerXDiv, float centerYDiv) {
        Matrix matrix = new Matrix();

        // Scaling comes first, so the pivot is given in scaled pixels.
        matrix.preScale(scale, scale);

        float centerX = width / centerXDiv;
        float centerY = height / centerYDiv;

        /*
         * Rotate around the pivot, then translate so that the pivot lies on
         * the given position.
         */
        matrix.postRotate(angle, centerX, centerY);
        matrix.postTranslate(x - centerX, y - centerY);

        // Forces full opacity on the shared paint, whatever alpha an earlier draw left on it.
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Draw a navigation line between specified start and destination points
     * as a series of rotated bitmaps.
     *
     * @param canvas Canvas to draw to
     * @param scale Current display scale
     * @param startItem Starting point for drawing
     * @param endItem Ending point of the line
     * @param overlapCount Overlap carried over from the previous segment
     * @param isEndItem Whether this is the last navline item
     * @return The overlap carried over to the next segment
     */
    private float drawNavLine(Canvas canvas, float scale, NavItem startItem, NavItem endItem
            , float overlapCount, boolean isEndItem) {

        PointF start = startItem.getLocation();
        PointF end = endItem.getLocation();

        Bitmap bitmap = startItem.getImage();

        float crossScale = GeoMath
                .clampFloat((float) mapView.getLocationBitmapSize() / bitmap.getWidth() / scale,
                        0.28f,
                        0.28f);

        // maxDimension is both the bitmap's drawn size and the step length between bitmaps, in
        // pixels.
        int width = (int) (bitmap.getWidth() * crossScale);
        int height = (int) (bitmap.getHeight() * crossScale);

        int maxDimension = Math.max(width, height);
        // Get direction vector from start to end of line
        float[] vector = computeVector(start, end);

        // Length of direction vector
        float length = (float) Math
                .sqrt(Math.pow(vector[0], 2) + Math.pow(vector[1], 2));

        // Segment is shorter than the carried over overlap, nothing is drawn
        if (length <= overlapCount * maxDimension) {
            // Overlap is measured in steps. Example: 0.5 steps owed, maxDimension 20, length 6
            // returns 0.5 - 0.3 = 0.2 for the next segment.
            return overlapCount - length / maxDimension;
        }

        // Move along vector in the length of the primary dimension of the bitmap
        float stepx = maxDimension * (float) Math.cos(vector[2]);
        // A vector of length maxDimension pointing along the segment.
        float stepy = maxDimension * (float) Math.sin(vector[2]);

        // Exact point where the next draw operation will occur
        float nextx = start.x;
        float nexty = start.y;

        // Shift draw position by the overlap carried over from the previous segment
        nextx += (stepx * overlapCount);
        nexty += (stepy * overlapCount);

        // Number of steps from the draw position to the end point
        float distance = 0;

        // Defaults to x, but if the arrow is mostly vertical, use y distance
        if (Math.abs(stepx) > Math.abs(stepy)) {
            distance = Math.abs((end.x - nextx) / stepx);
        } else {
            distance = Math.abs((end.y - nexty) / stepy);
        }

        // Whole steps along the navline segment
        float iterations = (float) Math.floor(distance + 0);

        // Fraction of a step left over at the end of the segment
        float overlap = distance - iterations;

        // Loop to actually draw the bitmaps onto the canvas
        for (int i = 0; i <= iterations; i++) {
            drawRotatedBitmap(canvas, bitmap, crossScale, vector[3], width, height, nextx, nexty
                    , 2, 2);
            nextx += stepx;
            nexty += stepy;
        }

        // In the example this returns 0.5, so the next segment starts 10 px in and spacing stays
        // even across corners.
        return 1 - overlap;
    }

    private void drawSpecialItem(Canvas canvas, float scale, NavItem item) {

        PointF location = item.getLocation();

        Bitmap pinBitmap = item.getImage();

        // Clamped so pins stay between half and triple size at extreme zoom.
        float pinScale = GeoMath
                .clampFloat((float) mapView.getLocationBitmapSize() / pinBitmap.getWidth() / scale,
                        0.5f, 3.0f);

        int pinWidth = (int) (pinBitmap.getWidth() * pinScale);
        int pinHeight = (int) (pinBitmap.getHeight() * pinScale);

        float verticalOffset = 0;
        // The secondary image sits bottom-centered on the location, and the pin is lifted by half
        // its height. Example: scaled height 40 puts the pin's bottom at y - 20.
        if (item.getSecondaryImage() != null) {
            int w = (int) (item.getSecondaryImage().getWidth() * pinScale);
            int h = (int) (item.getSecondaryImage().getHeight() * pinScale);
            verticalOffset = h / 2f;
            drawRotatedBitmap(canvas, item.getSecondaryImage(), pinScale, 0, w, h,
                    location.x, location.y, 2, 1);
        }

        drawRotatedBitmap(canvas, pinBitmap, pinScale, 0, pinWidth, pinHeight,
                location.x, location.y - verticalOffset, 2, 1);
    }

    // Draw entire navigation line
    private void drawNavLines(Canvas canvas, float scale) {
        List<NavItem> navItems = mapView.getNavLineItems();
        // At least two points are needed to form a segment.
        if (navItems == null || navItems.size() <= 1) {
            return;
        }

        float overlap = 0;
        // Cycle through all navline points to draw lines between them
        for (int i = 1; i < navItems.size(); i++) {
            NavItem start = navItems.get(i - 1);
            NavItem end = navItems.get(i);

            // An invisible end point skips the segment and resets the overlap, so the next visible
            // segment starts at its own start point.
            overlap = end.isVisible() ? drawNavLine(canvas, scale, start, end,
                    overlap, i == navItems.size() - 1) : 0;
        }
    }

    // Draw the special navigation items onto the map
    private void drawSpecialItems(Canvas canvas, float scale) {
        List<NavItem> navItems = mapView.getNavSpecialItems();
        if (navItems == null || navItems.size() <= 0) {
            return;
        }

        int i = 0;
        while (i < navItems.size()) {
            NavItem item = navItems.get(i++);
            drawSpecialItem(canvas, scale, item);
        }
    }

    @Override
    protected void drawExtras(Canvas canvas, float scale, float angle) {
        // Super draws first, so navigation lines and pins appear above its output.
        super.drawExtras(canvas, scale, angle);

        drawNavLines(canvas, scale);
        // Special items come after the lines, so pins cover the line bitmaps.
        drawSpecialItems(canvas, scale);
    }

    @Override
    protected void drawEdgeNavigation(Canvas canvas, float scale) {
        setupPathPaint(canvas, scale);
        drawEdgePath(canvas);
    }
}
