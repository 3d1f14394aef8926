/*
 * Shows a tiled map drawable through one scale-and-translate matrix that pinch, drag and
 * double-tap gestures change directly or through ZoomAnimation, while centerOffset and
 * centerOffsetY keep the image centred in the padded band or its edges on the view borders. onDraw
 * turns orientation-sensor angles into a Camera tilt on the canvas, and viewToImage inverts both
 * to hit-test taps. Location updates may switch the active layer and pan to the position. Layers
 * built by loadSubMaps fade in through per-layer MomentumTrackers past a zoom threshold. setMaps
 * must precede selectMap, and selectMap must precede loadSubMaps.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import app.map.Hotspot;
import app.map.LocationProvider;
import app.map.MapProjection;
import app.map.RotationMode;

import app.mapview.AppUtils;
import app.mapview.Alignment;
import app.mapview.GeoMath;
import app.mapview.LogSink;
import app.mapview.MapFillMode;
import app.resids.DrawableIds;
import app.tiles.AnchorPosition;
import app.tiles.MomentumTracker;
import app.tiles.NavItem;
import app.tiles.TileLayer;
import app.tiles.TileMapDrawable;
import app.tiles.NavigationOverlay;
import app.route.Graph;
import app.route.SimulationGraph;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TouchImageView extends AppCompatImageView implements OrientationSensor.OrientationListener {
  /**
   * Static, so one value is shared by every instance; each constructor call and each
   * setLocationBitmapSize call overwrite it for all views.
   */
  private static int locationBitmapSize;
  /**
   * Multiplier on getMinScale: isLayerOnScreen starts showing other layers only at getMinScale() *
   * maxZoom, e.g. 0.5 * 4 = 2.0.
   */
  private static float maxZoom = 4.0f;
  /**
   * Zoom target multiplier for zoomToPoint and marked areas, one step past maxZoom; with a minimum
   * scale of 0.5 the animation targets 0.5 * 5 = 2.5, and that target is not passed through
   * clampScale.
   */
  private static float focusZoom = maxZoom + 1;
  public boolean debug = false;
  /**
   * Holds the map's scale and translation; the class's own operations only post-scale,
   * post-translate, reset or set it, so MSCALE_X alone gives the scale, as readMatrixValues
   * assumes.
   */
  private final Matrix imageMatrix = new Matrix();
  private final Matrix savedMatrix = new Matrix();
  /**
   * Scratch buffer filled by readMatrixValues and reused by ZoomAnimation.
   */
  private final float[] matrixValues = new float[9];
  private List<PointF> navNodeList;
  /**
   * Node coordinates flattened as x0, y0, x1, y1 by setNavNodeList so Matrix.mapPoints can map
   * them in one call.
   */
  private float[] navNodePoints;
  /**
   * Line segments in image coordinates, four floats each (x1, y1, x2, y2).
   */
  private float[] navEdges;
  private List<String> navNodeIds;
  private boolean debugNavPath;
  /**
   * Upper bound for pinch zoom in clampScale; it also caps the fit scale returned by getMinScale
   * and getInitialScale.
   */
  private float maxScale = 3.0f;
  private int labelBackgroundColor = 0;
  /**
   * Zoom state last reported to the listener, so onZoomStateChanged fires only on a change.
   */
  private boolean wasZoomedIn = false;
  /**
   * Cached from imageMatrix by readMatrixValues; stale after any matrix change until that is
   * called again.
   */
  private float currentScale;
  private float transX;
  private float transY;
  private int imageWidth;
  private int imageHeight;
  private final PanState panState = new PanState();
  /**
   * Tilt and turn built by Camera in onDraw, pivoted on the view centre; viewToImage and drawLayer
   * apply it only when rotationMode is not NOTHING.
   */
  private final Matrix cameraMatrix = new Matrix();
  /**
   * Sensor angles in degrees; rotationZ already includes mapRotation, and each changes only when a
   * new reading differs by more than 0.1 degree.
   */
  private float rotationZ = 0;
  private float rotationY = 0;
  private float rotationX = 0;
  /**
   * Rotation of the current layer, taken from its getScale() in loadMapTiles and added to every
   * heading reading; getMapRotation and updateMomentumMatrix unbox it, so they need it set.
   */
  private Float mapRotation;
  /**
   * Values last applied in onDraw, after the screen-rotation axis swap and clamping, exposed
   * through the getters.
   */
  private float azimuth = 0;
  private float pitch = 0;
  private float roll = 0;
  /**
   * Configuration orientation stored in the state bundle and compared in restoreState.
   */
  private int orientation;
  private TileMapDrawable tileDrawable;
  /**
   * Layer name to drawable for each layer except the one that was current when loadSubMaps ran.
   */
  private HashMap subMaps;
  private Location location;
  private boolean showLocationOnMap = false;
  private boolean followLocation = false;
  private boolean followLocationOnError;
  private String restoreMapId;
  private RotationMode rotationMode = RotationMode.NOTHING;
  private NavVisualMode navVisualMode = NavVisualMode.NORMAL;
  private boolean showOffMapLocation = false;
  /**
   * True only right after resetToInitial; translateBy, scaleAround and scaleBy clear it, so
   * padding changes re-fit the map only while the user has not moved it.
   */
  private boolean layoutReady;
  /**
   * Vertical space kept free at the top and bottom; the fit scale and vertical centring use only
   * the height between them.
   */
  private float paddingTop;
  private float paddingBottom;
  private MapFillMode initialScaleType = MapFillMode.SEE_ALL;
  private Alignment alignment = Alignment.CENTER;
  /**
   * TileLayer entries; lookups by name return the first match.
   */
  private List maps;
  private String currentMapId;
  private List currentPath;
  private List navLineItems;
  private List navSpecialItems;
  /**
   * Map id to lists of Hotspot areas hit-tested by single taps.
   */
  private HashMap navAreaMap;
  private HashMap flashAreaMap;
  private HashMap subMapStateMap;
  /**
   * Map id to marked areas; addMarkedAreas appends, so duplicates are kept.
   */
  private final HashMap markedAreaMap = new HashMap();
  /**
   * Set by setFlashAreas and shared by the flash areas of all maps.
   */
  private int strokeColor = 0xFF0000FF;
  private List hotspots;
  private Float arrowDirection;
  /**
   * Set by addMarkedAreas when a zoom is requested; applyPendingMarkedArea consumes it after the
   * next draw.
   */
  private Hotspot pendingMarkedArea;
  private MapListener mapListener;
  private LogSink logger;
  /**
   * Current pinch focus in view coordinates, drawn as a debug cross; onScaleBegin gives it a fresh
   * point and onScaleEnd sets it to null.
   */
  private PointF focusPoint = new PointF();
  /**
   * Last single tap in view coordinates, drawn as a debug cross.
   */
  private PointF tapPoint;
  private final Paint debugPaint = new Paint();
  private final Display display;
  private boolean areaVisible = false;
  /**
   * Set once onScaleEnd starts its settle animation and cleared by clearAnimation or the
   * animation's last frame; onScroll ignores drags while it is set.
   */
  private boolean animating;
  /**
   * Focus of the previous onScale call; null at the start of each pinch so the first call does not
   * pan by the distance from the last pinch.
   */
  private Float lastFocusX;
  private Float lastFocusY;
  private int durationPerMeter = 1500;
  private Handler animationHandler = new Handler();
  private int navigationPathWidth = 3;
  private Path nodeNavPath;
  private Path edgeNavPath;
  private Path simPath;
  private Path customPath;
  private Paint customPaint;
  private int locationCircleColor = 0xFF0000FF;
  private int locationCircleStrokeColor = 0xFF0000FF;
  private int areaRectColor = 0xFF0000FF;
  private int hotSpotColor = 0xFF00FFFF;
  private int hotSpotSize = 20;
  private int hotSpotTextSize = 20;
  private int hotSpotTextColor = 0xFFFFFFFF;
  private int fovColor = 0xFF00FFFF;
  private int fovStrokeColor = 0xFF00FFFF;
  /**
   * Saved state applied by setImageDrawable whenever a new drawable arrives; it is not cleared
   * after use.
   */
  private Bundle restoreBundle;
  private int labelSize;
  private boolean showFov;
  private boolean alwaysShowLocationCircle;
  private LocationProvider locationProvider;
  private Typeface typeface;
  /**
   * Non-null while a delayed repaint from drawSubMaps is pending, which keeps fading layers from
   * queueing more than one.
   */
  private Handler repaintHandler;
  private Runnable repaintRunnable;
  /**
   * Layer name to the tracker holding that layer's fade alpha (momentum, 0 to 255) and its screen
   * matrix.
   */
  private HashMap momentumTrackers = new HashMap();
  private final Camera camera;
  /**
   * Display rotation from Display.getRotation, 0 to 3 in quarter turns; headings add 90 degrees
   * per step.
   */
  private int screenRotation;
  private final GestureDetectorWrapper gestureDetector;
  private SensorManager sensorManager;
  private OrientationSensor orientationSensor;
  private short compassAccuracy;
  private int simX, simY;
  /**
   * Set once applyLocation is called; from then on provider updates are still forwarded but no
   * longer replace location.
   */
  private boolean locationOverridden;
  private Bitmap positionBitmap;

  public TouchImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Sensors are created here but not registered; registration waits for setRotationMode or
   * setShowFOV. Touch input reaches the matrix only through the gesture handler below, and the
   * scale type is forced to MATRIX so ImageView draws through imageMatrix.
   */
  public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initSensors();
    this.camera = new Camera();
    positionBitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(getContext(), DrawableIds.BADGE_ID));
    locationBitmapSize = AppUtils.dipToPixelsWithMetrics(15, getResources().getDisplayMetrics());
    display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    debugPaint.setColor(Color.RED);
    debugPaint.setStrokeWidth(4);
    debugPaint.setTextSize(32);
    GestureDetectorWrapper.GestureHandler gestureHandler = new GestureDetectorWrapper.GestureHandler() {
      // Clears the previous pinch's focus so the first onScale of this pinch scales without
      // panning.
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        lastFocusX = null;
        lastFocusY = null;
        focusPoint = new PointF();
        return true;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        scaleAtFocus(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
        return true;
      }

      // After a pinch, measures with a zero direction how far the image sits from its allowed spot
      // (centred when smaller than the view, edges flush when larger) and animates there over 200
      // ms at the same scale, unless both offsets are under 1 px. Example: view 1000 wide, image
      // 800 wide at transX 50 gives offset (1000 - 800) / 2 - 50 = 50, so the animation targets
      // transX 100.
      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        readMatrixValues();
        float currentImageWidth = imageWidth * currentScale;
        float currentImageHeight = imageHeight * currentScale;
        float offsetX = centerOffset(getMeasuredWidth(), currentImageWidth, transX, 0);
        float offsetY = centerOffsetY(getMeasuredHeight(), currentImageHeight, transY, 0, paddingTop, paddingBottom);
        if (Math.abs(offsetX) < 1 && Math.abs(offsetY) < 1) {
          focusPoint = null;
          return;
        }
        float targetX = transX + offsetX;
        float targetY = transY + offsetY;
        clearAnimation();
        Animation anim = new ZoomAnimation(currentScale, targetX, targetY);
        anim.setDuration(200);
        startAnimation(anim);
        animating = true;
        if (TouchImageView.this.mapListener != null) TouchImageView.this.mapListener.onMapMoved();
        focusPoint = null;
      }

      // Hotspots are hit-tested first, by screen distance from the tap to each marker centre; only
      // when none is hit are the nav areas under the tap reported, and onEmptyTap fires when
      // neither matched. The hotspot loop needs tileDrawable set.
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        PointF imagePoint = viewToImage(e.getX(), e.getY());
        TouchImageView.this.tapPoint = new PointF(e.getX(), e.getY());
        if (hotspots != null && mapListener != null) {
          // Markers count smaller as the map zooms in: 1 / scale clamped to 0.5..1.5, so at scale
          // 2 a 40 px marker is hit within 40 * 0.5 / 2 = 10 px.
          float markerScale = GeoMath.clampFloat(1.0f / currentScale, 0.5f, 1.5f);
          Iterator iterator = hotspots.iterator();
          List tapped = new ArrayList();
          MapProjection projection = tileDrawable.getProjection();
          while (iterator.hasNext() && projection != null) {
            // a hotspot's position is geographic (x longitude, y latitude); its marker is getWidth() wide on screen
            Hotspot hotspot = (Hotspot) iterator.next();
            Location location = new Location("");
            location.setLatitude(hotspot.getPosition().y);
            location.setLongitude(hotspot.getPosition().x);
            Point pixel = projection.toPixel(location, imageWidth, imageHeight, mapRotation);
            // Image-pixel distance times currentScale gives the on-screen distance, compared with
            // the marker radius.
            if (Math.hypot(pixel.x - imagePoint.x, pixel.y - imagePoint.y) * currentScale <= hotspot.getWidth() * markerScale / 2) {
              tapped.add(hotspot);
            }
          }
          if (!tapped.isEmpty()) {
            mapListener.onAreaTapped(tapped);
            return true;
          }
        }
        // allAreasAt returns null unless a listener is set, so the listener call below is only
        // reached with one.
        List areas = allAreasAt(imagePoint);
        boolean areaTapped = false;
        if (areas != null && areas.size() > 0) {
          mapListener.onAreaTapped(areas);
          areaTapped = true;
        }
        if (TouchImageView.this.mapListener != null && !areaTapped) TouchImageView.this.mapListener.onEmptyTap();
        return true;
      }

      // Toggles: above the fit scale it zooms back to it, otherwise to seven times it, keeping the
      // tapped point under the finger before edge correction. Example: fit 0.5, current 0.5, tap x
      // 300, transX 100 gives newScale 3.5 and targetX 300 - 200 * 7 = -1100. The target is not
      // passed through clampScale, and the listener always gets false.
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        readMatrixValues();
        float newScale = getMinScale();
        if (!(currentScale > newScale)) newScale *= 7.0f;
        float targetX = e.getX() - (e.getX() - transX) * (newScale / currentScale);
        float targetY = e.getY() - (e.getY() - transY) * (newScale / currentScale);
        float newImageWidth = imageWidth * newScale;
        float newImageHeight = imageHeight * newScale;
        targetX += centerOffset(getMeasuredWidth(), newImageWidth, targetX, 0);
        targetY += centerOffsetY(getMeasuredHeight(), newImageHeight, targetY, 0, paddingTop, paddingBottom);
        clearAnimation();
        Animation anim = new ZoomAnimation(newScale, targetX, targetY);
        anim.setDuration(300);
        startAnimation(anim);
        if (mapListener != null) mapListener.onZoomStateChanged(false);
        return true;
      }

      // Drags are ignored while the settle animation runs. When the screen heading applies, the
      // finger delta is turned by the map heading plus the screen rotation so the map follows the
      // finger, and edge limits use the turned image's bounding box; Matrix.postRotate(90) maps a
      // delta (d, 0) to (0, d).
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (animating) return false;
        readMatrixValues();
        float currentImageWidth = imageWidth * currentScale;
        float currentImageHeight = imageHeight * currentScale;
        final double fingerPointingDirection;
        if (RotationMode.appliesScreenRotation(TouchImageView.this.rotationMode)) {
          fingerPointingDirection = TouchImageView.this.rotationZ + (screenRotation * 90);
        } else {
          fingerPointingDirection = 0;
        }
        // distanceX and distanceY point opposite to the finger's travel, hence the negated deltas
        // passed to the offset helpers below.
        float[] dist = new float[]{distanceX, distanceY};
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate((float)fingerPointingDirection);
        rotationMatrix.mapPoints(dist);
        float rotDistanceX = dist[0];
        float rotDistanceY = dist[1];
        RectF imageRect = new RectF(0, 0, currentImageWidth, currentImageHeight);
        Matrix rectRotated = new Matrix();
        rectRotated.postRotate((float)fingerPointingDirection, imageRect.centerX(), imageRect.centerY());
        rectRotated.mapRect(imageRect);
        float rotImageWidth = imageRect.width();
        float rotImageHeight = imageRect.height();
        // Corner of the turned bounding box, which keeps the same centre; an 800 x 400 image at 90
        // degrees becomes 400 x 800, giving deltas 200 and -200.
        float rotdeltaX = (currentImageWidth - rotImageWidth) / 2.0f;
        float rotdeltaY = (currentImageHeight - rotImageHeight) / 2.0f;
        float rotTransX = transX + rotdeltaX;
        float rotTransY = transY + rotdeltaY;
        float rotOffsetX = centerOffset(getMeasuredWidth(), rotImageWidth, rotTransX, -rotDistanceX);
        float rotOffsetY = centerOffsetY(getMeasuredHeight(), rotImageHeight, rotTransY, -rotDistanceY, paddingTop, paddingBottom);
        translateBy(rotOffsetX, rotOffsetY);
        clearAnimation();
        invalidateView();
        if (TouchImageView.this.mapListener != null) TouchImageView.this.mapListener.onMapMoved();
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        performLongClick();
      }

      // Flings are consumed with no momentum scroll.
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
      }
    };
    gestureDetector = new GestureDetectorWrapper(context, gestureHandler);
    // super is called directly; ImageView draws with the matrix given to setImageMatrix only in
    // MATRIX mode.
    super.setScaleType(ScaleType.MATRIX);
  }

  /**
   * Limits the camera pitch to plus or minus 60 degrees.
   */
  private float clampPitch(float pitch) {
    if (pitch > 60) {
      return 60;
    } else if (pitch < -60) {
      return -60;
    }
    return pitch;
  }

  /**
   * Limits the camera roll to plus or minus 45 degrees.
   */
  private float clampRoll(float roll) {
    if (roll > 45) {
      return 45;
    } else if (roll < -45) {
      return -45;
    }
    return roll;
  }

  /**
   * A layer counts as shown only at or above getMinScale() * maxZoom and when its area overlaps
   * the view. The overlap test grows the layer's mapped top-left corner by its full scaled width
   * and height in every direction, a looser box than the layer itself.
   */
  private boolean isLayerOnScreen(TileLayer layer) {
    if (layer == null) return false;
    float scale = getMinScale() * maxZoom;
    if (currentScale < scale) return false;
    PointF drawPoint = mapPoint(layer.getOffsetX(), layer.getOffsetY(), imageMatrix);
    float width = layer.getDisplayWidth() * currentScale;
    float height = layer.getDisplayHeight() * currentScale;
    if (drawPoint.x + width <= 0 || drawPoint.y + height <= 0 || drawPoint.x - width >= getMeasuredWidth() || drawPoint.y - height >= getMeasuredHeight()) return false;
    return true;
  }

  /**
   * Returns the factor that lands currentScale * factor inside [minScale, maxScale]. Example:
   * current 2.8, factor 1.2, max 3 gives 3 / 2.8 ≈ 1.071.
   */
  private static float clampScale(float minScale, float maxScale, float currentScale, float scaleFactor) {
    if (currentScale * scaleFactor < minScale) {
      scaleFactor = minScale / currentScale;
    } else if (currentScale * scaleFactor > maxScale) {
      scaleFactor = maxScale / currentScale;
    }
    return scaleFactor;
  }

  /**
   * On one axis, moves the pinch focus onto the image's near edge when a gap lies between that
   * edge and the view border, so zooming pivots there. Example: trans 100 and focus 50 give focus
   * 100; on the far side a focus past trans + imageSize is pulled back to that edge.
   */
  private static float computeScaleFit(float viewSize, float imageSize, float trans, float scaleFocus) {
    if (trans > 0 && scaleFocus < trans) {
      scaleFocus = trans;
    } else if (trans < viewSize - imageSize && scaleFocus > trans + imageSize) {
      scaleFocus = trans + imageSize;
    }
    return scaleFocus;
  }

  /**
   * The allowed trans range is [minOffset, maxTrans]: [view - image, 0] when the image is larger,
   * [0, view - image] when smaller. A trans outside the range moving back toward it keeps the
   * move, capped at the far bound; a trans strictly inside whose move would leave it is cut at the
   * bound; every other case returns 0. Example: view 1000, image 1500, trans -600, offset 200 ends
   * at -400, inside, so 200 is kept.
   */
  private static float clampAxis(float viewSize, float imageSize, float trans, float offset) {
    float minOffset = viewSize > imageSize ? 0 : viewSize - imageSize;
    float maxTrans = viewSize > imageSize ? viewSize - imageSize : 0;
    if (trans < minOffset && offset > 0) {
      if (trans + offset > maxTrans) offset = maxTrans - trans;
      return offset;
    }
    if (trans > maxTrans && offset < 0) {
      if (trans + offset < minOffset) offset = minOffset - trans;
      return offset;
    }
    if (trans > minOffset && trans < maxTrans && trans + offset < minOffset) {
      offset = minOffset - trans;
      return offset;
    }
    if (trans > minOffset && trans < maxTrans && trans + offset > maxTrans) {
      offset = maxTrans - trans;
      return offset;
    }
    return 0;
  }

  /**
   * A positive direction is true while the rounded trans is below 0, a negative one while it is
   * above view size minus the rounded image size, and 0 is always false.
   */
  private static boolean scrollable(float viewSize, float imageSize, float trans, int direction) {
    if (direction > 0) {
      return Math.round(trans) < 0;
    } else if (direction < 0) {
      return Math.round(trans) > viewSize - Math.round(imageSize);
    } else {
      return false;
    }
  }

  /**
   * Gathers hits from the current map and then from each other layer currently marked visible, all
   * with the same main-image point, and returns null instead of an empty list. Nothing is found
   * before setNavAreas and setMapListener have run.
   */
  private List allAreasAt(PointF pt) {
    List areas = new ArrayList();
    // may be called before area maps were initialized
    if (navAreaMap != null && mapListener != null) {
      // find areas in current map
      List tmpAreas = areasAt(pt, currentMapId);
      if (tmpAreas != null) areas.addAll(tmpAreas);
      // find areas in visible child maps
      if (maps != null && maps.size() > 0) for (int i=0; i<maps.size(); i++) {
        String mapId = ((TileLayer)maps.get(i)).getName();
        if (mapId == null || mapId.compareTo(currentMapId) == 0) continue;
        if (((TileLayer)maps.get(i)).isVisible()) {
          tmpAreas = areasAt(pt, mapId);
          if (tmpAreas != null) areas.addAll(tmpAreas);
        }
      }
    }
    return areas.size() <= 0 ? null : areas;
  }

  /**
   * pt is in main-drawable image coordinates, as produced by viewToImage; returns null when no
   * area contains it.
   */
  private List areasAt(PointF pt, String mapId) {
    List areas = new ArrayList();
    // may be called before area maps were initialized
    if (navAreaMap != null && mapListener != null) {
      List tmpAreas = (List) navAreaMap.get(mapId);
      if (tmpAreas != null) for (int i=0; i<tmpAreas.size(); i++) if (((Hotspot)tmpAreas.get(i)).contains(pt)) areas.add((Hotspot)tmpAreas.get(i));
    }
    return areas.size() <= 0 ? null : areas;
  }

  /**
   * Zoomed in means above 1.5 times the fit scale; with a fit of 0.4 the threshold is 0.6.
   */
  private void updateZoomedIn() {
    float minScale = getMinScale();
    boolean zoomedIn = currentScale > minScale + minScale / 2;
    if (wasZoomedIn != zoomedIn && mapListener != null) mapListener.onZoomStateChanged(zoomedIn);
    wasZoomedIn = zoomedIn;
  }

  /**
   * Runs after each draw. It animates to the pending area's centre only if the current map has
   * marked areas, and clears the request either way, so a request for a map that is not current is
   * dropped.
   */
  private synchronized void applyPendingMarkedArea() {
    if (pendingMarkedArea == null) return;
    if (markedAreaMap.size() > 0 && markedAreaMap.get(currentMapId) != null) {
      List areas = (List) markedAreaMap.get(currentMapId);
      // pendingMarkedArea is the first entry of its list, which may be an area added earlier.
      if (areas != null && areas.size() > 0) animateToPoint(pendingMarkedArea.getCenter(), getMinScale() * focusZoom);
    }
    pendingMarkedArea = null;
  }

  /**
   * Feeds accelerometer, gyroscope and magnetometer into the fusion listener at the fastest rate,
   * then starts it.
   */
  private void registerSensors() {
    sensorManager.registerListener(orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
    sensorManager.registerListener(orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
    sensorManager.registerListener(orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
    orientationSensor.start();
  }

  /**
   * A new rotation mode starts flat until the next sensor reading.
   */
  private void resetRotation() {
    rotationX = 0;
    rotationY = 0;
    rotationZ = 0;
    invalidateView();
  }

  private void unregisterSensors() {
    sensorManager.unregisterListener(orientationSensor);
    orientationSensor.stop();
  }

  /**
   * Rebuilds the draw transform (scale, translate, then the camera tilt when active, matching the
   * order imageMatrix and the canvas camera are applied in onDraw) and inverts it to take a view
   * point into image pixels. Example without tilt: scale 2, trans (100, 50) maps view (300, 250)
   * to image (100, 100). If inversion fails, the inverse stays identity and the view coordinates
   * come back unchanged.
   */
  private PointF viewToImage(float viewX, float viewY) {
    readMatrixValues();
    float[] points = new float[]{viewX, viewY};
    float transX = matrixValues[Matrix.MTRANS_X];
    float transY = matrixValues[Matrix.MTRANS_Y];
    float scaleX = matrixValues[Matrix.MSCALE_X];
    Matrix mimg = new Matrix();
    mimg.postScale(scaleX, scaleX);
    mimg.postTranslate(transX, transY);
    if (rotationMode != RotationMode.NOTHING) mimg.postConcat(cameraMatrix);
    Matrix inverse = new Matrix();
    mimg.invert(inverse);
    inverse.mapPoints(points);
    return new PointF(points[0], points[1]);
  }

  /**
   * Draws a 40 px cross in the debug paint.
   */
  private void drawCross(Canvas canvas, PointF cross) {
    if (cross == null) return;
    canvas.drawLine(cross.x - 20, cross.y, cross.x + 20, cross.y, debugPaint);
    canvas.drawLine(cross.x, cross.y - 20, cross.x, cross.y + 20, debugPaint);
  }

  /**
   * Fits the whole image into the view width and the padded height, capped at maxScale.
   */
  private float getInitialScale() {
    float scaleX = (float) getMeasuredWidth() / (float) imageWidth;
    float scaleY = (float) (getMeasuredHeight() - paddingTop - paddingBottom) / (float) imageHeight;
    float initialScale = Math.min(scaleX, scaleY);
    if (initialScale > maxScale) initialScale = maxScale;
    return initialScale;
  }

  /**
   * Smallest zoom: the scale at which the whole image fits the width and the padded height, capped
   * at maxScale. Example: view 1080 x 1920, paddings 200 and 120, image 2000 x 3000: min(0.54,
   * 1600 / 3000 ≈ 0.533) = 0.533.
   */
  private float getMinScale() {
    float scaleX = (float) getMeasuredWidth() / (float) imageWidth;
    float scaleY = (float) (getMeasuredHeight() - paddingTop - paddingBottom) / (float) imageHeight;
    float initialScale = Math.min(scaleX, scaleY);
    if (initialScale > maxScale) initialScale = maxScale;
    return initialScale;
  }

  private void debugLog(String msg) {
    Log.d("TouchImageView", msg);
  }

  /**
   * Must run before currentScale, transX or transY are read; it overwrites the shared matrixValues
   * buffer.
   */
  private void readMatrixValues() {
    imageMatrix.getValues(matrixValues);
    currentScale = matrixValues[Matrix.MSCALE_X];
    transX = matrixValues[Matrix.MTRANS_X];
    transY = matrixValues[Matrix.MTRANS_Y];
  }

  /**
   * Moves the fresh drawable to the saved zoom and pan. After an orientation change half the size
   * difference is added so content keeps its place relative to the centre: old width 1080 and new
   * width 1920 add 420 to transX. The translation delta is turned and edge-limited the same way as
   * in onScroll.
   */
  private void restoreState() {
    readMatrixValues();
    float newScale = restoreBundle.getFloat("scale");
    float newTransX = restoreBundle.getFloat("transX");
    float newTransY = restoreBundle.getFloat("transY");
    int oldOrientation = restoreBundle.getInt("orientation");
    int oldWidth = restoreBundle.getInt("oldWidth");
    int oldHeight = restoreBundle.getInt("oldHeight");
    if (newScale > 0) {
      if (getResources().getConfiguration().orientation != oldOrientation) {
        int dwidth = (getMeasuredWidth() - oldWidth) / 2;
        int dheight = (getMeasuredHeight() - oldHeight) / 2;
        newTransX += dwidth;
        newTransY += dheight;
      }
      // A relative factor, since scaleBy multiplies the current matrix.
      float scale = newScale / currentScale;
      if (scale < getMinScale()) scale = getMinScale();
      readMatrixValues();
      float newImageWidth = imageWidth * scale;
      float newImageHeight = imageHeight * scale;
      final double fingerPointingDirection;
      if (RotationMode.appliesScreenRotation(TouchImageView.this.rotationMode)) {
        fingerPointingDirection = TouchImageView.this.rotationZ + (screenRotation * 90);
      } else {
        fingerPointingDirection = 0;
      }
      float deltaX = -(newTransX - transX);
      float deltaY = -(newTransY - transY);
      float[] dist = new float[]{deltaX, deltaY};
      Matrix rotationMatrix = new Matrix();
      rotationMatrix.postRotate((float)fingerPointingDirection);
      rotationMatrix.mapPoints(dist);
      float rotDeltaX = dist[0];
      float rotDeltaY = dist[1];
      RectF imageRect = new RectF(0, 0, newImageWidth, newImageHeight);
      Matrix rectRotated = new Matrix();
      rectRotated.postRotate((float)fingerPointingDirection, imageRect.centerX(), imageRect.centerY());
      rectRotated.mapRect(imageRect);
      float rotImageWidth = imageRect.width();
      float rotImageHeight = imageRect.height();
      float rotdeltaX = (newImageWidth - rotImageWidth) / 2.0f;
      float rotdeltaY = (newImageHeight - rotImageHeight) / 2.0f;
      float rotTransX = transX + rotdeltaX;
      float rotTransY = transY + rotdeltaY;
      float offsetX = centerOffset(getMeasuredWidth(), rotImageWidth, rotTransX, -rotDeltaX);
      float offsetY = centerOffsetY(getMeasuredHeight(), rotImageHeight, rotTransY, -rotDeltaY, paddingTop, paddingBottom);
      // Scaling comes first because scaleBy scales about the origin and would also scale a
      // translation applied before it.
      scaleBy(scale);
      translateBy(offsetX, offsetY);
      readMatrixValues();
      clearAnimation();
      invalidateView();
    }
  }

  /**
   * Keeps the focus inside the image, pans by the focus movement since the last call as limited by
   * clampAxis, then scales by the clamped factor around the focus and stores it for the next call.
   * Vertical limits here use the full view height, not the padded band.
   */
  private void scaleAtFocus(float focusX, float focusY, float scaleFactor) {
    readMatrixValues();
    float vWidth = (float) getMeasuredWidth();
    float vHeight = (float) (getMeasuredHeight());
    float newScale = currentScale;
    float imageWidth = this.imageWidth * newScale;
    float imageHeight = this.imageHeight * newScale;
    float focX = computeScaleFit(vWidth, imageWidth, transX, focusX);
    float focY = computeScaleFit(vHeight, imageHeight, transY, focusY);
    if (lastFocusX != null && lastFocusY != null) {
      float deltaX = focX - lastFocusX;
      float deltaY = focY - lastFocusY;
      deltaX = clampAxis(vWidth, imageWidth, transX, deltaX);
      deltaY = clampAxis(vHeight, imageHeight, transY, deltaY);
      if (deltaX != 0 || deltaY != 0) translateBy(deltaX, deltaY);
    }
    float scaleFact = clampScale(getMinScale(), maxScale, newScale, scaleFactor);
    scaleAround(scaleFact, focX, focY);
    lastFocusX = focX;
    lastFocusY = focY;
    focusPoint.x = lastFocusX;
    focusPoint.y = lastFocusY;
    clearAnimation();
    invalidateView();
    updateZoomedIn();
  }

  /**
   * Returns how much to add to trans on one axis. A smaller image is centred; a larger one moves
   * by direction but stops with its edges on the view borders. Example: view 1000, image 1500,
   * trans -400, direction -200: newTrans -600 is below -500, so the offset is -500 - (-400) =
   * -100.
   */
  private static float centerOffset(float viewSize, float imageSize, float trans, float direction) {
    float offset;
    if (viewSize - imageSize > 0) {
      offset = (viewSize - imageSize) / 2.0f - trans;
    } else {
      float newTrans = trans + direction;
      if (newTrans > 0) {
        offset = -trans;
      } else {
        if (newTrans < viewSize - imageSize) {
          offset = viewSize - imageSize - trans;
        } else {
          offset = direction;
        }
      }
    }
    return offset;
  }

  /**
   * Like centerOffset, but a smaller image is centred inside the band between the paddings, or in
   * the whole view when the paddings take more than the free space. Example: view 1920, image
   * 1000, paddings 200 and 120: free space 920, (920 - 320) / 2 = 300, so the top lands at 200 +
   * 300 = 500.
   */
  private static float centerOffsetY(float viewSize, float imageSize, float trans, float direction, float paddingTop, float paddingBottom) {
    float offset;
    float visibleHeight = viewSize - imageSize;
    if (visibleHeight > 0) {
      if ((visibleHeight - paddingTop - paddingBottom) * 0.5f >= 0) offset = paddingTop - trans + (visibleHeight - paddingTop - paddingBottom) * 0.5f;
      else offset = visibleHeight / 2.0f - trans;
    } else {
      float newTrans = trans + direction;
      if (newTrans > 0) {
        offset = -trans;
      } else {
        if (newTrans < viewSize - imageSize) {
          offset = viewSize - imageSize - trans;
        } else {
          offset = direction;
        }
      }
    }
    return offset;
  }

  /**
   * Moves of at most 0.001 px on both axes are dropped; any real move clears layoutReady.
   */
  private void translateBy(float dx, float dy) {
    if (Math.abs(dx) <= 0.001f && Math.abs(dy) <= 0.001f) return;
    imageMatrix.postTranslate(dx, dy);
    layoutReady = false;
  }

  /**
   * pt is in image coordinates. The target translation places it at the view centre after scaling:
   * target = centre - (screen point - trans) * ratio, then edge-limited. Example: scale 1, trans
   * 0, pt (400, 300), target scale 2, view 1000 x 800: targetX = 500 - 400 * 2 = -300, targetY =
   * 400 - 300 * 2 = -200.
   */
  private void animateToPoint(PointF pt, float targetScale) {
    readMatrixValues();
    if (pt == null) return;
    PointF toPoint = mapPoint(pt.x, pt.y, imageMatrix);
    float deltaScale = targetScale / currentScale;
    float targetX = getMeasuredWidth() / 2.0f - (toPoint.x - transX) * deltaScale;
    float targetY = getMeasuredHeight() / 2.0f - (toPoint.y - transY) * deltaScale;
    float newImageWidth = imageWidth * targetScale;
    float newImageHeight = imageHeight * targetScale;
    targetX += centerOffset(getMeasuredWidth(), newImageWidth, targetX, 0);
    targetY += centerOffsetY(getMeasuredHeight(), newImageHeight, targetY, 0, paddingTop, paddingBottom);
    clearAnimation();
    Animation anim = new ZoomAnimation(targetScale, targetX, targetY);
    anim.setDuration(300);
    startAnimation(anim);
  }

  /**
   * Adds the layer rotation to the sensor heading; changes under 0.1 degree are ignored so sensor
   * noise causes no redraw.
   */
  private boolean updateRotationZ(float rotation) {
    if (mapRotation != null) rotation += mapRotation;
    if (Math.abs(rotation - rotationZ) > 0.1f) {
      rotationZ = rotation;
      return true;
    }
    return false;
  }

  private boolean updateRotationY(float roll) {
    if (Math.abs(roll - rotationY) > 0.1f) {
      rotationY = roll;
      return true;
    }
    return false;
  }

  private boolean updateRotationX(float pitch) {
    if (Math.abs(pitch - rotationX) > 0.1f) {
      rotationX = pitch;
      return true;
    }
    return false;
  }

  private void setDrawableRotation(Float rotation) {
    this.mapRotation = rotation;
  }

  /**
   * Does nothing when the layer is already current. Bundled tile samples are preferred over tile
   * files. setImageDrawable releases the old drawable and restores or resets the matrix; the map
   * id is set last because setCurrentMapId passes it on to the new drawable.
   */
  private void loadMapTiles(TileLayer map) throws FileNotFoundException {
    if (map == null) throw new NullPointerException("map definition cannot be null");
    if (this.currentMapId != null && this.currentMapId.equals(map.getName())) return;
    if (map.getTileSamples() != null) {
      AppUtils.log(this.logger, "Select Map for Tiles" + Arrays.toString(map.getTileSamples()));
      this.setImageDrawable(createTileDrawable(map.getTileSamples()));
    } else {
      AppUtils.log(this.logger, "Select Map for Tiles" + Arrays.toString(map.getTileFiles()));
      this.setImageDrawable(createFileTileDrawable(map.getTileFiles()));
    }
    setDrawableRotation(map.getScale());
    this.tileDrawable.setProjection(map.getTileMap());
    this.setCurrentMapId(map.getName());
  }

  /**
   * Needs maps set. An unknown id yields null, which loadMapTiles rejects with
   * NullPointerException rather than the IOException that selectMap catches.
   */
  private TileLayer findMapById(String mapId) {
    for (Object o : maps) {
      TileLayer map = (TileLayer) o;
      if (map.getName().equals(mapId)) {
        return map;
      }
    }
    return null;
  }

  private void setCurrentMapId(String currentMapId) {
    this.currentMapId = currentMapId;
    if (tileDrawable != null) tileDrawable.setMapId(currentMapId);
  }

  /**
   * Null-tolerant lookup: returns null for a null id or an empty layer list.
   */
  private TileLayer findMapDefinition(String mapId) {
    if (mapId == null || maps == null || maps.size() <= 0) return null;
    for (Object o : maps) {
      TileLayer map = (TileLayer) o;
      if (mapId.compareTo(map.getName()) == 0) {
        return map;
      }
    }
    return null;
  }

  private boolean hasSubMaps() {
    return subMaps != null && subMaps.size() > 0;
  }

  /**
   * Pre-operations act first on layer points, so a layer point is scaled, then turned by the
   * difference between the current map's rotation and the layer's, then shifted to the layer
   * offset, and finally put through the main image matrix.
   */
  private void updateMomentumMatrix(TileLayer map, MomentumTracker momentumTracker) {
    float angle = mapRotation - map.getScale();
    Matrix mapMatrix = new Matrix(imageMatrix);
    // step 1: translate to tile position
    mapMatrix.preTranslate(map.getOffsetX(), map.getOffsetY());
    // step 2: rotate based on tile rotation
    mapMatrix.preRotate(angle);
    // step 3: scale based on tile scale
    mapMatrix.preScale(map.getScaleX(), map.getScaleY());
    momentumTracker.setMatrix(mapMatrix);
  }

  /**
   * Forwards provider events to the listener. A new position replaces location unless
   * applyLocation has overridden it, and pans the map when following and shown; the exception for
   * a position outside every map is dropped.
   */
  private void initLocationProvider() {
    locationProvider = new LocationProvider(getContext());
    locationProvider.setListener(new LocationProvider.Listener() {
      @Override
      public void onAreasChanged(List locationAreas) {
        if (mapListener != null) mapListener.onLocationAreasChanged(locationAreas);
      }

      @Override
      public void onLocationChanged(Location newLocation) {
        if (!locationOverridden) location = newLocation;
        if (followLocation && showLocationOnMap) {
          try {
            onLocationFix(newLocation);
          } catch (IllegalStateException e) {
          }
        }
        if (followLocationOnError) {
          try {
            throwNoGraph(restoreMapId);
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          }
        }
        if (mapListener != null) mapListener.onLocationChanged(newLocation);
      }

      @Override
      public void onHotspotsChanged(List hotspots) {
        if (mapListener != null) mapListener.onHotspotsChanged(hotspots);
      }
    });
  }

  /**
   * Runs from the constructor; sensors stay unregistered until setRotationMode or setShowFOV asks
   * for them.
   */
  private void initSensors() {
    sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    orientationSensor = new OrientationSensor(this);
    orientationSensor.setAccuracyListener(new OrientationSensor.CompassAccuracyListener() {
      @Override
      public void onAccuracyChanged(short accuracy) {
        compassAccuracy = accuracy;
        invalidateView();
      }
    });
  }

  /**
   * Schedules a redraw on the next animation frame.
   */
  private void invalidateView() {
    ViewCompat.postInvalidateOnAnimation(this);
  }

  /**
   * Overrides the provider position permanently and pans to it when following; the path argument
   * is not read.
   */
  public void applyLocation(Location loc, Location[] path) {
    location = loc;
    locationOverridden = true;
    if (followLocation) {
      try {
        onLocationFix(loc);
      } catch (IllegalStateException e) {
      }
    }
    invalidateView();
  }

  /**
   * angles arrive in radians in the order heading, then the Y and X tilts, and are converted to
   * degrees. Each update call sits left of || so all three run even after one reports a change. A
   * redraw is requested only when tilting is on or a position exists.
   */
  @Override
  public void onOrientationChanged(float[] result, float[] rates, float[] angles) {
    float newRot = (float) (angles[0] * 180 / Math.PI);
    float newYRot = (float) (angles[1] * 180 / Math.PI);
    float newXRot = (float) (angles[2] * 180 / Math.PI);
    boolean redraw = false;
    redraw = updateRotationZ(newRot) || redraw;
    redraw = updateRotationY(newYRot) || redraw;
    redraw = updateRotationX(newXRot) || redraw;
    if (redraw) {
      if (rotationMode != RotationMode.NOTHING || location != null) {
        postInvalidate();
      }
    }
  }

  /**
   * Creates the provider on first use.
   */
  public void startLocationUpdates() {
    debugLog("startLocationUpdate");
    if (locationProvider != null) locationProvider.start();
    else {
      initLocationProvider();
      if (locationProvider != null) locationProvider.start();
    }
  }

  public void stopLocationUpdates() {
    debugLog("stopLocationUpdate");
    if (locationProvider != null) locationProvider.stop();
  }

  public boolean isAlwaysShowLocationCircle() {
    return alwaysShowLocationCircle;
  }

  public int getAreaRectColor() {
    return areaRectColor;
  }

  public void setAreaRectColor(int areaRectColor) {
    this.areaRectColor = areaRectColor;
  }

  public Float getArrowDirection() {
    return arrowDirection;
  }

  public void setArrowDirection(Float arrowDirection) {
    this.arrowDirection = arrowDirection;
  }

  public float getAzimuth() {
    return azimuth;
  }

  public short getCompassAccuracy() {
    return compassAccuracy;
  }

  public float getRoll() {
    return roll;
  }

  /**
   * Both scroll checks read the live matrix and delegate to scrollable.
   */
  @Override
  public boolean canScrollHorizontally(int direction) {
    readMatrixValues();
    return scrollable(getMeasuredWidth(), imageWidth * currentScale, transX, direction);
  }

  @Override
  public boolean canScrollVertically(int direction) {
    readMatrixValues();
    return scrollable(getMeasuredHeight(), imageHeight * currentScale, transY, direction);
  }

  /**
   * Also clears animating so drags are accepted again.
   */
  @Override
  public void clearAnimation() {
    super.clearAnimation();
    animating = false;
  }

  public void clearMarkedAreas() {
    markedAreaMap.clear();
  }

  /**
   * Draws overlays above the map, unaffected by the camera tilt. Nav nodes appear only above scale
   * 1.5 and their ids only above 2.0; nodes and edges are mapped with imageMatrix alone. With
   * debug on, the tap and focus crosses, padding lines, the padded-band centre line, view centre
   * lines and the live matrix values follow.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (debugNavPath && navNodeList != null && !navNodeList.isEmpty() && currentScale > 1.5f) {
      float[] dstPoints = new float[navNodeList.size() * 2];
      // navNodePoints holds two floats per entry of navNodeList, which setNavNodeList keeps in
      // step.
      imageMatrix.mapPoints(dstPoints, navNodePoints);
      float size = debugPaint.getStrokeWidth();
      // Points are drawn at double stroke width, restored after the loop.
      debugPaint.setStrokeWidth(size * 2);
      for (int i = 0; i < navNodeList.size(); i++) {
        canvas.drawPoint(dstPoints[i * 2], dstPoints[i * 2 + 1], debugPaint);
        if (navNodeIds != null && currentScale > 2.0f) {
          String id = navNodeIds.get(i);
          if (id != null) {
            float textX = dstPoints[i * 2] + 5;
            float textY = dstPoints[i * 2 + 1] - 5;
            canvas.drawText(id, textX, textY, debugPaint);
          }
        }
      }
      debugPaint.setStrokeWidth(size);
      if (navEdges != null) {
        float[] dst = new float[navEdges.length];
        imageMatrix.mapPoints(dst, navEdges);
        for (int i = 0; i < dst.length; i += 4) canvas.drawLine(dst[i], dst[i + 1], dst[i + 2], dst[i + 3], debugPaint);
      }
    }
    if (!debug) return;
    drawCross(canvas, tapPoint);
    drawCross(canvas, focusPoint);
    if (paddingTop > 0) {
      canvas.drawLine(0, paddingTop, getMeasuredWidth(), paddingTop, debugPaint);
      // Centre of the area below paddingTop.
      float centerY = Math.round((getMeasuredHeight() - paddingTop) * 0.5f + paddingTop);
      canvas.drawLine(0, centerY, getMeasuredWidth(), centerY, debugPaint);
    }
    if (paddingBottom > 0) canvas.drawLine(0, getMeasuredHeight() - paddingBottom, getMeasuredWidth(), getMeasuredHeight() - paddingBottom, debugPaint);
    canvas.drawLine(Math.round(getMeasuredWidth() * 0.5f), 0, Math.round(getMeasuredWidth() * 0.5f), getMeasuredHeight(), debugPaint);
    canvas.drawLine(0, Math.round(getMeasuredHeight() * 0.5f), getMeasuredWidth(), Math.round(getMeasuredHeight() * 0.5f), debugPaint);
    readMatrixValues();
    debugPaint.setColor(Color.parseColor("#FF" + "EEEEEE"));
    canvas.drawRect(Math.round(getMeasuredWidth() * 0.68), Math.round(getMeasuredHeight() * 0.88), getMeasuredWidth(), Math.round(getMeasuredHeight() * 0.95), debugPaint);
    debugPaint.setColor(Color.RED);
    canvas.drawText("transX: " + transX, Math.round(getMeasuredWidth() * 0.7), Math.round(getMeasuredHeight() * 0.9), debugPaint);
    canvas.drawText("transY: " + transY, Math.round(getMeasuredWidth() * 0.7), Math.round(getMeasuredHeight() * 0.9 + debugPaint.getTextSize() * 1.25), debugPaint);
    canvas.drawText("scale: " + currentScale, Math.round(getMeasuredWidth() * 0.7), Math.round(getMeasuredHeight() * 0.9 + debugPaint.getTextSize() * 2.50), debugPaint);
  }

  public void setDurationPerMeter(int durationPerMeter) {
    this.durationPerMeter = durationPerMeter;
  }

  public int getFOVColor() {
    return fovColor;
  }

  public void setFOVColor(int fovColor) {
    this.fovColor = fovColor;
  }

  public int getFOVStrokeColor() {
    return fovStrokeColor;
  }

  public void setFOVStrokeColor(int fovStrokeColor) {
    this.fovStrokeColor = fovStrokeColor;
  }

  /**
   * locationProvider must exist, so startLocationUpdates has to run first.
   */
  public void setHotspots(List<Object> hotspots) {
    this.hotspots = hotspots;
    locationProvider.setHotspots(hotspots);
  }

  public int getHotSpotColor() {
    return hotSpotColor;
  }

  public void setHotSpotColor(int hotSpotColor) {
    this.hotSpotColor = hotSpotColor;
  }

  public int getHotSpotSize() {
    return hotSpotSize;
  }

  public void setHotSpotSize(int hotSpotSize) {
    this.hotSpotSize = hotSpotSize;
  }

  public int getHotSpotTextColor() {
    return hotSpotTextColor;
  }

  public void setHotSpotTextColor(int hotSpotTextColor) {
    this.hotSpotTextColor = hotSpotTextColor;
  }

  public int getHotSpotTextSize() {
    return hotSpotTextSize;
  }

  public void setHotSpotTextSize(int hotSpotTextSize) {
    this.hotSpotTextSize = hotSpotTextSize;
  }

  public List<Object> getHotspots() {
    return hotspots;
  }

  /**
   * Called with a TileMapDrawable, this overload applies the typeface on every call. Only a
   * different drawable releases the old one, reads the new size and either restores the saved
   * bundle (when it holds scale, transX and transY) or resets to the initial fit; null zeroes the
   * size.
   */
  public void setImageDrawable(TileMapDrawable drawable) {
    super.setImageDrawable(drawable);
    if (drawable != null && typeface != null) drawable.setLabelTypeface(typeface);
    if (tileDrawable != drawable) {
      if (tileDrawable != null) tileDrawable.release();
      tileDrawable = drawable;
      if (drawable != null) {
        imageWidth = drawable.getIntrinsicWidth();
        imageHeight = drawable.getIntrinsicHeight();
        if (restoreBundle != null && restoreBundle.containsKey("scale") && restoreBundle.containsKey("transX") && restoreBundle.containsKey("transY")) {
          restoreState();
        } else {
          resetToInitial();
        }
      } else {
        imageHeight = 0;
        imageWidth = 0;
      }
    }
  }

  private void throwNoGraph(String dest) throws IllegalAccessException {
    throw new IllegalAccessException("Graph not set");
  }

  public Graph getGraph() {
    return null;
  }

  public void setGraph(Graph graph) {
  }

  /**
   * The pin setters need a drawable loaded.
   */
  public void setPinBitmap(Bitmap bitmap) {
    tileDrawable.setHotspotBitmap(bitmap);
  }

  public void setPinBitmap(int pinId) {
    tileDrawable.setHotspotBitmap(BitmapFactory.decodeResource(getResources(), pinId));
  }


  public void setPinPivot(AnchorPosition anchorPosition) {
    tileDrawable.setHotspotAnchor(anchorPosition);
  }

  /**
   * The stored orientation goes into the state bundle.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    orientation = newConfig.orientation;
  }

  /**
   * Order matters: the camera tilt is concatenated onto the canvas before the map and sub-layers
   * draw, the canvas is restored so markers draw without it, and a pending marked-area zoom starts
   * after the frame. Pitch and roll swap axes and signs per screen rotation so the tilt follows
   * the device as held; azimuth is updated even when only the field of view is shown.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    if (tileDrawable == null) return;
    camera.save();
    canvas.save();
    if (rotationMode != RotationMode.NOTHING || showFov) {
      // get the screen rotation
      screenRotation = display.getRotation();
      final float me;
      if (RotationMode.appliesScreenRotation(this.rotationMode)) {
        me = rotationZ + screenRotation * 90;
      } else {
        me = rotationZ;
      }
      azimuth = me;
      if (rotationMode != RotationMode.NOTHING) {
        final float mr, mp;
        if (screenRotation == 1) {
          mr = -rotationX;
          mp = rotationY;
        } else if (screenRotation == 3) {
          mr = rotationX;
          mp = -rotationY;
        } else if (screenRotation == 2) {
          mr = rotationY;
          mp = rotationX;
        } else {
          mr = -rotationY;
          mp = -rotationX;
        }
        float mpitch = clampPitch(mr);
        float mroll = clampRoll(mp);
        pitch = mpitch;
        roll = mroll;
        switch (rotationMode) {
          case ALL:
            camera.rotateX(mpitch);
            camera.rotateY(mroll);
            camera.rotateZ(me);
            break;
          case ONLY_PITCH:
            camera.rotateX(mpitch);
            break;
          case ONLY_DIRECTION:
            camera.rotateZ(me);
            break;
          case DIRECTION_AND_PITCH:
            camera.rotateX(mpitch);
            camera.rotateZ(me);
            break;
        }
        // The pre and post translations pivot the camera rotation on the view centre instead of
        // the top-left corner.
        camera.getMatrix(cameraMatrix);
        cameraMatrix.preTranslate(-getWidth() * 0.5f, -getHeight() * 0.5f);
        cameraMatrix.postTranslate(getWidth() * 0.5f, getHeight() * 0.5f);
        canvas.concat(cameraMatrix);
      }
    }
    // super is used because this class's setImageMatrix returns early for the same matrix, so
    // ImageView would never receive it.
    super.setImageMatrix(imageMatrix);
    super.onDraw(canvas);
    drawSubMaps(canvas);
    canvas.restore();
    tileDrawable.drawMarkers(canvas);
    camera.restore();
    applyPendingMarkedArea();
  }

  /**
   * Needs loadSubMaps and more than one layer. For each layer other than the current one it gets
   * or creates a tracker, updates the layer matrix and fade, and draws the layer while its alpha
   * is above 0. While any fade is in progress one repaint is queued 10 ms later.
   */
  private synchronized void drawSubMaps(Canvas canvas) {
    if (!hasSubMaps()) return;
    readMatrixValues();
    if (currentMapId != null && maps != null && maps.size() > 1) {
      TileLayer map;
      boolean redraw = false;
      for (int i = 0; i < maps.size(); i++) {
        map = (TileLayer) maps.get(i);
        if (map == null || currentMapId.compareTo(map.getName()) == 0) continue;
        MomentumTracker momentumTracker = (MomentumTracker) momentumTrackers.get(map.getName());
        if (momentumTracker == null) {
          momentumTracker = new MomentumTracker();
          momentumTrackers.put(map.getName(), momentumTracker);
        }
        updateMomentumMatrix(map, momentumTracker);
        redraw = updateLayerAlpha(redraw, map, momentumTracker);
        if (momentumTracker.getMomentum() > 0 && momentumTracker.getMatrix() != null) {
          drawLayer(canvas, map, momentumTracker);
        }
      }
      if (redraw && repaintHandler == null) {
        repaintHandler = new Handler();
        repaintRunnable = new Runnable() {
          @Override
          public void run() {
            repaintHandler = null;
            repaintRunnable = null;
            postInvalidate();
          }
        };
        repaintHandler.postDelayed(repaintRunnable, 10);
      }
    }
  }

  /**
   * Fades a layer toward 255 while isLayerOnScreen holds and toward 0 otherwise, pinning the end
   * values and resetting the tracker's time. It sets the layer's visible flag read by allAreasAt
   * and isMapVisible, and returns redraw OR'd with whether a fade step ran.
   */
  private boolean updateLayerAlpha(boolean redraw, TileLayer map, MomentumTracker momentumTracker) {
    // fade the layer in while it is on screen, out otherwise
    if (isLayerOnScreen(map)) {
      if (momentumTracker.getMomentum() < 255) {
        momentumTracker.accelerate();
        redraw = true;
      } else {
        momentumTracker.setMomentum(255);
        momentumTracker.setLastTime(0L);
      }
      map.setVisible(true);
    } else {
      if (momentumTracker.getMomentum() > 0) {
        momentumTracker.decelerate();
        redraw = true;
      } else {
        momentumTracker.setMomentum(0);
        momentumTracker.setLastTime(0L);
      }
      map.setVisible(false);
    }
    return redraw;
  }

  /**
   * canvas.setMatrix replaces the whole canvas matrix, so the camera tilt is prepended by hand;
   * layers without a loaded drawable are skipped.
   */
  private void drawLayer(Canvas canvas, TileLayer map, MomentumTracker momentumTracker) {
    TileMapDrawable mapDrawable = (TileMapDrawable) subMaps.get(map.getName());
    if (mapDrawable == null) {
      return;
    }
    canvas.save();
    if (rotationMode != RotationMode.NOTHING) {
      Matrix concatedMatrix = new Matrix(this.cameraMatrix);
      concatedMatrix.preConcat(momentumTracker.getMatrix());
      canvas.setMatrix(concatedMatrix);
    } else {
      canvas.setMatrix(momentumTracker.getMatrix());
    }
    mapDrawable.setDrawAlpha(momentumTracker.getMomentum());
    mapDrawable.draw(canvas);
    canvas.restore();
  }

  /**
   * A size change only redraws; it does not re-fit the image.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int oldMeasuredWidth = getMeasuredWidth();
    int oldMeasuredHeight = getMeasuredHeight();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (oldMeasuredWidth != getMeasuredWidth() || oldMeasuredHeight != getMeasuredHeight()) {
      invalidateView();
    }
  }

  /**
   * Returns true for every event, so this view keeps the whole gesture stream.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    return true;
  }

  /**
   * May first switch the current layer to one containing the position. Throws
   * IllegalStateException when no projection exists or the position is off the map while off-map
   * display is off; callers drop it. targetX is how far the position lies right of the view
   * centre, so passing its negation pans it there within edge limits. Example: scale 2, transX
   * -100, pixel x 400: screen x 700, width 1000, targetX 200, offset -200.
   */
  private void onLocationFix(Location loc) {
    if (loc == null) return;
    flashAreas(loc);
    if (tileDrawable == null || tileDrawable.getProjection() == null || (!tileDrawable.getProjection().containsLocation(loc, mapRotation) && !showOffMapLocation))
      throw new IllegalStateException(
          "Location not found in Maps (mDrawable=" + (tileDrawable != null ? "set" : "null") + ",gpsArea=" + (tileDrawable != null && tileDrawable.getProjection() != null ? "set" : "null") + ",showOffMapLocation=" + Boolean.toString(showOffMapLocation) + ")");
    Point gpsPos = tileDrawable.getProjection().toPixel(loc, imageWidth, imageHeight, mapRotation);
    readMatrixValues();
    float targetX = gpsPos.x * currentScale - getWidth() / 2 + transX;
    float targetY = gpsPos.y * currentScale - getHeight() / 2 + transY;
    float newImageWidth = imageWidth * currentScale;
    float newImageHeight = imageHeight * currentScale;
    float offsetX = centerOffset(getMeasuredWidth(), newImageWidth, transX, -targetX);
    float offsetY = centerOffsetY(getMeasuredHeight(), newImageHeight, transY, -targetY, paddingTop, paddingBottom);
    translateBy(offsetX, offsetY);
    clearAnimation();
    invalidateView();
  }

  /**
   * Loads each layer whose tile map contains the position; when several do, the last one loaded
   * stays current. Needs maps set.
   */
  private void flashAreas(Location location) {
    for (Object map : maps) {
      if (((TileLayer) map).getTileMap() != null && ((TileLayer) map).getTileMap().containsLocation(location, mapRotation)) {
        try {
          loadMapTiles((TileLayer) map);
        } catch (IOException e) {
          String msg = AppUtils.describeException(e);
          AppUtils.log(logger, msg);
        }
      }
    }
  }

  public List flashAreasFor(String mapId) {
    if (flashAreaMap == null || mapId == null) return null;
    return (List) flashAreaMap.get(mapId);
  }

  /**
   * Falls back to the main matrix for the current map or any layer without a tracker.
   */
  public Matrix matrixFor(String mapId) {
    MomentumTracker momentumTracker = (MomentumTracker) momentumTrackers.get(mapId);
    if (momentumTracker != null) return momentumTracker.getMatrix();
    else return imageMatrix;
  }

  public List subMapStatesFor(String mapId) {
    if (subMapStateMap == null) return null;
    return (List) subMapStateMap.get(mapId);
  }

  /**
   * point is in image coordinates.
   */
  public void zoomToPoint(PointF point) {
    if (point == null) return;
    animateToPoint(point, getMinScale() * focusZoom);
  }

  public boolean isMapVisible(String mapId) {
    TileLayer map = this.findMapDefinition(mapId);
    return (map != null && map.isVisible());
  }

  /**
   * Restarts from identity, applies the fit scale, then aligns: CENTER centres horizontally and
   * inside the padded band, BOTTOM_RIGHT pins the far corner, other values keep the top-left at
   * (0, 0). Example: view 1000 x 1800, paddings 100 and 100, image 2000 x 1000 at 0.5: cTransX 0,
   * cTransY (1600 - 500) / 2 + 100 = 650. layoutReady is set after translateBy, which clears it.
   */
  private void resetToInitial() {
    imageMatrix.reset();
    float cScale;
    if (initialScaleType == MapFillMode.SEE_ALL) cScale = getMinScale();
    else cScale = getInitialScale();
    scaleBy(cScale);
    float[] values = new float[9];
    imageMatrix.getValues(values);
    float cTransX = 0, cTransY = 0;
    switch (alignment) {
      case CENTER:
        cTransX = (getMeasuredWidth() - imageWidth * cScale) / 2;
        cTransY = ((getMeasuredHeight() - paddingTop - paddingBottom) - imageHeight * cScale) / 2 + paddingTop;
        break;
      case BOTTOM_RIGHT:
        cTransX = getMeasuredWidth() - imageWidth * cScale;
        cTransY = getMeasuredHeight() - imageHeight * cScale;
        break;
      default:
        break;
    }
    translateBy(cTransX, cTransY);
    invalidate();
    layoutReady = true;
  }

  /**
   * Factors of at most 0.001 in size are dropped; scaling is about (px, py), which stays fixed on
   * screen.
   */
  private void scaleAround(float s, float px, float py) {
    if (Math.abs(s) <= 0.001f) return;
    imageMatrix.postScale(s, s, px, py);
    layoutReady = false;
  }

  /**
   * Scales about the origin, which also multiplies the current translation.
   */
  private void scaleBy(float s) {
    if (Math.abs(s) <= 0.001f) return;
    imageMatrix.postScale(s, s);
    layoutReady = false;
  }

  /**
   * Returns null for a null matrix.
   */
  private PointF mapPoint(float x, float y, Matrix matrix) {
    if (matrix != null) {
      PointF result;
      float[] points = {x, y};
      matrix.mapPoints(points);
      result = new PointF(points[0], points[1]);
      return result;
    }
    return null;
  }

  /**
   * FOOT_PRINTS gives a NavigationOverlay, so setNavVisualMode must be called before a map is
   * loaded to take effect.
   */
  private TileMapDrawable createFileTileDrawable(File[][] tiles) throws FileNotFoundException {
    TileMapDrawable newDrawable;
    switch (navVisualMode) {
      case FOOT_PRINTS:
        newDrawable = new NavigationOverlay(this, tiles);
        break;
      default:
        newDrawable = new TileMapDrawable(this, tiles);
        break;
    }
    return newDrawable;
  }

  private TileMapDrawable createTileDrawable(int[][] tiles) {
    TileMapDrawable newDrawable;
    switch (navVisualMode) {
      case FOOT_PRINTS:
        newDrawable = new NavigationOverlay(this, tiles);
        break;
      default:
        newDrawable = new TileMapDrawable(this, tiles);
        break;
    }
    return newDrawable;
  }

  public void setAlwaysShowLocationCircle(boolean alwaysShowLocationCircle) {
    this.alwaysShowLocationCircle = alwaysShowLocationCircle;
  }

  public int getLabelSize() {
    return labelSize;
  }

  public void setLabelSize(int labelSize) {
    this.labelSize = labelSize;
  }

  /**
   * Keys read back by setImageDrawable and restoreState.
   */
  public Bundle getDrawableStateBundle() {
    readMatrixValues();
    Bundle bundle = new Bundle();
    bundle.putFloat("transX", transX);
    bundle.putFloat("transY", transY);
    bundle.putFloat("scale", currentScale);
    bundle.putInt("orientation", orientation);
    bundle.putInt("oldWidth", getMeasuredWidth());
    bundle.putInt("oldHeight", getMeasuredHeight());
    return bundle;
  }

  public void setRestoreBundle(Bundle restoreBundle) {
    this.restoreBundle = restoreBundle;
  }

  public Paint getCustomPaint() {
    return customPaint;
  }

  public Path getCustomPath() {
    return customPath;
  }

  public Bitmap getPositionBitmap() {
    return positionBitmap;
  }

  public void setLocationBitmap(int customBitmapId) {
    positionBitmap = AppUtils.drawableToBitmap(ContextCompat.getDrawable(getContext(), customBitmapId));
  }

  public int getLocationCircleColor() {
    return locationCircleColor;
  }

  public void setLocationCircleColor(int locationCircleColor) {
    this.locationCircleColor = locationCircleColor;
  }

  public int getLocationCircleStrokeColor() {
    return locationCircleStrokeColor;
  }

  public void setLocationCircleStrokeColor(int locationCircleStrokeColor) {
    this.locationCircleStrokeColor = locationCircleStrokeColor;
  }

  /**
   * Turning following on immediately centres on the last known position; a position off every map
   * is ignored.
   */
  public void setFollowLocation(boolean followLocation) {
    this.followLocation = followLocation;
    if (followLocation) {
      try {
        if (location != null) onLocationFix(location);
      } catch (IllegalStateException e) {
      }
    }
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
    postInvalidate();
  }

  public void setDebugNavPath(boolean debugNavPath) {
    this.debugNavPath = debugNavPath;
  }

  /**
   * Re-fits only while layoutReady, otherwise just redraws so the user's view is kept.
   */
  public void setDrawablePaddingTop(float paddingTop) {
    if (this.paddingTop != paddingTop) {
      this.paddingTop = paddingTop;
      if (layoutReady) resetToInitial();
      else invalidate();
    }
  }

  public void setDrawablePaddingBottom(float paddingBottom) {
    if (this.paddingBottom != paddingBottom) {
      this.paddingBottom = paddingBottom;
      if (layoutReady) resetToInitial();
      else invalidate();
    }
  }

  public void setInitialTranslation(Alignment alignment) {
    this.alignment = alignment;
  }

  public void setMaps(List<TileLayer> maps) {
    this.maps = maps;
  }

  public float getScale() {
    readMatrixValues();
    return currentScale;
  }

  public void setMaxScale(float maxScale) {
    this.maxScale = maxScale;
  }

  public boolean isShowFov() {
    return showFov;
  }

  public boolean isAreaVisible() {
    return areaVisible;
  }

  public List<Hotspot> getFlashAreas() {
    return this.flashAreasFor(currentMapId);
  }

  public List<Hotspot> getMarkedAreas() {
    return (List) markedAreaMap.get(currentMapId);
  }

  public List markedAreasFor(String mapId) {
    return (List) markedAreaMap.get(mapId);
  }

  /**
   * Appends areas for mapId; with zoom set, the first entry of the list becomes the pending zoom
   * target, taken after the next draw only if mapId is current.
   */
  public void addMarkedAreas(String mapId, List areas, boolean zoom) {
    List list = (List) markedAreaMap.get(mapId);
    if (list == null) {
      list = new ArrayList();
      markedAreaMap.put(mapId, list);
    }
    for (Hotspot area : (List<Hotspot>) areas) list.add(area);
    if (zoom && list.size() > 0) pendingMarkedArea = (Hotspot) (list.get(0));
    postInvalidate();
  }

  public void addCurrentMarkedAreas(List areas) {
    this.addMarkedAreas(this.currentMapId, areas, false);
  }

  public void setNavAreas(String mapId, List areas) {
    if (navAreaMap == null) navAreaMap = new HashMap();
    navAreaMap.put(mapId, areas);
  }

  /**
   * Stored only for the current map or a layer currently visible; otherwise the call has no
   * effect. The stroke colour is shared by all maps.
   */
  public void setFlashAreas(String mapId, List areas, int strokeColor) {
    if (flashAreaMap == null) flashAreaMap = new HashMap();
    if (mapId != null && (mapId.compareTo(currentMapId) == 0 || isMapVisible(mapId))) {
      flashAreaMap.put(mapId, areas);
      this.strokeColor = strokeColor;
      postInvalidate();
    }
  }

  public void setSubMapStates(String mapId, List states) {
    if (subMapStateMap == null) subMapStateMap = new HashMap();
    subMapStateMap.put(mapId, states);
  }

  public TileMapDrawable getTileBitmapDrawable() {
    return tileDrawable;
  }

  public String getCurrentMapId() {
    return currentMapId;
  }

  /**
   * Returns false only when tile loading throws IOException.
   */
  public boolean selectMap(String mapId) {
    try {
      TileLayer map = findMapById(mapId);
      loadMapTiles(map);
      return true;
    } catch (IOException e) {
      String msg = AppUtils.describeException(e);
      AppUtils.log(logger, msg);
    }
    return false;
  }

  public boolean isShowLocationOnMap() {
    return showLocationOnMap;
  }

  public void setShowLocationOnMap(boolean showLocationOnMap) {
    this.showLocationOnMap = showLocationOnMap;
    debugLog("setShowLocationOnMap " + showLocationOnMap);
  }

  public boolean isShowOffMapLocation() {
    return showOffMapLocation;
  }

  public void setShowOffMapLocation(boolean showOffMapLocation) {
    this.showOffMapLocation = showOffMapLocation;
  }

  @ColorInt
  public int getLabelBackgroundColor() {
    return labelBackgroundColor;
  }

  public void setLabelBackgroundColor(@ColorInt int backgroundColor) {
    this.labelBackgroundColor = backgroundColor;
  }

  public void setInitialScaleType(MapFillMode initialScaleType) {
    this.initialScaleType = initialScaleType;
  }

  public RotationMode getRotationMode() {
    return rotationMode;
  }

  /**
   * Throws without a drawable. Sensors are registered here only when the field of view is off,
   * because setShowFOV manages them otherwise; the mode is also passed to every sub-layer
   * drawable.
   */
  public void setRotationMode(RotationMode mode) throws IllegalAccessException {
    if (tileDrawable == null) throw new IllegalAccessException("No bitmap attached. Add bitmap before setting rotation");
    resetRotation();
    this.rotationMode = mode;
    tileDrawable.setRotationMode(mode);
    if (!showFov) {
      if (rotationMode != RotationMode.NOTHING) registerSensors();
      else unregisterSensors();
    }
    if (subMaps != null && subMaps.size() > 0) {
      Set set = subMaps.keySet();
      for (String mapId : (Set<String>) set) {
        TileMapDrawable map = (TileMapDrawable) subMaps.get(mapId);
        if (map != null) {
          map.setRotationMode(mode);
        }
      }
    }
  }

  public float getMapRotation() {
    return mapRotation;
  }

  public void setMapRotation(Float mapRotation) {
    this.mapRotation = mapRotation;
  }

  @Override
  public Matrix getImageMatrix() {
    return imageMatrix;
  }

  /**
   * Copies the given transform into imageMatrix, null meaning identity; an equal matrix causes no
   * redraw.
   */
  @Override
  public void setImageMatrix(Matrix transform) {
    if (transform == null) transform = new Matrix();
    if (imageMatrix.equals(transform)) return;
    imageMatrix.set(transform);
    invalidate();
  }

  /**
   * All positioning goes through imageMatrix, so other scale types are rejected.
   */
  @Override
  public void setScaleType(ScaleType scaleType) {
    if (scaleType != ScaleType.MATRIX) {
      throw new IllegalArgumentException("Unsupported scaleType. Only ScaleType.MATRIX is allowed.");
    }
    super.setScaleType(scaleType);
  }

  public Point getCurrentSimPos() {
    return new Point(simX, simY);
  }

  public List<NavItem> getNavLineItems() {
    return navLineItems;
  }

  public void setNavLineItems(List<NavItem> navLineItems) {
    this.navLineItems = navLineItems;
  }

  public List<NavItem> getNavSpecialItems() {
    return navSpecialItems;
  }

  public void setNavSpecialItems(List<NavItem> navSpecialItems) {
    this.navSpecialItems = navSpecialItems;
  }

  public NavVisualMode getNavVisualMode() {
    return navVisualMode;
  }

  public void setNavVisualMode(NavVisualMode navVisualMode) {
    this.navVisualMode = navVisualMode;
  }

  public void setNavigationListener(NavigationListener navigationListener) {
  }

  public void setNavEdges(float[] navEdges) {
    this.navEdges = navEdges;
  }

  public void setNavNodeIds(List<String> navNodeIds) {
    this.navNodeIds = navNodeIds;
  }

  /**
   * The list must not be null; the flattened copy is rebuilt on each call.
   */
  public void setNavNodeList(List<PointF> navNodeList) {
    this.navNodeList = navNodeList;
    navNodePoints = new float[navNodeList.size() * 2];
    for (int i = 0; i < navNodeList.size(); i++) {
      navNodePoints[i * 2] = navNodeList.get(i).x;
      navNodePoints[i * 2 + 1] = navNodeList.get(i).y;
    }
  }

  public void setLocationBitmap(Bitmap bitmap) {
    positionBitmap = bitmap;
  }

  public void setMapListener(MapListener mapListener) {
    this.mapListener = mapListener;
  }

  public LogSink getLogger() {
    return logger;
  }

  public void setLogger(LogSink logger) {
    this.logger = logger;
  }

  public void setTextPaintTypeface(Typeface typeface) {
    this.typeface = typeface;
  }

  public float getPitch() {
    return pitch;
  }

  public List<String> getCurrentPath() {
    return currentPath;
  }

  public Path getEdgeNavigationPath() {
    return edgeNavPath;
  }

  public void setNavPaths(Path nodeNavPath, Path edgeNavPath) {
    this.edgeNavPath = edgeNavPath;
    this.nodeNavPath = nodeNavPath;
    postInvalidate();
  }

  public int getNavigationPathWidth() {
    return navigationPathWidth;
  }

  public void setNavigationPathWidth(int navigationPathWidth) {
    this.navigationPathWidth = navigationPathWidth;
  }

  public Path getNodeNavigationPath() {
    return nodeNavPath;
  }

  public Path getSimPath() {
    return simPath;
  }

  public int getStrokeColor() {
    return strokeColor;
  }

  public int getLocationBitmapSize() {
    return locationBitmapSize;
  }

  /**
   * Converts dip to pixels into the static size, which affects every instance.
   */
  public void setLocationBitmapSize(int locationBitmapSizeInDip) {
    TouchImageView.locationBitmapSize = AppUtils.dipToPixelsWithMetrics(locationBitmapSizeInDip, getResources().getDisplayMetrics());
  }

  /**
   * Sensors change here only while rotationMode is NOTHING; otherwise setRotationMode already
   * holds them registered.
   */
  public void setShowFOV(boolean showFov) {
    this.showFov = showFov;
    if (rotationMode == RotationMode.NOTHING) {
      if (showFov) registerSensors();
      else unregisterSensors();
    }
  }

  public Location getLocation() {
    return location;
  }

  public void setLocationManually(Location loc) {
    applyLocation(loc, null);
  }

  /**
   * Needs maps and a current map. Builds a drawable for every other layer, forced to draw, and
   * stores it by name; a layer whose tiles fail to load is left out. Entries are added or
   * replaced, never removed.
   */
  public void loadSubMaps() {
    if (maps == null || maps.size() <= 0 || currentMapId == null) return;
    if (subMaps == null) subMaps = new HashMap();
    try {
      TileLayer map;
      for (int i = 0; i < maps.size(); i++) {
        map = (TileLayer) maps.get(i);
        if (currentMapId.compareTo(map.getName()) == 0) continue;
        TileMapDrawable mapDrawable = null;
        try {
          if (map.getTileSamples() != null) mapDrawable = createTileDrawable(map.getTileSamples());
          else mapDrawable = createFileTileDrawable(map.getTileFiles());
        } catch (IOException e) {
          mapDrawable = null;
        }
        if (mapDrawable != null) {
          mapDrawable.setProjection(map.getTileMap());
          mapDrawable.setMapId(map.getName());
          mapDrawable.setForceDraw(true);
          subMaps.put(map.getName(), mapDrawable);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.d("TouchImageView", "Load Submap Error: " + e.getMessage());
    }
  }

  public boolean isLocationProviderActive() {
    return locationProvider != null && locationProvider.isRunning();
  }

  public void setSimulationGraph(SimulationGraph simulationGraph) {
  }

  public interface NavigationListener {
  }

  public enum NavVisualMode {NORMAL, FOOT_PRINTS}

  public interface MapListener {
    /**
     * Receives Hotspot lists, either the tapped hotspots or the nav areas under the tap.
     */
    void onAreaTapped(List areas);

    /**
     * True once scale passes 1.5 times the fit scale; a double tap always sends false.
     */
    void onZoomStateChanged(boolean zoomedIn);

    void onEmptyTap();

    void onMapMoved();

    void onLocationAreasChanged(List areas);

    void onLocationChanged(Location location);

    void onHotspotsChanged(List list);
  }

  /**
   * Captures the start state at construction and interpolates scale and translation linearly with
   * the animation's time fraction. Each frame applies the scale relative to the live matrix, then
   * sets the translation to the interpolated value; the last frame writes the exact targets.
   * Example: scale 1 to 3 at t 0.5 gives 2.
   */
  private class ZoomAnimation extends Animation {
    private final float startScale;
    private final float startTransX;
    private final float startTransY;
    private final float targetScale;
    private final float targetTransX;
    private final float targetTransY;

    ZoomAnimation(float targetScale, float targetX, float targetY) {
      TouchImageView.this.readMatrixValues();
      startScale = TouchImageView.this.currentScale;
      startTransX = TouchImageView.this.transX;
      startTransY = TouchImageView.this.transY;
      this.targetScale = targetScale;
      this.targetTransX = targetX;
      this.targetTransY = targetY;
    }

    @Override
    protected void applyTransformation(float t, Transformation transformation) {
      TouchImageView.this.readMatrixValues();
      if (t >= 1.0f) {
        TouchImageView.this.animating = false;
        TouchImageView.this.imageMatrix.getValues(matrixValues);
        // Indices 0 and 4 are the X and Y scale, 2 and 5 the X and Y translation.
        matrixValues[0] = targetScale;
        matrixValues[4] = targetScale;
        matrixValues[2] = targetTransX;
        matrixValues[5] = targetTransY;
        TouchImageView.this.imageMatrix.setValues(matrixValues);
      } else {
        float newScale = startScale + (targetScale - startScale) * t;
        // scaleBy scales about the origin and so moves the translation too; the translateBy below
        // corrects it to the interpolated value.
        float scale = newScale / TouchImageView.this.currentScale;
        scaleBy(scale);
        imageMatrix.getValues(matrixValues);
        float currentX = matrixValues[Matrix.MTRANS_X];
        float currentY = matrixValues[Matrix.MTRANS_Y];
        float newX = startTransX + (targetTransX - startTransX) * t;
        float newY = startTransY + (targetTransY - startTransY) * t;
        float deltaX = newX - currentX;
        float deltaY = newY - currentY;
        translateBy(deltaX, deltaY);
      }
      invalidateView();
    }
  }
}
