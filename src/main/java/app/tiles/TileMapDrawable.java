/*
 * Renders a large map image that is split into a grid of tiles, each read through a
 * BitmapRegionDecoder, and paints position, navigation and marker overlays on top of it. On each
 * draw, the view's matrix for the current map id decides which part of the map is visible and
 * which sample size each tile gets. Cached bitmaps are drawn where they exist; misses go onto
 * loadQueue, which a TileDecoderThread consumes and answers through onTileDecoded, which caches
 * the result under lock and posts a redraw to the main looper. The constructors must fill tiles
 * and the map size before init runs, because init sizes the cache from mapWidth and mapHeight and
 * then starts the thread. release stops the thread and recycles the bitmaps.
 */
package app.tiles;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import app.mapview.AppUtils;
import app.mapview.GeoMath;
import app.resids.DrawableIds;
import app.resids.LayoutIds;
import app.map.Hotspot;
import app.map.MapProjection;
import app.map.RotationMode;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * Acts as the TileListener of its own decoder thread, so decoded tiles flow back into this
 * drawable's cache.
 */
public class TileMapDrawable extends Drawable implements TileDecoderThread.TileListener {
    /**
     * Static, so it is shared by every instance; it only grows, to the largest tile edge any
     * instance has loaded.
     */
    private static int maxTileSize = 1024;
    /**
     * Static switch shared by all instances. When true, file tiles get a 1/32 preview at load
     * time, draw falls back to previews, and getOpacity looks at them.
     */
    private static boolean preloadBitmaps;
    protected Paint paint;
    protected TouchImageView mapView;
    /**
     * The first index runs along x and the second along y: mapWidth sums widths over the first
     * index and mapHeight sums heights over the second.
     */
    private final TileKey[][] tiles;
    /**
     * Guards bitmapCache puts from the decoder callback against lookups of the exact key in draw.
     */
    private final Object lock = new Object();
    /**
     * Low-resolution previews decoded at 1/32 size with the same indices as tiles; they are drawn
     * when no decoded region is cached.
     */
    private Bitmap[][] tileBitmaps;
    private BitmapCache bitmapCache;
    private int mapWidth, mapHeight;
    private TileDecoderThread tileLoader;
    /**
     * Shared with TileDecoderThread as its work queue. draw clears it whenever the matrix changes,
     * so requests for an old viewport are dropped.
     */
    private final BlockingQueue loadQueue = new LinkedBlockingQueue();
    private final float[] matrixValues = new float[9];
    /**
     * Copy of the matrix values from the previous draw, compared against the current ones to
     * detect a pan or zoom.
     */
    private float[] lastMatrixValues = new float[9];
    /**
     * Visible part of the map in unscaled map pixels, rebuilt on every draw and tested against
     * each tile's rect.
     */
    private final Rect visibleRect = new Rect();
    private MapProjection projection;
    private Bitmap hotspotBitmap;
    private AnchorPosition hotspotAnchor = AnchorPosition.BOTTOM;
    private RotationMode rotationMode;
    /**
     * -1 means unset; getDrawAlpha maps any value outside 0..255 to fully opaque.
     */
    private int drawAlpha = -1;
    private String mapId;
    /**
     * When set, draw paints every tile whether or not it is visible, and invalidateView
     * invalidates the whole view instead of only this drawable.
     */
    private boolean forceDraw = false;
    private Paint textPaint;
    private Paint labelPaint, labelBackgroundPaint;
    /**
     * Filled by computeVisibleCenter; it is kept separate from visibleRect, which belongs to draw.
     */
    final Rect viewRect = new Rect();
    Rect sourceRect = new Rect();
    /**
     * Start time of the current ripple in milliseconds, or -1 while no ripple is running.
     */
    long animationStart = -1;
    private final Rect tempRect = new Rect();

    /**
     * Throws IllegalArgumentException for a null view or an empty outer array. The grid size comes
     * from the outer length and from the length of the first inner array.
     */
    public TileMapDrawable(TouchImageView mapView, int[][] resourceIds) {
        // keep reference because we will access matrix from this View
        if ((mapView == null) || (resourceIds.length == 0))
            throw new IllegalArgumentException("Arguments can not be null or empty");

        // The first dimension becomes the x direction of the map and the second the y direction.
        int maxX = resourceIds.length;
        int maxY = resourceIds[0].length;
        tiles = new TileKey[maxX][maxY];

        // Must be assigned before loadTiles, which reads the view's resources and logger.
        this.mapView = mapView;
        loadTiles(resourceIds);

        // Runs last because init sizes the bitmap cache from mapWidth and mapHeight, which only
        // loadTiles fills in.
        init(mapView);
    }

    /**
     * Same contract as the resource constructor, but the tiles are read from files and previews
     * are decoded only when preloadBitmaps is set.
     */
    public TileMapDrawable(TouchImageView mapView, File[][] files) throws FileNotFoundException {
        // keep reference because we will access matrix from this View
        if ((mapView == null) || (files.length == 0))
            throw new IllegalArgumentException("Arguments can not be null or empty");

        int maxX = files.length;
        int maxY = files[0].length;
        tiles = new TileKey[maxX][maxY];

        this.mapView = mapView;
        loadTileFiles(files);

        init(mapView);
    }

    /**
     * Adds a tile to the decode queue unless an equal key is already waiting, so repeated draws of
     * the same missing tile do not pile up requests.
     */
    private void queueTile(TileKey tile) {
        try {
            // LinkedBlockingQueue is unbounded, so put does not wait for space here.
            if (!loadQueue.contains(tile))
                loadQueue.put(tile);
        } catch (InterruptedException ex) {
            // If the thread is interrupted, the tile simply stays unqueued; the next draw that
            // misses it will try again.
            ex.printStackTrace();
        }
    }

    /**
     * Computes the level for a tile from its distance to the tile at the center of the view and the zoom level.
     */
    private int computePriority(int x, int y) {
        // Derives the sample level from the zoom and from the distance, in tile units, between
        // this tile and the tile nearest the visible center. Calling computeVisibleCenter first
        // also refreshes matrixValues from the view's matrix.
        final int MAX_PRIORITY = 9;

        Point center = computeVisibleCenter();
        center = findTileAt(center);

        float scale = matrixValues[Matrix.MSCALE_X];

        int deltaX = x < center.x ? center.x - x : x - center.x;
        int deltaY = y < center.y ? center.y - y : y - center.y;

        // The base level grows as the map is zoomed out: at scale 0.25, 1/scale is 4 and the base
        // is 2.
        int priority = GeoMath.floorLog2(1 / scale);

        // Grids under 20 tiles ignore distance and clamp the base to 0..5. From 20 to 39 tiles,
        // distance*scale is added: with deltas 3 and 4 the distance is 5, and at scale 0.5 that
        // gives 2.5 + 1 = 3.5, cast to 3. From 40 tiles up, the distance is weighted by 1.35,
        // which gives 4 for the same numbers.
        if (tiles.length * tiles[0].length < 20)
            priority = GeoMath.clampInt(priority, 0, 5);
        else if (tiles.length * tiles[0].length < 40)
            priority = GeoMath.clampInt((int) (Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2)) * scale + priority), 0, MAX_PRIORITY);
        else
            priority = GeoMath.clampInt((int) (Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2)) * 1.35f * scale + priority), 0, MAX_PRIORITY);

        return priority;
    }

    /**
     * Maps a point in map pixels to a grid index, rounding to the nearer tile boundary instead of
     * always picking the tile that contains the point.
     */
    private Point findTileAt(Point point) {
        int indexX = 0;
        int xpos = 0;

        // check column index
        while (indexX < tiles.length && xpos <= point.x) {
            xpos += tiles[indexX][0].getWidth();
            indexX++;
        }

        int offsetX = 0;

        // After the loop, xpos is the right edge of tile indexX-1. A point in that tile's left
        // half selects that tile; otherwise the next index is returned. With 512-pixel tiles,
        // x=700 gives 1 and x=900 gives 2. A point in or past the last column yields tiles.length.
        if (indexX < tiles.length && indexX > 0 && (point.x - (xpos - tiles[indexX - 1][0].getWidth()) < tiles[indexX - 1][0].getWidth() / 2))
            offsetX = 1;

        // The row index uses the same running sum over the heights in the first column, with its
        // own offset test below.
        int indexY = 0;
        int ypos = 0;

        // check row index
        while (indexY < tiles[0].length && ypos <= point.y) {
            ypos += tiles[0][indexY].getHeight();
            indexY++;
        }

        int offsetY = 0;

        if (indexY < tiles[0].length && indexY > 1 && (point.y - (ypos - tiles[0][indexY - 1].getWidth() / 2) < tiles[0][indexY - 1].getHeight() / 2))
            offsetY = 1;

        return new Point(indexX - offsetX, indexY - offsetY);
    }

    /**
     * Draws the device position icon, an optional accuracy circle and an optional field-of-view
     * wedge. The position is drawn when a projection is set and the location is either on the map
     * or off-map locations are allowed.
     */
    private void drawLocation(Canvas canvas, float scale) {
        // draw the current position with its accuracy circle
        Location location = mapView.getLocation();

        if (location != null) {
            double x = location.getLatitude();
            double y = location.getLongitude();

            Bitmap bitmap = mapView.getPositionBitmap();

            float currentLocationDiameter = (float) mapView.getLocationBitmapSize();
            // Factor that turns the bitmap into the configured icon size: a 48-pixel size with a
            // 96-pixel-wide bitmap gives 0.5.
            float bitmapSize = currentLocationDiameter / bitmap.getWidth();

            // do not draw pnp position if it is not on the map area
            if ((projection != null) && (projection.isOnMap(x, y, mapView.getMapRotation()) || mapView.isShowOffMapLocation())) {
                Point point = projection.toPixel(location, getIntrinsicWidth(), getIntrinsicHeight(), mapView.getMapRotation());

                if (point != null) {
                    float tempScale = GeoMath.clampFloat(scale, scale * 0.5f, scale * 1.5f);
                    // Dividing by the zoom keeps the icon the same size on screen. With a factor
                    // of 0.5 and a scale of 2, a 96-pixel bitmap becomes 24 map pixels, which
                    // shows as 48 screen pixels.
                    int width = (int) (bitmap.getWidth() * bitmapSize / tempScale);
                    int height = (int) (bitmap.getHeight() * bitmapSize / tempScale);

                    // Scale first, then rotate about the centre of the scaled icon, then move that
                    // centre onto the point. Changing this order would rotate around the wrong
                    // pivot.
                    Matrix matrix = new Matrix();
                    matrix.preScale(bitmapSize / tempScale, bitmapSize / tempScale);

                    if (mapView.getArrowDirection() != null)
                        matrix.postRotate(mapView.getArrowDirection(), width / 2, height / 2);
                    else if (RotationMode.isActive(rotationMode))
                        matrix.postRotate(mapView.getAzimuth(), width / 2, height / 2);

                    matrix.postTranslate(point.x - width / 2, point.y - height / 2);
                    // A reported accuracy of zero is treated as 10 metres.
                    float accuracy = (location.getAccuracy() == 0) ? 10f : location.getAccuracy();

                    // try to get correct scaling factor
                    float pixelPerMeter = projection.getPixelPerMeter();
                    // Converts metres to map pixels and caps the result at 300. The value is
                    // passed to drawCircle as a radius.
                    int diameter = (int) GeoMath.clampFloat((accuracy * mapWidth) / pixelPerMeter, 0, 300);

                    // draw only if greater than the drawable
                    if (diameter > Math.max(height, width) || mapView.isAlwaysShowLocationCircle()) {
                        // When the circle is forced on but is smaller than the icon, it is widened
                        // to 1.2 times the icon's larger side: an icon of 24 gives a radius of 28.
                        if (diameter < Math.max(height, width))
                            diameter = (int) (Math.max(height, width) + Math.max(height, width) * 0.2);

                        // draw a circle for the accuracy around the position
                        paint.setColor(mapView.getLocationCircleStrokeColor());
                        paint.setStrokeWidth(diameter * 0.05f);
                        paint.setStyle(Paint.Style.STROKE);
                        // The outline is drawn first and the fill on top of it with the same
                        // radius.
                        canvas.drawCircle(point.x, point.y, diameter, paint);

                        paint.setColor(mapView.getLocationCircleColor());
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(point.x, point.y, diameter, paint);
                    }

                    if (mapView.isShowFov()) {
                        // The wedge reaches at least 1.5 times the icon size, so it shows beyond
                        // the icon even without an accuracy circle.
                        int fovRadius = (int) Math.max(diameter, Math.max(height, width) * 1.5f);
                        drawFieldOfView(canvas, fovRadius, point, mapView.getCompassAccuracy());
                    }

                    // setColor above also set the alpha, so it is reset to opaque before the icon
                    // is drawn.
                    paint.setAlpha(255);

                    canvas.drawBitmap(bitmap, matrix, paint);
                }
            }
        }
    }

    /**
     * Builds a wedge centered on the compass azimuth, whose opening widens as compass accuracy
     * drops, then fills it and outlines it.
     */
    private void drawFieldOfView(Canvas canvas, int radius, Point center, short accuracy) {
        Path path = new Path();

        // Accuracy 3 gives a 30 degree wedge, 2 gives 45 and 0 gives 75.
        float degree = (3 - accuracy) * 15 + 30;
        // Canvas angles start on the positive x axis and run clockwise, so subtracting 90 makes
        // azimuth 0 point up; half the sweep is then subtracted to centre the wedge.
        float startAngle = mapView.getAzimuth() - 90 - degree / 2;

        double angle = (float) (startAngle * Math.PI / 180);
        float cx = (float) (center.x + Math.cos(angle) * radius);
        float cy = (float) (center.y + radius * Math.sin(angle));

        path.moveTo(center.x, center.y);
        path.lineTo(cx, cy);
        path.addArc(new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius), startAngle, degree);
        path.lineTo(center.x, center.y);
        path.close();

        paint.setColor(mapView.getFOVColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setColor(mapView.getFOVStrokeColor());
        // The outline width scales with the radius: 2 percent, so a radius of 100 gives 2 pixels.
        paint.setStrokeWidth(radius * 0.02f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    /**
     * Prepares the shared paint for bold filled text at the hotspot text size; these settings stay
     * on paint for the later overlays.
     */
    private void drawHotspotText(Canvas canvas, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mapView.getHotSpotTextSize());
        paint.setFakeBoldText(true);

        // Hotspot size divided by the zoom, held between one and two times the hotspot size: size
        // 20 at scale 0.5 gives 40, and at scale 2 it stays at 20.
        float thresholdSize = GeoMath.clampFloat(mapView.getHotSpotSize() / scale, mapView.getHotSpotSize(), mapView.getHotSpotSize() * 2);

        Iterator<?> iterator = mapView.getHotspots().iterator();

        if (iterator.hasNext()) {
            throw null;
        }
    }

    /**
     * Draws the label texts the view holds for the current map id at their points; a null list
     * draws nothing.
     */
    private void drawLabels(Canvas canvas) {
        List<Pair<String, PointF>> labels = mapView.subMapStatesFor(mapId);

        if (labels != null) {
            for (Pair<String, PointF> pair : labels) {
                PointF p = pair.second;

                // A background paint exists only when init found a non-zero background color. The
                // rect spans the font's top to bottom metrics around the baseline and the measured
                // text width.
                if (labelBackgroundPaint != null) {
                    Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
                    canvas.drawRect(p.x, p.y + fontMetrics.top, p.x + labelPaint.measureText(pair.first), p.y + fontMetrics.bottom, labelBackgroundPaint);
                }
                canvas.drawText(pair.first, p.x, p.y, labelPaint);
            }
        }
    }

    /**
     * Draws a marker label as a rounded two-tone bubble to the right of the marker rect, one text
     * line per line of msg.
     */
    private void drawBubble(Canvas canvas, String msg, RectF position) {
        DisplayMetrics metrics = mapView.getContext().getResources().getDisplayMetrics();
        String[] msgLines = msg.split("\n");
        float lineSpacing = textPaint.getTextSize() * 0.1f;
        // Total text height: two lines at 40 pixels give 80 plus one 4-pixel gap, so 84.
        float msgHeight = textPaint.getTextSize() * msgLines.length + lineSpacing * (msgLines.length - 1);
        Pattern pattern = Pattern.compile("[gjpqy,]");

        float maxLength = 0;

        // check length of label text and add ellipsis if maximum length is reached
        for (int i = 0; i < msgLines.length; i++) {
            String line = msgLines[i];

            // Lines longer than 20 characters keep their first 19 and get an ellipsis, so a
            // 25-character line becomes 20 characters.
            if (line.length() > 20) {
                line = line.substring(0, 19) + "…";
                msgLines[i] = line;
            }

            maxLength = Math.max(textPaint.measureText(line), maxLength);
        }

        float padding = AppUtils.dipToPixelsWithMetrics(6, metrics);
        float roundness = AppUtils.dipToPixelsWithMetrics(4, metrics);
        float innerInset = AppUtils.dipToPixelsWithMetrics(3, metrics);
        // matches() tests the whole line, so the smaller descent is used only when the last line
        // is exactly one of those characters; otherwise the bottom gets 1.25 times the descent.
        float descentSize = pattern.matcher(msgLines[msgLines.length - 1]).matches() ? textPaint.descent() : textPaint.descent() * 1.25f;
        // The left edge starts one padding left of the marker's right side, and the text starts at
        // that side; the top sits above the marker top by the full text height plus the inset.
        RectF bubble = new RectF(position.right - padding, position.top - msgHeight - innerInset, position.right + maxLength + padding, position.top + descentSize + innerInset);

        // draw outer bubble
        textPaint.setColor(AppUtils.packArgb(0.75f, 0.75f, 0.75f, 0.75f));
        canvas.drawRoundRect(bubble, roundness, roundness, textPaint);

        // draw inner bubble
        AppUtils.insetRect(bubble, AppUtils.dipToPixelsWithMetrics(2, metrics));
        // The inset rect drawn on top leaves the darker outer rect showing as a 2dp border.
        textPaint.setColor(AppUtils.packArgb(0.95f, 0.95f, 0.95f, 0.95f));
        canvas.drawRoundRect(bubble, roundness, roundness, textPaint);

        // draw speech bubble text
        textPaint.setColor(AppUtils.packArgb(1.0f, 0.05f, 0.05f, 0.05f));

        for (int i = 0; i < msgLines.length; i++) {
            float space = ((i + 1) * textPaint.getTextSize());
            // The baseline of line i sits (i+1) text heights plus i gaps below the bubble's text
            // top.
            canvas.drawText(msgLines[i], position.right, position.top - msgHeight + space + i * lineSpacing, textPaint);
        }
    }

    /**
     * Draws the simulated route and the simulated position. A projection must be set, and the view
     * must return a current simulated point whenever a simulation path exists.
     */
    private void drawSimulatedLocation(Canvas canvas, float scale) {
        // Dividing by the zoom keeps the route width constant on screen: width 8 at scale 2 is 4
        // map pixels.
        float strokeWidth = (float) mapView.getNavigationPathWidth() / scale;

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(mapView.getAreaRectColor());
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mapView.getSimPath(), paint);

        Point point = mapView.getCurrentSimPos();
        Location location = mapView.getLocation();
        Bitmap bitmap = mapView.getPositionBitmap();

        // The icon is shown at half its bitmap size on screen at every zoom.
        int width = (int) (bitmap.getWidth() / (scale * 2));
        int height = (int) (bitmap.getHeight() / (scale * 2));

        Matrix matrix = new Matrix();
        matrix.preScale(1 / (scale * 2), 1 / (scale * 2));

        if (mapView.getArrowDirection() != null)
            matrix.postRotate(mapView.getArrowDirection(), width / 2, height / 2);

        matrix.postTranslate(point.x - width / 2, point.y - height / 2);
        // Falls back to 10 metres when there is no location or it reports zero accuracy.
        float accuracy = (location != null && location.getAccuracy() != 0) ? location.getAccuracy() : 10f;

        // try to get correct scaling factor
        float pixelPerMeter = projection.getPixelPerMeter();
        // Metres are converted to map pixels and capped at 300. The circle is drawn only when this
        // radius times scale times 2 exceeds the larger icon side.
        int radius = (int) GeoMath.clampFloat((accuracy * mapWidth) / pixelPerMeter, 0, 300);

        // draw only if greater than the drawable
        if (radius * scale * 2 > Math.max(height, width)) {
            // draw a circle for the position and accuracy
            paint.setColor(mapView.getLocationCircleStrokeColor());
            paint.setStrokeWidth(radius * 0.05f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(point.x, point.y, radius, paint);

            paint.setColor(mapView.getLocationCircleColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(point.x, point.y, radius, paint);
        }

        if (mapView.isShowFov()) {
            // Unlike drawLocation, the wedge here is only as large as the larger of the radius and
            // the icon size.
            int fovRadius = Math.max(radius, Math.max(height, width));
            drawFieldOfView(canvas, fovRadius, point, mapView.getCompassAccuracy());
        }

        paint.setAlpha(255);

        // draw the bitmap
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Fades the flash areas of the current map in and out over 500 ms, then clears them in the
     * view.
     */
    private void drawRipple(Canvas canvas) {
        if (animationStart == -1) {
            animationStart = System.currentTimeMillis();
        }

        long diff = System.currentTimeMillis() - animationStart;

        // Once 500 ms have passed the flash areas are cleared and the timer is reset, so the next
        // set of flash areas starts a fresh animation.
        if (diff >= 500) {
            mapView.setFlashAreas(mapId, null, -1);
            animationStart = -1;
        } else {
            // Rises to 204 at 250 ms.
            int alpha = (int) (0.816f * diff);

            // flip the alpha value when greater than threshold
            if (alpha > 204) {
                // Past the peak, alpha mirrors downward: 300 ms gives 244, shown as 164, and 499
                // ms gives 407, shown as 1.
                alpha = 204 - alpha % 204;
            }

            paint.setStrokeWidth(6);
            // A non-null list is expected here; draw calls this method only after checking that.
            List<Hotspot> list = mapView.flashAreasFor(mapId);

            for (int i = 0; i < list.size(); i++) {
                paint.setColor(mapView.getStrokeColor());
                paint.setAlpha(alpha);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(list.get(i).getPath(), paint);

                // fill color
                paint.setColor(ContextCompat.getColor(mapView.getContext(), LayoutIds.LAYOUT_ID));
                // setColor overwrites the alpha, so the ripple alpha is applied again after each
                // color change.
                paint.setAlpha(alpha);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(list.get(i).getPath(), paint);
            }
        }
        // Requests another frame every time, including after the last one, so the cleared state
        // also gets drawn.
        invalidateView();
    }

    /**
     * Values outside 0..255, including the initial -1, give 255.
     */
    private int getDrawAlpha() {
        if (drawAlpha >= 0 && drawAlpha <= 255) {
            return drawAlpha;
        } else {
            return 255;
        }
    }

    /**
     * Length of a 2D vector read from two array slots. For a matrix that scales by s and rotates,
     * sqrt(MSCALE_X² + MSKEW_X²) gives s at any angle: scale 2 rotated by 90 degrees has 0 and -2,
     * which gives 2.
     */
    public static float vectorLength(float values[], int idx1, int idx2) {
        return ((float) Math.sqrt(values[idx1] * values[idx1] + values[idx2] * values[idx2]));
    }

    /**
     * Returns the center of the current view in pixel coordinates.
     */
    private Point computeVisibleCenter() {
        // get position, scale and zoom factor
        mapView.matrixFor(mapId).getValues(matrixValues);
        // Overwrites the shared matrixValues, and uses MSCALE_X for both axes. Example:
        // translation (-200,-100), scale 2 and an 800x600 view give the rect 100,50,500,350, with
        // center (300,200).
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float scaleX = matrixValues[Matrix.MSCALE_X];

        // get pixel coordinates of upper left corner and bottom right corner
        int left = Math.max(0, (int) (-transX / scaleX));
        int top = Math.max(0, (int) (-transY / scaleX));
        int right = Math.round((transX * -1 + mapView.getWidth()) / scaleX);
        int bottom = Math.round((transY * -1 + mapView.getHeight()) / scaleX);

        // ensure coordinates stay in tile image borders
        right = Math.min(mapWidth, right);
        // Clamping to the map size keeps the center inside the map when the view extends past its
        // right or bottom edge.
        bottom = Math.min(mapHeight, bottom);

        // store these coordinates in a rect
        viewRect.set(left, top, right, bottom);

        // find the center of the rect
        return new Point(viewRect.centerX(), viewRect.centerY());
    }

    /**
     * Initializes required fields.
     */
    private void init(TouchImageView view) {
        // Takes the view's current map id; setMapId can replace it later.
        mapId = view.getCurrentMapId();

        // init paint
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);

        // init text paint
        DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
        textPaint = new Paint();
        textPaint.setTextSize(AppUtils.spToPixels(14, metrics));
        textPaint.setStyle(Paint.Style.FILL);

        // init paint for tile labels
        labelPaint = new Paint();
        // Falls back to 10 sp when the view's label size is not positive.
        labelPaint.setTextSize(AppUtils.spToPixels(view.getLabelSize() > 0 ? view.getLabelSize() : 10, metrics));
        labelPaint.setColor(AppUtils.packArgb(1.0f, 0.05f, 0.05f, 0.05f));

        // A color of 0 leaves labelBackgroundPaint null, and drawLabels then draws no backgrounds.
        if (view.getLabelBackgroundColor() != 0) {
            labelBackgroundPaint = new Paint();
            labelBackgroundPaint.setColor(view.getLabelBackgroundColor());
        }

        // load the hotspot bitmap
        hotspotBitmap = BitmapFactory.decodeResource(view.getResources(), DrawableIds.ICON_ID).copy(Bitmap.Config.ARGB_8888, true);

        // Cache budget is the smaller of half the maximum heap and four bytes per pixel of the
        // whole map; a 4096x4096 map caps it at 64 MiB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 2);
        cacheSize = Math.min(cacheSize, mapWidth * 4 * mapHeight);
        bitmapCache = new BitmapCache(cacheSize);

        // start tile loading thread
        tileLoader = new TileDecoderThread(loadQueue);
        // The listener is set before start, so the first decoded tile already reaches
        // onTileDecoded.
        tileLoader.setListener(this);
        tileLoader.start();
    }

    /**
     * Loads the tiles from the raw resources.
     */
    private void loadTiles(int[][] resourceIds) {
        // Any failure, checked or not, is rethrown unchanged through sneakyThrow without being
        // declared.
        try {
            // compute map width and height
            Resources res = mapView.getResources();

            // Sized from the first inner array, the same shape the constructor gave tiles.
            tileBitmaps = new Bitmap[resourceIds.length][resourceIds[0].length];

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPreferQualityOverSpeed = true;
            // A sample size of 32 decodes each preview at 1/32 of its width and height.
            options.inSampleSize = 32;

            for (int row = 0; row < resourceIds.length; row++) {
                for (int col = 0; col < resourceIds[row].length; col++) {
                    AppUtils.log(mapView.getLogger(), "loading tile[" + row + "][" + col + "] value: " + resourceIds[row][col]);

                    InputStream stream = res.openRawResource(resourceIds[row][col]);
                    // With isShareable false the decoder keeps its own copy of the input, so the
                    // stream can be closed after each tile.
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);

                    // Each key covers the whole source image at scale 1.0; the sample size is set
                    // later, on every draw.
                    tiles[row][col] = new TileKey(decoder,
                            new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), row, col, 1.0f);

                    AppUtils.log(mapView.getLogger(), "created tile[" + row + "][" + col + "] ");
                    // For resources the preview is decoded whether or not preloadBitmaps is set,
                    // although draw uses previews only when it is set.
                    Bitmap bmp = BitmapFactory.decodeResource(res, resourceIds[row][col], options);
                    AppUtils.log(mapView.getLogger(), "bitmap for tile[" + row + "][" + col + "] loaded");

                    tileBitmaps[row][col] = bmp;

                    maxTileSize = Math.max(maxTileSize, Math.max(tiles[row][col].getWidth(), tiles[row][col].getHeight()));

                    // Only the first row along y adds widths and only the first column adds
                    // heights, so the sums assume every tile in a column has the same width and
                    // every tile in a row the same height.
                    if (col == 0)
                        mapWidth += tiles[row][col].getWidth();

                    if (row == 0)
                        mapHeight += tiles[row][col].getHeight();

                    stream.close();
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Loads the tile files from File instances.
     *
     * @param assetPaths A two-dimensional array which holds the files.
     */
    private void loadTileFiles(File[][] assetPaths) throws FileNotFoundException {
        // Any failure, checked or not, is rethrown unchanged through sneakyThrow.
        try {
            // compute map width and height
            tileBitmaps = new Bitmap[assetPaths.length][assetPaths[0].length];

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPreferQualityOverSpeed = true;
            options.inSampleSize = 32;

            for (int row = 0; row < assetPaths.length; row++) {
                for (int col = 0; col < assetPaths[row].length; col++) {
                    AppUtils.log(mapView.getLogger(), "loading tile[" + row + "][" + col + "] value: " + assetPaths[row][col]);

                    InputStream stream;

                    // The open is tried a second time after a FileNotFoundException; if that also
                    // fails, the exception reaches the outer catch.
                    try {
                        stream = new FileInputStream(assetPaths[row][col]);
                    } catch (FileNotFoundException ex) {
                        AppUtils.log(mapView.getLogger(), "reopening file: " + assetPaths[row][col]);
                        stream = new FileInputStream(assetPaths[row][col]);
                    }

                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);

                    tiles[row][col] = new TileKey(decoder, new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), row, col, 1.0f);

                    AppUtils.log(mapView.getLogger(), "created tile[" + row + "][" + col + "] ");

                    // Without preloadBitmaps, tileBitmaps stays filled with nulls and draw has no
                    // preview fallback.
                    if (preloadBitmaps) {
                        Bitmap bmp = BitmapFactory.decodeFile(assetPaths[row][col].getAbsolutePath(), options);
                        AppUtils.log(mapView.getLogger(), "bitmap for tile[" + row + "][" + col + "] loaded");

                        tileBitmaps[row][col] = bmp;
                    }

                    maxTileSize = Math.max(maxTileSize, Math.max(tiles[row][col].getWidth(), tiles[row][col].getHeight()));

                    if (col == 0)
                        mapWidth += tiles[row][col].getWidth();

                    if (row == 0)
                        mapHeight += tiles[row][col].getHeight();

                    stream.close();
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * With forceDraw set the whole view is invalidated; otherwise only this drawable's callback is
     * asked to redraw.
     */
    private void invalidateView() {
        if (isForceDraw() && mapView != null)
            mapView.invalidate();
        else
            invalidateSelf();
    }

    /**
     * Releases the resources used by the drawable.
     */
    public void release() {
        // The decoder thread is stopped first and its queue emptied before the bitmaps are freed.
        // Afterwards hotspotBitmap and tileBitmaps are null, so neither draw nor drawMarkers may
        // run again.
        tileLoader.quit();
        loadQueue.clear();
        bitmapCache.evictAll();
        hotspotBitmap.recycle();
        hotspotBitmap = null;

        if (tileBitmaps != null) {
            for (int i = 0; i < tileBitmaps.length; i++)
                for (int j = 0; j < tileBitmaps[i].length; j++) {
                    if (tileBitmaps[i][j] != null) {
                        tileBitmaps[i][j].recycle();
                        tileBitmaps[i][j] = null;
                    }
                }
        }

        tileBitmaps = null;
    }

    /**
     * Takes effect at the next draw; values outside 0..255 draw fully opaque.
     */
    public void setDrawAlpha(int alpha) {
        drawAlpha = alpha;
    }

    public void setProjection(MapProjection projection) {
        this.projection = projection;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    /**
     * Sets a stroke width that stays constant on screen, plus the area color, for the edge and
     * node paths.
     */
    protected void setupPathPaint(Canvas canvas, float scale) {
        float strokeWidth = (float) mapView.getNavigationPathWidth() / scale;

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(mapView.getAreaRectColor());
    }

    /**
     * Sets the bitmap to use as map marker.
     */
    public void setHotspotBitmap(Bitmap hotspotBitmap) {
        // The old bitmap is recycled when it is replaced, so callers must not keep using it;
        // passing the current bitmap does nothing.
        if (hotspotBitmap != this.hotspotBitmap) {
            this.hotspotBitmap.recycle();
            this.hotspotBitmap = hotspotBitmap;
        }
    }

    /**
     * Sets the direction where the anchor of a hotspot should be. Currently the anchor can be on the center or at the bottom of the bitmap.
     */
    public void setHotspotAnchor(AnchorPosition anchor) {
        this.hotspotAnchor = anchor;
    }

    public void setRotationMode(RotationMode mode) {
        this.rotationMode = mode;
    }

    /**
     * Also switches invalidateView to redraw the whole view.
     */
    public void setForceDraw(boolean forceDraw) {
        this.forceDraw = forceDraw;
    }

    public boolean isForceDraw() {
        return forceDraw;
    }

    public void setLabelTypeface(Typeface font) {
        textPaint.setTypeface(font);
    }

    /**
     * Null results are ignored. A stored bitmap becomes visible only through the redraw posted
     * here.
     */
    @Override
    public void onTileDecoded(String key, Bitmap bitmap) {
        if (bitmap != null) {
            // The put is locked so it does not interleave with the exact-key lookup in draw.
            synchronized (lock) {
                bitmapCache.put(key, bitmap);
                // Posting to the main looper makes invalidateSelf run on the UI thread, whatever
                // thread delivered the tile.
                Handler handler = new Handler(mapView.getContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidateSelf();
                    }
                });
            }
        }
    }

    /**
     * Draws the tiles for the current viewport, then the overlays in a fixed order, each later
     * layer painting over the earlier ones.
     */
    @Override
    public void draw(Canvas canvas) {
        // Paint alpha is set from drawAlpha on every frame, so a value set through setAlpha lasts
        // only until the next draw.
        paint.setAlpha(getDrawAlpha());

        // get position, scale and zoom factor
        mapView.matrixFor(mapId).getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        // Scale is taken as a vector length, so rotation in the matrix does not change it.
        float scaleX = vectorLength(matrixValues, Matrix.MSCALE_X, Matrix.MSKEW_X);
        float scaleY = vectorLength(matrixValues, Matrix.MSCALE_Y, Matrix.MSKEW_Y);

        // clear tile queue if zoomed or moved
        if (transX != lastMatrixValues[Matrix.MTRANS_X] ||
                transY != lastMatrixValues[Matrix.MTRANS_Y] ||
                scaleX != vectorLength(lastMatrixValues, Matrix.MSCALE_X, Matrix.MSKEW_X)) {
            // Any pan or zoom drops pending decode requests. The previous values are then kept as
            // a copy, because matrixValues is reused and is overwritten again by
            // computeVisibleCenter.
            loadQueue.clear();
        }

        // remember the matrix for the next zoom/scroll comparison
        lastMatrixValues = Arrays.copyOf(matrixValues, matrixValues.length);

        // get pixel coordinates of upper left corner and bottom right corner
        int left = Math.max(0, (int) (-transX / scaleX));
        // Example: translation (-300,-200), scale 0.5 and a 1080x1920 canvas give the visible rect
        // 600,400,2760,4240 in map pixels.
        int top = Math.max(0, (int) (-transY / scaleY));
        int right = Math.round((-transX + canvas.getWidth()) / scaleX);
        int bottom = Math.round((-transY + canvas.getHeight()) / scaleY);

        // store these coordinates in a rect
        visibleRect.set(left, top, right, bottom);

        // draw the tile bitmaps
        int x = 0;
        // x advances once per column and y restarts at 0 for each column, matching the first index
        // running along x.
        int y = 0;

        for (int row = 0; row < tiles.length; row++) {
            y = 0;
            for (int col = 0; col < tiles[row].length; col++) {
                TileKey tile = tiles[row][col];
                // The tile's position in map pixels; the canvas is expected to carry the view's
                // matrix.
                Rect tileRect = new Rect(x, y, x + tile.getWidth(), y + tile.getHeight());

                // With rotation active each tile's level depends on its distance from the center.
                // Otherwise all tiles share floorLog2(1/scale) clamped to 0..5: scale 0.3 gives 1
                // and scale 0.1 gives 3.
                if (rotationMode != RotationMode.NOTHING) {
                    int priority = computePriority(row, col);
                    tile.setSampleSize(priority);
                } else {
                    int priority = GeoMath.floorLog2(1 / scaleX);
                    tile.setSampleSize(GeoMath.clampInt(priority, 0, 5));
                }

                // draw only if the tile is in the bounds of the screen, the map is rotated or drawing is forced
                if (Rect.intersects(visibleRect, tileRect) || rotationMode != RotationMode.NOTHING || isForceDraw()) {
                    // The axis-aligned visibility test is skipped when a rotation mode is active
                    // or drawing is forced, so every tile is drawn then.
                    Bitmap bmp;

                    synchronized (lock) {
                        bmp = bitmapCache.get(tile.getKey());
                    } // end synchronized

                    // On a miss the exact key is queued, and the coarser and then the finer cached
                    // version stand in until it arrives.
                    if (bmp == null) {
                        // tiles not found, queue decoding for missing tiles
                        queueTile(tile);
                        bmp = bitmapCache.get(tile.getCoarserKey());

                        if (bmp == null)
                            bmp = bitmapCache.get(tile.getFinerKey());
                    }

                    if (bmp != null) {
                        canvas.drawBitmap(bmp, null, tileRect, paint);
                    } else {
                        // As a last resort the 1/32 preview is drawn, stretched over the tile.
                        if (preloadBitmaps) {
                            Bitmap btmp = tileBitmaps[row][col];

                            if (btmp != null) {
                                sourceRect.set(0, 0, btmp.getWidth(), tileBitmaps[row][col].getHeight());
                                canvas.drawBitmap(tileBitmaps[row][col], sourceRect, tileRect, paint);
                            }
                        }
                    }
                }

                // Moves down to the next tile in this column.
                y += tileRect.height();

                // Only after the last tile in a column does x move right, by that tile's width.
                if (col == tiles[row].length - 1)
                    x += tileRect.width();
            }
        }

        if (mapView.debug)
            mapView.getGraph();

        // draw only area rects if any
        if (mapView.markedAreasFor(mapId) != null) {
            // Overlays follow: area outlines, navigation path, hotspot text, position or
            // simulation, custom path, ripple, labels and finally drawExtras.
            drawAreaRects(canvas);
        }

        // draw only the path if any
        if (mapView.getEdgeNavigationPath() != null)
            drawEdgeNavigation(canvas, scaleX);

        // draw only hotspot text if any
        if (mapView.getHotspots() != null)
            drawHotspotText(canvas, scaleX);

        // draw the current position unless a simulation is running
        if (mapView.isShowLocationOnMap() && !(mapView.getSimPath() != null)) {
            // The real position is hidden while a simulation path is set.
            drawLocation(canvas, scaleX);
        }

        // draw simulated position if a simulation is running
        if ((mapView.getSimPath() != null)) {
            drawSimulatedLocation(canvas, scaleX);
        }

        // draw custom graphics if available
        if (mapView.getCustomPath() != null) {
            canvas.drawPath(mapView.getCustomPath(), mapView.getCustomPaint());
        }

        // draw animations if set
        if (mapView.flashAreasFor(mapId) != null) {
            // drawRipple keeps requesting frames until its 500 ms run ends.
            drawRipple(canvas);
        } // end if

        // draw tile labels if set
        if ((mapView.subMapStatesFor(mapId) != null)) {
            drawLabels(canvas);
        }

        // draw custom graphics
        drawExtras(canvas, scaleX, scaleY);
    }

    /**
     * Draws the visible overlay markers with their animations and labels, using the matrix of the last draw.
     */
    public void drawMarkers(Canvas canvas) {
        // Uses the translation and MSCALE_X stored by the previous draw, so it must be called
        // after draw. Positions are turned into screen coordinates here, so the canvas is expected
        // to be in screen space.
        if (mapView.markedAreasFor(mapId) != null) {
            float transX = matrixValues[Matrix.MTRANS_X];
            float transY = matrixValues[Matrix.MTRANS_Y];
            float scale = matrixValues[Matrix.MSCALE_X];

            long now = System.currentTimeMillis();
            // The blink cycle lasts 1600 ms and the bounce cycle 800 ms, both derived from the
            // wall clock.
            int blinkTime = (int) (now % 1600);
            int bounceTime = (int) (now % 800);

            // alpha rises and falls between the blink limits
            int blinkAlpha = (int) (blinkTime * 0.255f);

            // Blink alpha goes from 51 at 0 ms up to 255 at 800 ms, reads 204 at 1000 ms and falls
            // back to 52 at 1599 ms.
            if (blinkAlpha > 204) {
                blinkAlpha = 255 - blinkAlpha % 204;
            } else {
                blinkAlpha += 51;
            }

            boolean animating = false;

            // Invisible markers are skipped entirely, and they do not keep the animation running.
            for (Hotspot marker : (List<Hotspot>) mapView.markedAreasFor(mapId)) {
                if (marker.isVisible()) {
                    PointF position = marker.getPosition();
                    float[] points = {position.x * scale + transX, position.y * scale + transY};
                    // Marker scale is 1/scale held between the marker's limits: scale 2 with a
                    // minimum of 0.75 gives 0.75.
                    float markerScale = GeoMath.clampFloat(1.0f / scale, marker.getMinScale(), marker.getMaxScale());

                    Bitmap bitmap = hotspotBitmap;

                    if (marker.getBitmap() != null)
                        bitmap = marker.getBitmap();

                    AnchorPosition anchor = hotspotAnchor;

                    if (marker.getAnchor() != null)
                        anchor = marker.getAnchor();

                    // Height follows the bitmap's aspect ratio, so the marker is never distorted.
                    float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
                    float width = marker.getWidth() * markerScale;
                    float height = ratio * width;

                    paint.setAlpha(255);

                    float offsetY;

                    // Only the blinking and bouncing types mark the frame as animating.
                    switch (marker.getAnimationType()) {
                        case ANIMATION_TYPE_BLINK:
                            paint.setAlpha(blinkAlpha);
                            offsetY = 0;
                            animating = true;
                            break;
                        case ANIMATION_TYPE_BOUNCE: {
                            // The offset goes from the full amplitude at 0 ms down to 0 at 400 ms
                            // and back up, a V-shaped bounce, multiplied by the view's scale.
                            float amplitude = marker.getBounds().height() / 2.0f;
                            offsetY = Math.abs(bounceTime * 2 * amplitude / 800.0f - amplitude) * mapView.getScale();
                            animating = true;
                            break;
                        }
                        default:
                            offsetY = 0;
                            break;
                    }

                    // project the marker position according to the device orientation
                    if (mapView.getRotationMode() != RotationMode.NOTHING) {
                        // Uses the view's rotation mode rather than the rotationMode field.
                        Matrix matrix = new Matrix();
                        Camera camera = new Camera();

                        switch (mapView.getRotationMode()) {
                            case ALL:
                                camera.rotateX(mapView.getPitch());
                                camera.rotateY(mapView.getRoll());
                                camera.rotateZ(mapView.getAzimuth());
                                break;
                            case ONLY_DIRECTION:
                                camera.rotateZ(mapView.getAzimuth());
                                break;
                            case ONLY_PITCH:
                                camera.rotateX(mapView.getPitch());
                                break;
                            case DIRECTION_AND_PITCH:
                                camera.rotateX(mapView.getPitch());
                                camera.rotateZ(mapView.getAzimuth());
                                break;
                            default:
                                break;
                        }

                        camera.getMatrix(matrix);
                        // The translate before and after the camera transform makes it rotate
                        // around the canvas centre instead of the origin.
                        matrix.preTranslate(canvas.getWidth() * -0.5f, canvas.getHeight() * -0.5f);
                        matrix.postTranslate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
                        // Only the anchor point is projected; the bitmap itself is drawn upright
                        // and unrotated.
                        matrix.mapPoints(points);
                    }

                    // BOTTOM puts the bitmap's bottom centre on the point and CENTER puts its
                    // middle there. Any other anchor draws nothing for that marker.
                    switch (anchor) {
                        case BOTTOM: {
                            float halfWidth = width / 2.0f;
                            // The offset raises the rect by the bounce height.
                            RectF rect = new RectF(points[0] - halfWidth, points[1] - height, points[0] + halfWidth, points[1]);
                            rect.offset(0, -offsetY);
                            canvas.drawBitmap(bitmap, null, rect, paint);

                            // The label bubble is placed against the rect's top and right side.
                            if (!TextUtils.isEmpty(marker.getLabel()))
                                drawBubble(canvas, marker.getLabel(), rect);
                            break;
                        }
                        case CENTER: {
                            float halfWidth = width / 2.0f;
                            float halfHeight = height / 2.0f;
                            RectF rect = new RectF(points[0] - halfWidth, points[1] - halfHeight, points[0] + halfWidth, points[1] + halfHeight);
                            rect.offset(0, -offsetY);
                            canvas.drawBitmap(bitmap, null, rect, paint);

                            if (!TextUtils.isEmpty(marker.getLabel()))
                                drawBubble(canvas, marker.getLabel(), rect);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            // A redraw is requested only while a marker is animating, so static markers do not
            // cause continuous drawing.
            if (animating)
                invalidateSelf();
        }
    }

    /**
     * Draws the area rects on the map.
     */
    public void drawAreaRects(Canvas canvas) {
        // Outlines the marked areas of the current map; the list must not be null. Each outlined
        // area uses its own stroke width with the shared area color.
        paint.setColor(mapView.getAreaRectColor());
        paint.setStyle(Paint.Style.STROKE);

        for (Hotspot mapMarker : (List<Hotspot>) mapView.markedAreasFor(mapId)) {
            if (mapMarker.isOutlined()) {
                paint.setStrokeWidth(mapMarker.getStrokeWidth());
                canvas.drawPath(mapMarker.getPath(), paint);
            }
        }
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public int getIntrinsicHeight() {
        return mapHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mapWidth;
    }

    @Override
    public int getOpacity() {
        // Without preloadBitmaps the map is reported opaque. With it, the map is translucent when
        // the previews are gone, when the first preview has alpha, or when the paint is not fully
        // opaque.
        if (preloadBitmaps && (tileBitmaps == null || tileBitmaps[0][0].hasAlpha() || paint.getAlpha() < 255)) {
            return PixelFormat.TRANSLUCENT;
        }

        return PixelFormat.OPAQUE;
    }

    /**
     * Empty hook that runs last in draw, with both scales, so overrides paint above all other
     * layers.
     */
    protected void drawExtras(Canvas canvas, float scaleX, float scaleY) {
    }

    /**
     * The edge path is stroked and the node path filled, both with the paint set up by
     * setupPathPaint.
     */
    protected void drawEdgeNavigation(Canvas canvas, float scaleX) {
        setupPathPaint(canvas, scaleX);
        drawEdgePath(canvas);
        drawNodePath(canvas);
    }

    protected void drawEdgePath(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mapView.getEdgeNavigationPath(), paint);
    }

    protected void drawNodePath(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mapView.getNodeNavigationPath(), paint);
    }

    public MapProjection getProjection() {
        return projection;
    }

    @Override
    public void setAlpha(int alpha) {
        // Redraws only when the alpha actually changes.
        if (alpha != paint.getAlpha()) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter stays on the shared paint, so it also applies to overlays drawn with that
        // paint.
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * At each call site T is inferred as an unchecked type, so a checked exception passes through
     * without being declared. The RuntimeException return type lets callers write throw
     * sneakyThrow(ex) so the compiler treats that branch as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
