/*
 * Draws a zoomable, pannable day timetable on Android: columns of talk entries under header tabs,
 * hour labels in a left time column, and a red line at the current time. setDataSource runs
 * LayoutTask on the calling thread. LayoutTask splits each column's entries into non-overlapping
 * sub-columns, grows the hour range to fit them, builds an EntryItem with wrapped text for each
 * tab and entry, and writes all rectangles, text anchors, grid lines and label positions into flat
 * raw float arrays. Three ViewportMatrix objects, for tabs, entries and the time line, map those
 * raw arrays into screen arrays. Touch handling pans or pinch-zooms the matrices starting from
 * their committed state and re-maps the points, and onDraw paints only from the mapped arrays,
 * using Paints cached by color. The matrices and scale are saved to a Bundle and restored from it.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import app.agenda.Lecture;

import app.featureconfig.AppLog;

import app.oauth.SyncManager;

import app.util.ColorUtils;

import app.util.DisplayUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.util.Pair;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class CalendarView extends View
{
  /**
   * Callback for taps. A tap fires on ACTION_UP only if the down event hit an entry or tab and the
   * gesture did not move 10 px or more or start a pinch, since both of those clear the selection.
   */
  public interface OnTalkEntryClickListener
  {
    void onEntryClicked(Lecture entry);

    void onTabClicked(String tabName);
  }

  /**
   * Read once at class load, so every dimension below is a fixed multiple of scaledDensity for the
   * life of the process.
   */
  private static final DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics();

  /**
   * Static and mutable: each layout overwrites it with the smallest zoom at which the whole
   * content fits the view, and all instances share it. zoomAbout uses it as the lower zoom bound.
   */
  private static float minScale = 0.1f;

  private static final float entryWidth = 150F * displayMetrics.scaledDensity;
  private static final float rowHeight = 150F * displayMetrics.scaledDensity;

  /**
   * With scaledDensity 2, rowHeight is 300 px and minuteHeight 5 px, so a 90-minute talk is 450 px
   * tall before zoom.
   */
  private static final float minuteHeight = rowHeight / 60;
  /**
   * Fifteen minutes' worth of height, i.e. a quarter of a row (75 px at density 2).
   */
  private static final float tabHeight = minuteHeight * 10 * 1.5f;

  private static final float gapSize = 4F * displayMetrics.scaledDensity;

  private static final float textSize = 16F * displayMetrics.scaledDensity;

  private static final float scaledDensity = displayMetrics.scaledDensity;

  private static final float cornerRadius = 8F * displayMetrics.scaledDensity;

  private static final float timeLabelWidth = 50F * displayMetrics.scaledDensity;

  private static final float margin = 20F * displayMetrics.scaledDensity;

  /**
   * The all-day row is one and a half normal rows tall.
   */
  private static final float allDayRowHeight = rowHeight + (rowHeight * 0.5f);

  /**
   * Vertical offset of the first hour label: the top margin plus ten minutes of height.
   */
  private static final float headerOffset = margin + minuteHeight * 10;

  private static final float textPadding = 12F * displayMetrics.scaledDensity;

  /**
   * Bold paint for an entry's first text block and for the part of a line up to its colon;
   * applyZoom and restoreState rescale its text size along with the other two text paints.
   */
  private Paint textPaint;
  private Paint hourPaint;
  /**
   * Red copy of hourPaint, used for lines that follow the time-plan marker.
   */
  private Paint highlightTextPaint;

  private Paint backgroundPaint;
  private Paint allDayBackgroundPaint;

  private Paint gridPaint;
  private Paint lightGridPaint;

  private Paint nowPaint;

  /**
   * zoomAbout sets this to the scale from before each zoom; it is saved in the Bundle and compared
   * with minScale on restore.
   */
  private float scale = 1.0f;

  /**
   * All-day lectures sort after timed ones, and timed lectures sort by start time; two all-day
   * lectures compare equal.
   */
  private final Comparator entryComparator = new Comparator() {

    public int compareLectures(Lecture e1, Lecture e2)
    {
      if (e1.isAllDay())
        return e2.isAllDay() ? 0 : 1;
      if (e2.isAllDay())
        return e1.isAllDay() ? 0 : -1;
      return e1.getStartTime().compareTo(e2.getStartTime());
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareLectures((Lecture) o1, (Lecture) o2);
    }
  };

  /**
   * Scratch calendar shared by timeToX, clampToDay, ensureHoursFor and the label code; each call
   * overwrites its time, so a caller must read the fields it needs before the next such call.
   */
  private Calendar calendar;

  /**
   * Hour-of-day values, one per displayed row, in display order; -1 at index 0 marks the all-day
   * row. Starts as 8..20 and is only extended at either end.
   */
  private ArrayList hours;

  /**
   * Header items; each one's index points at six floats in tabRawPoints.
   */
  private ArrayList tabEntries;

  /**
   * Maps an Integer offset into entryRawPoints to the EntryItem whose six floats start there.
   */
  private HashMap entryMap;

  /**
   * Label strings; entry i is drawn at the pair timeLinePoints[2i], timeLinePoints[2i+1].
   */
  private ArrayList hourTexts;

  /**
   * Paints keyed by fillPaintKey, outlinePaintKey and categoryKey. createPaints fills it during
   * layout and drawEntry only reads it, so a key that createPaints never made yields null.
   */
  private HashMap paintCache;

  /**
   * Cleared at the start of every onDraw, so a shader is reused only within one frame.
   */
  private HashMap gradientCache;

  private String selectedTabName;

  private Lecture selectedEntry;

  /**
   * Boundary in the entry point arrays: entry rectangles (six floats each) come before it, and
   * grid-line segments (four floats each) from here on.
   */
  private int entryStartIndex = 0;

  /**
   * Tabs pan only horizontally, the time line only vertically and entries in both directions,
   * which keeps the header and labels aligned with the entries.
   */
  private ViewportMatrix tabMatrix;

  private ViewportMatrix entryMatrix;

  private ViewportMatrix timeLineMatrix;

  /**
   * Non-null while a layout is pending; onDraw paints only the background until onPostExecute
   * clears it.
   */
  private LayoutTask loadTask;

  /**
   * Raw arrays hold unscaled content coordinates and never change after layout. Each mapPoints
   * call writes the matching screen array from them, so repeated transforms never build up error.
   */
  private float tabRawPoints[];

  private float entryRawPoints[];

  private float timeLineRawPoints[];

  private float timeLinePoints[];

  private float entryPoints[];

  private float tabPoints[];

  /**
   * Entry corner radius after the current zoom.
   */
  private float currentRadius;

  /**
   * 0 idle, 1 one-finger drag, 2 pinch.
   */
  private int touchMode = 0;

  private final PointF touchDownPoint = new PointF();

  private final PointF pinchCenter = new PointF();

  /**
   * Finger distance when the pinch began; the zoom factor is the current distance divided by this.
   */
  private float pinchStartDistance = 1;

  /**
   * Scratch for Matrix.getValues, shared by all three ViewportMatrix instances; index 2 is x
   * translation and index 5 is y translation.
   */
  private final float matrixValues[] = new float[9];

  OnTalkEntryClickListener talkEntryClickListener;

  /**
   * Width of the colored category strip on the left of each entry and the text indent next to it;
   * scaled with zoom.
   */
  private float tabWidth = textPadding;

  /**
   * When true, tabs are still laid out but neither drawn nor hit-tested.
   */
  private boolean noHeader;
  
  /**
   * Scratch calendar that entryHeight uses to read the end minute.
   */
  private final Calendar now = Calendar.getInstance();

  public CalendarView(Context context, AttributeSet attributeset)
  {
    this(context, attributeset, 0);
  }

  private String fillPaintKey(int fillColor)
  {
    return "fill" + fillColor;
  }

  private String outlinePaintKey(int outlineColor)
  {
    return "outline" + outlineColor;
  }

  /**
   * Only the first four values of f are used. The key covers both the coordinates and the colors,
   * so a shader is reused only for the same segment and palette.
   */
  private LinearGradient getGradient(float f[], int colors[])
  {
    float gradientPoints[] = {
      f[0], f[1], f[2], f[3]
    };
    String gradientKey = gradientKey(gradientPoints, colors);
    LinearGradient shader;
    if (gradientCache.containsKey(gradientKey))
    {
      shader = (LinearGradient) gradientCache.get(gradientKey);
    }
    else
    {
      shader = new LinearGradient(gradientPoints[0], gradientPoints[1], gradientPoints[2], gradientPoints[3], colors, null, Shader.TileMode.CLAMP);
      gradientCache.put(gradientKey, shader);
    }
    return shader;
  }

  /**
   * Builds the cache key from the four coordinates, each with a marker, followed by every color
   * value in order.
   */
  private String gradientKey(float f[], int colors[])
  {
    StringBuilder stringbuilder = new StringBuilder("gradient");
    stringbuilder.append("_l_");
    stringbuilder.append(f[0]);
    stringbuilder.append("_t_");
    stringbuilder.append(f[1]);
    stringbuilder.append("_r_");
    stringbuilder.append(f[2]);
    stringbuilder.append("_b_");
    stringbuilder.append(f[3]);
    stringbuilder.append("_");
    int colorArray[] = colors;
    int count = colorArray.length;
    for (int idx = 0; idx < count; idx++)
    {
      int color = colorArray[idx];
      stringbuilder.append(color);
    }

    return stringbuilder.toString();
  }

  /**
   * Relies on prependHour inserting -1 only at index 0, and on hours never being empty once
   * initHours has run.
   */
  private boolean hasAllDayRow()
  {
    return ((Integer) hours.get(0)).intValue() == -1;
  }

  /**
   * Called from the three-argument constructor, so paints, caches and the default 8..20 hour range
   * exist before any data is set.
   */
  private void initPaints()
  {
    calendar = Calendar.getInstance();
    textPaint = new Paint();
    textPaint.setColor(Color.BLACK);
    textPaint.setTextSize(textSize);
    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    hourPaint = new Paint();
    hourPaint.setColor(Color.DKGRAY);
    hourPaint.setTextSize(textSize);
    backgroundPaint = new Paint();
    backgroundPaint.setColor(Color.WHITE);
    backgroundPaint.setStyle(android.graphics.Paint.Style.FILL);
    allDayBackgroundPaint = new Paint();
    allDayBackgroundPaint.setColor(Color.LTGRAY);
    allDayBackgroundPaint.setStyle(android.graphics.Paint.Style.FILL);
    gridPaint = new Paint();
    gridPaint.setStrokeWidth(scaledDensity);
    gridPaint.setColor(Color.argb(255, 191, 191, 191));
    gridPaint.setStyle(android.graphics.Paint.Style.STROKE);
    lightGridPaint = new Paint();
    lightGridPaint.setStrokeWidth(scaledDensity);
    lightGridPaint.setColor(Color.argb(255, 223, 223, 223));
    lightGridPaint.setStyle(android.graphics.Paint.Style.STROKE);
    nowPaint = new Paint();
    nowPaint.setStrokeWidth(2.0f);
    nowPaint.setColor(Color.RED);
    nowPaint.setStyle(android.graphics.Paint.Style.STROKE);
    highlightTextPaint = new Paint(hourPaint);
    highlightTextPaint.setColor(Color.RED);
    entryStartIndex = 0;
    paintCache = new HashMap();
    gradientCache = new HashMap();
    initHours();
    currentRadius = cornerRadius;
    talkEntryClickListener = null;
  }

  /**
   * Needs an event with at least two pointers; stores the center of pointers 0 and 1.
   */
  private void midpoint(PointF pointf, MotionEvent motionevent)
  {
    float x = (motionevent.getX(0) + motionevent.getX(1)) / 2.0F;
    float y = (motionevent.getY(0) + motionevent.getY(1)) / 2.0F;
    pointf.set(x, y);
  }

  /**
   * Pinches in the left or top half of the view are moved by the time-column width or tab height
   * so the zoom center matches content coordinates. Each matrix zooms from its committed base and
   * is re-mapped, then text size, corner radius and strip width follow the entry matrix scale,
   * e.g. textSize 32 at factor 2/3 gives 21.33. Nothing is committed here, so repeated pinch moves
   * never compound.
   */
  private void applyZoom(float scale)
  {
    float x = pinchCenter.x;
    float y = pinchCenter.y;

    if (x < getWidth() / 2)
    {
      x -= timeLineMatrix.getContentWidth();
    }
    if (y < getHeight() / 2)
    {
      y -= tabMatrix.getContentHeight();
    }
    PointF p = new PointF(x, y);
    tabMatrix.zoomAbout(scale, p);
    tabMatrix.mapPoints(tabPoints, tabRawPoints);
    entryMatrix.zoomAbout(scale, p);
    entryMatrix.mapPoints(entryPoints, entryRawPoints);
    currentRadius = entryMatrix.scaleRadius(cornerRadius);
    timeLineMatrix.zoomAbout(scale, p);
    timeLineMatrix.mapPoints(timeLinePoints, timeLineRawPoints);
    float textSizeInPixels = entryMatrix.currentScale() * textSize;
    hourPaint.setTextSize(textSizeInPixels);
    textPaint.setTextSize(hourPaint.getTextSize());
    highlightTextPaint.setTextSize(hourPaint.getTextSize());
    tabWidth = textPadding * entryMatrix.currentScale();
  }

  /**
   * Commits right after zooming so the next gesture starts from the zoomed state.
   */
  private void zoomAndRefresh(float scale)
  {
    applyZoom(scale);
    entryMatrix.commit();
    tabMatrix.commit();
    timeLineMatrix.commit();
  }

  private float distance(float x1, float y1, float x2, float y2)
  {
    float x = x1 - x2;
    float y = y1 - y2;
    return (float)Math.sqrt(x * x + y * y);
  }

  private float pinchDistance(MotionEvent event)
  {
    return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
  }

  /**
   * Appends every hour after the current last one up to hour inclusive, e.g. a max of 20 and hour
   * 22 adds 21 and 22; does nothing if hour is not above the max.
   */
  private void extendHoursTo(int hour)
  {
    int maxHour = getMaxHour();
    if (maxHour < hour)
    {
      int i = maxHour;
      while (++i <= hour)
      {
        hours.add(Integer.valueOf(i));
      }
    }
  }

  private int getMaxHour()
  {
    return (Integer) hours.get(hours.size() - 1);
  }

  /**
   * Returns the first timed hour and skips the -1 marker when present.
   */
  private int getMinHour()
  {
    int index;
    ArrayList hours;

    if (hasAllDayRow())
    {
      index = 1;
      hours = this.hours;
    }
    else
    {
      index = 0;
      hours = this.hours;
    }
    return (Integer) hours.get(index);
  }

  /**
   * The all-day marker is inserted at the front at most once. A timed hour below the current
   * minimum is inserted, and the gap up to the old minimum is filled: with [8..20] and hour 5 this
   * inserts 5, then 6 and 7, giving [5,6,7,8..20]. With an all-day row the inserts start at index
   * 1.
   */
  private void prependHour(int hour)
  {
    if (hour == -1)
    {
      if (!hasAllDayRow())
      {
        hours.add(0, -1);
      }
    }
    else
    {
      int minHour = getMinHour();
      if (minHour > hour)
      {
        int i = hasAllDayRow() ? 1 : 0;
        int first = i;
        hours.add(i, hour);
        // fill the hours between the new first hour and the previous first hour
        while (hour + (++i - first) < minHour)
        {
          hours.add(i, hour + (i - first));
        }
      }
    }
  }

  /**
   * Succeeds only if all three saved matrix strings parse; otherwise returns false and the caller
   * applies the default zoom and scroll. Expects the matrices and point arrays of the current
   * layout to exist already.
   */
  private boolean restoreState(Bundle bundle)
  {
    if (bundle == null)
      return false;
    if (entryMatrix.restore(bundle.getString("CalendarViewEntriesMatrixBundle")) && tabMatrix.restore(bundle.getString("CalendarViewTabsMatrixBundle")) && timeLineMatrix.restore(bundle.getString("CalendarViewTimeLineMatrixBundle")))
    {
      tabMatrix.mapPoints(tabPoints, tabRawPoints);
      entryMatrix.mapPoints(entryPoints, entryRawPoints);
      currentRadius = entryMatrix.scaleRadius(cornerRadius);
      float f = entryMatrix.currentScale() * textSize;
      // Rounded here, while applyZoom sets the unrounded size.
      hourPaint.setTextSize(Math.round(f));
      textPaint.setTextSize(hourPaint.getTextSize());
      highlightTextPaint.setTextSize(hourPaint.getTextSize());
      timeLineMatrix.mapPoints(timeLinePoints, timeLineRawPoints);
      scale = bundle.getFloat("scale");
      // When the saved scale is below the current minScale, a zoom with factor minScale is
      // applied, and zoomAbout holds the result at or above minScale.
      if (scale < minScale)
        applyZoom(minScale);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Grows the hour range so the lecture's start hour and its end hour, clamped to the start day,
   * are shown. An end past the last hour is rounded up when it has minutes: ending at 21:30 with
   * max 20 extends to 22, while ending at 21:00 extends to 21.
   */
  private void ensureHoursFor(Lecture lecture) {
    if (lecture.isAllDay())
    {
      prependHour(-1);
    }
    else
    {
      calendar.setTime(lecture.getStartTime());
      int current = calendar.get(Calendar.HOUR_OF_DAY);
      int minHour = getMinHour();
      if (current < minHour)
      {
        prependHour(current);
      }
      calendar.setTime(clampToDay(lecture.getEndTime(), lecture.getStartTime()));
      current = calendar.get(Calendar.HOUR_OF_DAY);
      int maxHour = getMaxHour();
      if (current > maxHour && !lecture.isAllDay())
      {
        int minutes = calendar.get(Calendar.MINUTE);
        if (minutes > 0)
        {
          current += 1;
        }
        extendHoursTo(current);
      }
    }
  }

  /**
   * Shades the all-day band in the time column, then draws each label at its mapped point. On
   * failure it logs both sizes and rethrows, so a mismatch between labels and points still stops
   * drawing.
   */
  private void drawHourLabels(Canvas canvas)
  {
    float[] rect;

    if (hasAllDayRow())
    {
      float yStart = headerOffset;
      rect = new float[]{
        0, yStart, timeLabelWidth - gridPaint.getStrokeWidth(), allDayRowHeight + yStart
      };
      timeLineMatrix.mapPoints(rect, rect);
      canvas.drawRect(rect[0], rect[1], rect[2], rect[3], allDayBackgroundPaint);
    }

    for (int idx = 0, index = idx; idx < timeLinePoints.length; idx += 2, index += 1)
    {
      try
      {
        canvas.drawText((String) hourTexts.get(index), timeLinePoints[idx], timeLinePoints[idx + 1], hourPaint);
      }
      catch (Exception e)
      {
        AppLog.logInfo("timeLineDrawPoints.length: " + timeLinePoints.length + " hourText..size(): " + hourTexts.size());
        throw e;
      }
    }
  }

  /**
   * Segments alternate between gridPaint and lightGridPaint. Layout emits a full-hour line and
   * then a half-hour line for each row, so hour lines come out darker. For the all-day row, the
   * first segment's left, top and right mark the shaded band instead, and the extra idx += 4 also
   * skips that row's middle line.
   */
  private void drawGridLines(Canvas canvas)
  {
    boolean evenIndex = true;

    for (int idx = entryStartIndex; idx < entryPoints.length; idx += 4)
    {

      if (hasAllDayRow() && idx == entryStartIndex)
      {
        canvas.drawRect(entryPoints[idx], entryPoints[idx + 1], entryPoints[idx + 2], entryPoints[idx + 1] + entryMatrix.scaleRadius(allDayRowHeight), allDayBackgroundPaint);
        idx += 4;
      }
      else
      {
        Paint paint = evenIndex ? gridPaint : lightGridPaint;
        canvas.drawLine(entryPoints[idx], entryPoints[idx + 1], entryPoints[idx + 2], entryPoints[idx + 3], paint);
        evenIndex ^= true;
      }
    }
  }

  /**
   * Uses the same vertical offset as drawEntries, and maps the current time through the entry
   * matrix so the line scrolls and zooms with the entries; it runs to the view's right edge.
   */
  private void drawNowLine(Canvas canvas)
  {
    canvas.save();
    canvas.translate(0, tabMatrix.scaledHeight() + 10);

    float y = timeToX(new Date());
    float[] now = new float[]{
      0, y
    };
    entryMatrix.mapPoints(now, now);
    canvas.drawLine(now[0], now[1], getWidth(), now[1], nowPaint);
    canvas.restore();
  }

  /**
   * Shifts the origin past the time column and below the tabs, each plus 10 px. Grid lines are
   * drawn before entries so entries cover them.
   */
  private void drawEntries(Canvas canvas)
  {
    canvas.save();
    canvas.translate(timeLineMatrix.scaledWidth() + 10.0F, tabMatrix.scaledHeight() + 10.0F);

    if (entryMap != null && !entryMap.isEmpty())
    {
      drawGridLines(canvas);
      for (EntryItem item : (Collection<EntryItem>) entryMap.values())
      {
        drawEntry(canvas, item, entryPoints, false);
      }

    }
    canvas.restore();
  }

  /**
   * Fills the full-width tab strip first so entries scrolled beneath it are hidden, then draws the
   * bottom border and each tab with centered text.
   */
  private void drawTabs(Canvas canvas) {
    canvas.save();

    float h = tabMatrix.scaledHeight();
    canvas.drawRect(new RectF(0, 0, getWidth(), h), backgroundPaint);
    canvas.translate(timeLineMatrix.scaledWidth() + 10.0F, 0);
    canvas.drawRect(new RectF(0, 0, getWidth(), h), backgroundPaint);
    float f = tabMatrix.scaledHeight();
    canvas.drawLine(0, f, getWidth(), f, gridPaint);
    if (tabEntries != null && !tabEntries.isEmpty())
    {
      for (EntryItem item : (ArrayList<EntryItem>) tabEntries)
      {
        drawEntry(canvas, item, tabPoints, true);
      }

    }
    canvas.restore();
  }

  /**
   * Reads six floats at the item's index: rectangle l, t, r, b and the text origin.
   */
  private void drawEntry(Canvas canvas, EntryItem item, float[] drawPoints, boolean drawName) {
    final int index = item.getIndex();
    float l = drawPoints[index];
    float t = drawPoints[index + 1];
    float r = drawPoints[index + 2];
    float b = drawPoints[index + 3];
    float textX = drawPoints[index + 4];
    float textY = drawPoints[index + 5];
    Paint backgroundPaint;

    if (item.getFillColors().length > 1)
    {
      backgroundPaint = new Paint();
      backgroundPaint.setShader(getGradient(new float[]{
                l, t, r, t
              }, item.getFillColors()));
    }
    else
    {
      backgroundPaint = (Paint) paintCache.get(fillPaintKey(item.getFillColors()[0]));
    }

    // A selected entry is drawn at full alpha, and the previous alpha is put back afterwards
    // because the Paint is shared through paintCache.
    int prevAlpha = 255;

    if (selectedEntry != null && selectedEntry.equals(item.getEntry()))
    {
      prevAlpha = backgroundPaint.getAlpha();
      backgroundPaint.setAlpha(255);
    }

    canvas.drawRoundRect(new RectF(l, t, r, b), currentRadius, currentRadius, backgroundPaint);

    if (selectedEntry != null && selectedEntry.equals(item.getEntry()))
      backgroundPaint.setAlpha(prevAlpha);

    RectF rect = new RectF(l, t, r, b);

    Paint borderPaint = null;
    final int[] gradientColors = item.getGradientColors();
    float xOffset = 0;
    if (gradientColors != null)
    {
      // Category strip tabWidth wide; in the radii array pairs 0–1 and 6–7 are the top-left and
      // bottom-left corners, so only the left side is rounded.
      RectF rect1 = new RectF(l, t, tabWidth + l, b);
      Paint paint2;
      if (gradientColors.length > 1)
      {
        paint2 = new Paint();
        paint2.setShader(getGradient(new float[]{
                l, t, l, b
              }, gradientColors));
      }
      else
      {
        paint2 = (Paint) paintCache.get(categoryKey(gradientColors[0]));
      }
      float[] radii = new float[8];
      radii[0] = radii[1] = radii[6] = radii[7] = currentRadius;
      radii[2] = radii[3] = radii[4] = radii[5] = 0;
      Path roundedLeft = new Path();
      roundedLeft.addRoundRect(rect1, radii, Path.Direction.CW);
      canvas.drawPath(roundedLeft, paint2);

      // A non-zero highlight color overrides the category outline as the border.
      if (item.getHighlightColor() == 0)
      {
        if (gradientColors.length > 1)
        {
          borderPaint = new Paint();
          borderPaint.setStyle(Paint.Style.STROKE);
          borderPaint.setStrokeWidth(scaledDensity);
          borderPaint.setShader(getGradient(new float[]{
                  l, t, l, b
                }, gradientColors));
        }
        else
        {
          borderPaint = (Paint) paintCache.get(outlinePaintKey(gradientColors[0]));
        }
      }
    }
    if (item.getHighlightColor() != 0)
      borderPaint = (Paint) paintCache.get(outlinePaintKey(item.getHighlightColor()));
    if (borderPaint != null)
      canvas.drawRoundRect(rect, currentRadius, currentRadius, borderPaint);
    // Font metrics come from hourPaint, and both text paints are the same size, so every line
    // steps by the same height.
    Paint fontPaint = hourPaint;
    Paint.FontMetrics fm = fontPaint.getFontMetrics();
    float ascent = -fm.ascent;
    float lineHeight = fm.descent + fm.leading;
    ArrayList textLines = item.getLines();
    hourPaint.setColor(item.textColor);
    textPaint.setColor(item.textColor);
    fontPaint = textPaint;

    if (gradientColors != null)
      xOffset = tabWidth;
    // lines following the time plan marker are drawn highlighted up to the next empty line
    boolean highlight = false;

    for (Iterator lineIterator = textLines.iterator(); lineIterator.hasNext(); )
    {
      String line = (String) lineIterator.next();
      float baseY = textY + ascent;

      // Tab titles are centered in the rectangle, e.g. width 300, text 100 and textX 8 give x 108.
      if (drawName)
      {
        float drawWidth = rect.width() * 0.5f;
        float textWidth = fontPaint.measureText(line);
        float positionX = drawWidth - textWidth * 0.5f + textX;
        canvas.drawText(line, positionX, baseY, highlight ? highlightTextPaint : fontPaint);
      }
      else
      {
        int timeSeparatorIndex = -1;

        // The colon split applies only after the first empty line: "Room: A1" draws "Room:" bold
        // and " A1" regular.
        if (fontPaint == hourPaint)
        {
          timeSeparatorIndex = line.indexOf(':');
        }

        if (timeSeparatorIndex >= 0)
        {
          String timePart = line.substring(0, timeSeparatorIndex + 1);
          String rest = line.substring(timeSeparatorIndex + 1);
          float timeX = textX + xOffset;

          canvas.drawText(timePart, timeX, baseY, textPaint);
          float timeWidth = textPaint.measureText(timePart);
          canvas.drawText(rest, timeX + timeWidth, baseY, highlight ? highlightTextPaint : hourPaint);
        }
        else
        {
          float finalX = textX + xOffset;
          canvas.drawText(line, finalX, baseY, highlight ? highlightTextPaint : fontPaint);
        }
      }
      // After the first empty line, later lines switch to the regular paint in dark gray.
      if (TextUtils.isEmpty(line))
      {
        fontPaint = hourPaint;
        fontPaint.setColor(Color.DKGRAY);
      }

      // The highlight is turned off before this line's marker check, so red text runs from the
      // line after the marker up to the next empty line, and the marker line itself stays normal.
      if (highlight && line.isEmpty())
        highlight = false;

      textY = baseY + lineHeight;

      if (item.getEntry() != null && item.getEntry().hasWarning() && line.contains(EyeGuideCFApp.getInstance().getString(R.string.yourTimePlan)))
        highlight = true;
    }
    // Both paints are reset because the next item sets its own text color.
    hourPaint.setColor(Color.BLACK);
    textPaint.setColor(Color.BLACK);
  }

  /**
   * Drawn after entries and tabs so it covers content scrolled to the left; the labels are shifted
   * down 10 px like the entries.
   */
  private void drawTimeLineBackground(Canvas canvas) {
    canvas.drawRect(new RectF(0, 0, timeLineMatrix.scaledWidth(), getHeight()), backgroundPaint);
    canvas.save();
    canvas.translate(0, 10.0f);
    canvas.drawRect(new RectF(0, 0, timeLineMatrix.scaledWidth(), getHeight()), backgroundPaint);
    canvas.drawLine(timeLineMatrix.scaledWidth(), 0, timeLineMatrix.scaledWidth(), getHeight(), gridPaint);
    drawHourLabels(canvas);
    canvas.restore();
  }

  /**
   * Turns view coordinates into the entry area by subtracting the scaled time-column width and tab
   * height. It returns the first item found whose mapped rectangle contains the point; HashMap
   * order decides which of several overlapping items that is.
   */
  private Lecture findEntryAt(float x, float y)
  {
    final float drawPoints[] = entryRawPoints;
    if (drawPoints == null || drawPoints.length <= 0)
    {
      return null;
    }
    else
    {
      float tx = x - timeLineMatrix.scaledWidth();
      float ty = y - tabMatrix.scaledHeight();
      for (EntryItem item : (Collection<EntryItem>) entryMap.values())
      {
        final int index = item.getIndex();
        if (tx >= entryPoints[index] && ty >= entryPoints[index + 1] && tx <= entryPoints[index + 2] && ty <= entryPoints[index + 3])
        {
          return item.getEntry();
        }
      }

      return null;
    }
  }

  /**
   * Only x is shifted, because tabs are drawn from the top of the view.
   */
  private String findTabAt(float x, float t) {
    if (noHeader)
      return null;
    final float drawPoints[] = tabRawPoints;

    if (drawPoints != null && drawPoints.length > 0)
    {
      float tx = x - timeLineMatrix.scaledWidth();
      for (EntryItem item : (ArrayList<EntryItem>) tabEntries)
      {
        final int index = item.getIndex();

        if (tx >= tabPoints[index] && t >= tabPoints[index + 1] && tx <= tabPoints[index + 2] && t <= tabPoints[index + 3])
        {
          return item.getTabName();
        }
      }

    }
    return null;
  }

  private String categoryKey(int lineColor)
  {
    return "category" + lineColor;
  }

  /**
   * Raw vertical position of a time of day: the margin, plus the all-day row and another margin if
   * present, plus minutes since the first hour. With min hour 8 and 9:30 this is margin + 90 ×
   * minuteHeight. It overwrites calendar.
   */
  private float timeToX(Date date)
  {
    float y = margin;
    if (hasAllDayRow())
    {
      y += allDayRowHeight + margin;
    }
    calendar.setTime(date);
    int hrs = calendar.get(Calendar.HOUR_OF_DAY);
    int mins = calendar.get(Calendar.MINUTE);
    return y + ((hrs - getMinHour()) * 60 + mins) * minuteHeight;
  }

  /**
   * If the end falls on a different calendar day from the start, returns 23:59 on the start day,
   * keeping the end time's seconds and milliseconds; otherwise returns endTime unchanged. It
   * overwrites calendar.
   */
  private Date clampToDay(Date endTime, Date startTime)
  {
    calendar.setTime(startTime);
    int startYear = calendar.get(Calendar.YEAR);
    int startMonth = calendar.get(Calendar.MONTH);
    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
    calendar.setTime(endTime);
    if (startYear != calendar.get(Calendar.YEAR) || startMonth != calendar.get(Calendar.MONTH) || startDay != calendar.get(Calendar.DAY_OF_MONTH))
    {
      calendar.set(startYear, startMonth, startDay, 23, 59);
      return calendar.getTime();
    }
    else
    {
      return endTime;
    }
  }

  /**
   * Overlap checks treat any lecture shorter than ten minutes as lasting 600000 ms (ten minutes)
   * from its start, matching the minimum height in entryHeight.
   */
  private long minEndTime(Lecture lecture)
  {
    Date endTime = lecture.getEndTime();
    endTime = clampToDay(endTime, lecture.getStartTime());
    long diff = (endTime.getTime() - lecture.getStartTime().getTime()) / 1000L / 60L;
    if (diff < 10L)
      return lecture.getStartTime().getTime() + 600000L;
    else
      return endTime.getTime();
  }

  /**
   * Does nothing before the first layout; each matrix is stored as nine comma-separated values.
   */
  public void saveState(Bundle bundle)
  {
    if (entryMatrix == null || tabMatrix == null || timeLineMatrix == null)
    {
      return;
    }
    else
    {
      bundle.putString("CalendarViewEntriesMatrixBundle", entryMatrix.serialize());
      bundle.putString("CalendarViewTabsMatrixBundle", tabMatrix.serialize());
      bundle.putString("CalendarViewTimeLineMatrixBundle", timeLineMatrix.serialize());
      bundle.putFloat("scale", scale);
      return;
    }
  }

  /**
   * Runs the whole layout synchronously on the calling thread, using the view's width and height
   * at the moment of the call.
   */
  public void setDataSource(EntrySource entries, Bundle bundle)
  {
    loadTask = new LayoutTask(entries, bundle);
    loadTask.onPostExecute(loadTask.doInBackground(entries, bundle));
  }

  /**
   * 8 through 20 inclusive, thirteen rows.
   */
  void initHours()
  {
    hours = new ArrayList();
    for (int i = 8; i <= 20; i++)
    {
      hours.add(Integer.valueOf(i));
    }
  }

  int subtractClamped(int n, int i)
  {
    return Math.max(n - i, 0);
  }

  /**
   * Subtracts value from each RGB channel with a floor of 0 and keeps alpha, e.g. (200,100,30)
   * darkened by 50 gives (150,50,0).
   */
  int darken(int color, int value)
  {
    return Color.argb(Color.alpha(color), subtractClamped(Color.red(color), value), subtractClamped(Color.green(color), value), subtractClamped(Color.blue(color), value));
  }

  /**
   * Layer order matters: entries, then tabs over them, then the time column, then the now line on
   * top.
   */
  @Override
  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    gradientCache.clear();
    canvas.drawPaint(backgroundPaint);
    if (entryRawPoints == null || entryRawPoints.length <= 0 || loadTask != null)
      return;

    drawEntries(canvas);
    if (!noHeader)
      drawTabs(canvas);
    drawTimeLineBackground(canvas);
    drawNowLine(canvas);
  }

  /**
   * Only forwards to super; the size captured by the last setDataSource call is not recomputed
   * here.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * Returns false before the first layout so touches pass on.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (entryMatrix == null)
      return false;
    switch (event.getAction() & MotionEvent.ACTION_MASK)
    {
      // Commits the matrices so drag offsets measured from this point start from the current view.
      case MotionEvent.ACTION_DOWN:
        entryMatrix.commit();
        tabMatrix.commit();
        timeLineMatrix.commit();
        touchDownPoint.set(event.getX(), event.getY());
        selectedEntry = findEntryAt(event.getX(), event.getY());

        // Entries with flag 2 cannot be selected.
        if (selectedEntry != null && selectedEntry.hasFlag(2))
          selectedEntry = null;
        selectedTabName = findTabAt(event.getX(), event.getY());
        touchMode = 1;
        break;

      // POINTER_UP also ends the gesture, but a pinch has already cleared the selection, so it
      // reports no tap.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        touchMode = 0;
        if (talkEntryClickListener != null)
        {
          if (selectedEntry != null)
          {
            talkEntryClickListener.onEntryClicked(selectedEntry);
          }
          else if (selectedTabName != null)
          {
            talkEntryClickListener.onTabClicked(selectedTabName);
          }
        }
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        pinchStartDistance = pinchDistance(event);
        // A pinch starts only when the fingers are more than 10 px apart, which keeps the zoom
        // divisor away from zero.
        if (pinchStartDistance > 10F)
        {
          entryMatrix.commit();
          tabMatrix.commit();
          timeLineMatrix.commit();
          midpoint(pinchCenter, event);
          touchMode = 2;
          selectedEntry = null;
          selectedTabName = null;
        }
        break;

      case MotionEvent.ACTION_MOVE:
        switch (touchMode)
        {
          case 1:
          {
            // Offsets are measured from the down point and applied to the committed matrices, so
            // each move replaces the previous one rather than adding to it.
            float x = event.getX() - touchDownPoint.x;
            float y = event.getY() - touchDownPoint.y;

            // Once the finger moves 10 px or more on either axis, the tap is cancelled for the
            // rest of the gesture.
            if (Math.abs(x) >= 10.0f || Math.abs(y) >= 10.0f)
            {
              selectedEntry = null;
              selectedTabName = null;
            }

            entryMatrix.translate(x, y);
            entryMatrix.mapPoints(entryPoints, entryRawPoints);
            tabMatrix.translate(x, 0);
            tabMatrix.mapPoints(tabPoints, tabRawPoints);
            timeLineMatrix.translate(0, y);
            timeLineMatrix.mapPoints(timeLinePoints, timeLineRawPoints);
            invalidate();
            return true;
          }

          case 2:
          {
            float distance = pinchDistance(event);
            if (distance > 10F)
            {
              // Spreading from 200 px to 300 px applies a factor of 1.5 to the committed zoom; it
              // is committed on the next down event.
              applyZoom(distance / pinchStartDistance);
            }
            break;
          }
        }

    }
    invalidate();
    return true;
  }

  public void setNoHeader(boolean b)
  {
    noHeader = b;
  }

  /**
   * The standard click listener is ignored; taps are reported only through
   * OnTalkEntryClickListener.
   */
  @Override
  public void setOnClickListener(android.view.View.OnClickListener onclicklistener)
  {
  }

  public void setOnTalkEntryClickedListener(OnTalkEntryClickListener clickListener)
  {
    talkEntryClickListener = clickListener;
  }

  public CalendarView(Context context, AttributeSet attributeset, int i)
  {
    super(context, attributeset, i);
    initPaints();
  }

  /**
   * Pairs a live matrix with a committed base. Each gesture event rebuilds the live matrix from
   * the base, and commit copies live into base. The fixed content size drives clamping and the
   * scaled sizes.
   */
  private final class ViewportMatrix
  {
    private final Matrix matrix = new Matrix();

    private final Matrix baseMatrix = new Matrix();

    private final float contentWidth;

    private final float contentHeight;

    /**
     * Called with the view size, scaled content size and current translation. It undoes any
     * positive translation or the whole translation when the view is larger than the content. If
     * content has scrolled past its far edge, it pulls back by the overshoot: view 1000, content
     * 1500, tx -700 returns 200, leaving tx at -500.
     */
    private float clampTranslation(float nodeCoord, float thresh, float trans)
    {
      if (trans > 0.0f || nodeCoord > thresh)
        return -trans;
      if (thresh >= nodeCoord && trans < 0.0f && thresh - nodeCoord < Math.abs(trans))
      {
        return Math.abs(trans) - (thresh - nodeCoord);
      }
      else
      {
        return 0.0f;
      }
    }

    /**
     * Measures the content's scaled rectangle without translation, picks an allowed offset per
     * axis, and shifts the live matrix by the difference.
     */
    private void centerMatrix() {
      matrix.getValues(matrixValues);
      float tx = matrixValues[2];
      float ty = matrixValues[5];
      RectF contentR = new RectF(0f, 0f, contentWidth, contentHeight);
      Matrix matrix1 = new Matrix(matrix);
      matrix1.postTranslate(-tx, -ty);
      matrix1.mapRect(contentR);
      float x = constrainOffset(tx, contentR.left, contentR.right, getWidth());
      float y = constrainOffset(ty, contentR.top, contentR.bottom, getHeight());
      matrix.postTranslate(x - tx, y - ty);
    }

    /* Keeps the content edges inside the view along one axis */
    private float constrainOffset(float offset, float max, float min, float viewSize)
    {
      // Callers pass left then right, so the values are swapped to make max the far edge.
      if (!(max > min))
      {
        float swap = min;
        min = max;
        max = swap;
      }
      // Content no larger than the view is pinned at its near edge; otherwise any gap at either
      // edge is closed. View 1000, content 0..1500, offset -700 leaves a gap at the right, so it
      // returns -500.
      return max - min <= viewSize ? 0.0f - min : max + offset < viewSize ? viewSize - max : min + offset > 0.0f ? -min : offset;
    }

    /* Translate from the committed matrix */
    public void translate(float dx, float dy)
    {
      matrix.set(baseMatrix);
      matrix.postTranslate(dx, dy);
      // Clamps so a drag cannot move content off-screen.
      centerMatrix();
    }

    /**
     * Measures the scale before and after zooming about p. If the result falls outside [minScale,
     * 2], the zoom is redone from the base with a factor that lands exactly on the bound: base 1
     * and factor 3 become factor 2. Translation is then clamped per axis.
     */
    public void zoomAbout(float scale, PointF p)
    {
      matrix.set(baseMatrix);
      float startScale = matrix.mapRadius(1.0F);
      matrix.postScale(scale, scale, p.x, p.y);
      float newScale = matrix.mapRadius(1.0F);
      CalendarView.this.scale = startScale;

      if (newScale < minScale)
      {
        matrix.set(baseMatrix);
        matrix.postScale(minScale / startScale, minScale / startScale, p.x, p.y);
      }
      else if (newScale > 2.0F)
      {
        matrix.set(baseMatrix);
        matrix.postScale(2.0F / startScale, 2.0F / startScale, p.x, p.y);
      }
      matrix.getValues(matrixValues);
      float tx = matrixValues[2];
      float ty = matrixValues[5];
      float dx = clampTranslation(getWidth(), scaledWidth(), tx);
      float dy = clampTranslation(getHeight(), scaledHeight(), ty);
      matrix.postTranslate(dx, dy);
    }

    public float getContentHeight()
    {
      return contentHeight;
    }

    public float getContentWidth()
    {
      return contentWidth;
    }

    /**
     * With uniform scale and no rotation, mapRadius gives the length times the current scale.
     */
    public float scaledHeight()
    {
      return matrix.mapRadius(contentHeight);
    }

    public float scaledWidth()
    {
      return matrix.mapRadius(contentWidth);
    }

    public float currentScale()
    {
      return matrix.mapRadius(1.0f);
    }

    /**
     * Row-major matrix values separated by commas, in the form restore parses.
     */
    public String serialize()
    {
      float values[] = new float[9];
      matrix.getValues(values);
      StringBuilder stringbuilder = new StringBuilder();
      for (int i = 0; i < 9; i++)
      {
        stringbuilder.append(values[i]);
        if (i != 8)
          stringbuilder.append(",");
      }

      return stringbuilder.toString();
    }

    public void mapPoints(float dst[], float src[])
    {
      matrix.mapPoints(dst, src);
    }

    public float scaleRadius(float currentRadius)
    {
      return matrix.mapRadius(currentRadius);
    }

    /**
     * Rejects an empty string, fewer than nine parts or any unparseable number. On success it
     * commits and re-clamps to the current view size.
     */
    public boolean restore(String storageRef)
    {
      if (TextUtils.isEmpty(storageRef))
        return false;
      String strings[] = storageRef.split(",");
      if (strings == null || strings.length < 9)
        return false;
      float values[] = new float[9];
      for (int i = 0; i < 9; i++)
        try
        {
          values[i] = Float.parseFloat(strings[i]);
        }
        catch (Exception exception)
        {
          return false;
        }

      matrix.setValues(values);
      commit();
      centerMatrix();
      return true;
    }

    public void commit() {
      baseMatrix.set(matrix);
    }


    public ViewportMatrix(float contentWidth, float contentHeight)
    {
      this.contentWidth = contentWidth;
      this.contentHeight = contentHeight;
    }
  }

  /**
   * One header tab or one entry, holding its offset into the matching point array, fill and
   * category colors, and pre-wrapped text lines.
   */
  private final class EntryItem
  {

    /**
     * Stays null for tabs.
     */
    Lecture entry;

    int highlightColor;

    final int[] fillColors;

    final String tabName;

    final int index;

    final ArrayList lines;

    final int[] gradientColors;

    final int textColor;

    final int shadowColor;

    /* Splits the text into lines fitting the given width; wraps at spaces or truncates with an ellipsis */
    private ArrayList wrapText(String s, float w, float h, Paint paint)
    {
      // Each call fits only the text before the first newline and recurses on the rest with one
      // line less height. Cut positions are taken in s, which is a prefix of text, so they also
      // index text.
      String text = s;
      ArrayList strings = new ArrayList();
      // Text containing a colon is measured with the bold paint, which drawEntry also uses for the
      // part up to the colon.
      final Paint p = text.indexOf(':') >= 0 ? textPaint : paint;
      Paint.FontMetrics fm = p.getFontMetrics();
      float lineHeight = -fm.ascent + fm.descent;
      int idx = text.indexOf("\n");
      int skip = 0;
      if (idx >= 0)
        s = s.substring(0, idx);
      int nextStart = 1;
      if (s.length() > 0 && s.charAt(s.length() - 1) == '\r')
        s = s.substring(0, s.length() - 1);
      float textWidth = p.measureText(s);
      // When less than two lines plus a descent fit, e.g. h below 88 with line height 40 and
      // descent 8, the text is truncated with an ellipsis and there is no recursion.
      boolean singleLineOnly = h < 2.0F * lineHeight + fm.descent;
      int ellipsisLength = 0;
      if (singleLineOnly && idx >= 0)
      {
        s = s + "\u2026";
        textWidth = p.measureText(s);
        ellipsisLength = 1;
      }
      int separatorLength = 1;
      while (true)
      {
        // On a fit, nextStart is the newline or cut position, and skip drops the space or newline
        // that followed it (0 after a character cut).
        if (!(textWidth > w))
        {
          nextStart = idx;
          skip = separatorLength;
          break;
        }
        if (singleLineOnly)
          idx = -1;
        else
          idx = s.lastIndexOf(" ");
        if (idx < 0)
        {
          // With no space to break at, one character is dropped per pass; ellipsisLength makes the
          // cut also remove an appended ellipsis before it is added again.
          idx = s.length() - 1 - ellipsisLength;
          // If even one character does not fit, the loop stops with nextStart still at its initial
          // 1.
          if (idx <= 0)
            break;
          separatorLength = 0;
        }
        else
        {
          separatorLength = 1;
        }
        s = s.substring(0, idx);
        if (singleLineOnly)
        {
          s = s + "\u2026";
          ellipsisLength = 1;
        }
        textWidth = p.measureText(s);
      }

      strings.add(s);
      // Text after an empty line is measured with hourPaint, matching drawEntry's switch to that
      // paint after an empty line.
      Paint nextPaint = s.isEmpty() ? hourPaint : paint;
      if (nextStart >= 0 && !singleLineOnly)
      {
        float height = h - ((int) lineHeight + fm.leading);
        strings.addAll(wrapText(text.substring(nextStart + skip), w, height, nextPaint));
      }
      return strings;
    }

    public int getHighlightColor()
    {
      return highlightColor;
    }

    public int[] getGradientColors()
    {
      return gradientColors;
    }

    public int[] getFillColors()
    {
      return fillColors;
    }

    public int getIndex()
    {
      return index;
    }

    public Lecture getEntry()
    {
      return entry;
    }

    public String getTabName()
    {
      return tabName;
    }

    public ArrayList getLines()
    {
      return lines;
    }

    /**
     * backgroundColor is used as the text color. When it is 0, the text is black and the first
     * fill color's alpha is set to 128 in the caller's array itself. Wrapping leaves room for a
     * gap on each side plus the strip padding.
     */
    public EntryItem(String text, int index, int fillColor[], int backgroundColor, int gradientColors[], float width, float height)
    {
      entry = null;
      this.index = index;
      fillColors = fillColor;

      if (backgroundColor == 0)
      {
        fillColor[0] = Color.argb(128, Color.red(fillColor[0]), Color.green(fillColor[0]), Color.blue(fillColor[0]));
      }
      textColor = backgroundColor == 0 ? Color.BLACK : backgroundColor;
      highlightColor = 0;

      shadowColor = darken(fillColor[0], 50);
      this.gradientColors = gradientColors;
      lines = wrapText(text, width - gapSize * 2.0f - textPadding, height - gapSize * 2.0f, textPaint);
      tabName = text;
    }

    /**
     * Entries use their detail text and get a green highlight border when their sync state has bit
     * 4 or bit 8 set.
     */
    public EntryItem(Lecture entry, int index, int fillColor[], int backgroundColor, int gradientColors[], float width, float height)
    {

      this(entry.buildDetailText(), index, fillColor, backgroundColor, gradientColors, width, height);

      int state = SyncManager.getInstance().getStateOf(entry);
      if ((state & 4) != 0 || (state & 8) != 0)
        highlightColor = Color.GREEN;
      this.entry = entry;
    }
  }


  /**
   * Column-based data: getColumn's first element must be an int[] of colors, of which index 0 sets
   * the tab color.
   */
  public interface EntrySource
  {
    
    List getEntries(int i);

    Pair getColumn(int i);

    String getTitle(int i);

    boolean isAllDay(int i);

    int getColumnCount();
  }

  /**
   * Builds all layout data in doInBackground and sets the first viewport in onPostExecute;
   * setDataSource calls both directly, one after the other.
   */
  private class LayoutTask {
    private final EntrySource source;

    private final Bundle bundle;

    private final int width;

    private final int height;

    private final Context context;

    /**
     * Duration is at least ten minutes times minuteHeight, using the end time without clamping to
     * the day. An end exactly on the hour takes off one scaledDensity: 9:00–10:00 at density 2
     * gives 300 − 2 = 298 px.
     */
    private float entryHeight(Lecture lecture) {
      if (lecture.isAllDay())
        return allDayRowHeight - margin * 2.0F;

      Date end = lecture.getEndTime();
      Date start = lecture.getStartTime();

      long elapsed = (end.getTime() - start.getTime()) / 1000L / 60L;
      if (elapsed < 10L)
        elapsed = 10L;
      float height = elapsed * minuteHeight;
      now.setTime(end);

      if (now.get(Calendar.MINUTE) == 0)
        height -= scaledDensity;
      return height;
    }

    /**
     * All-day entries sit two margins from the top, inside the all-day row, which starts at one
     * margin.
     */
    private float entryTop(Lecture lecture) {
      if (lecture.isAllDay())
        return margin * 2.0f;
      else
        return timeToX(lecture.getStartTime());
    }

    /**
     * Creates every Paint drawEntry will look up for this item. Multi-color fills and strips use
     * gradients at draw time instead of cached paints.
     */
    private void createPaints(EntryItem item) {

      String s = outlinePaintKey(item.getHighlightColor());
      if (item.getHighlightColor() != 0 && !paintCache.containsKey(s))
      {
        Paint paint = new Paint();
        paint.setStrokeWidth(scaledDensity);
        paint.setColor(item.getHighlightColor());
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paintCache.put(s, paint);
      }

      if (item.getFillColors().length == 1)
      {
        s = fillPaintKey(item.getFillColors()[0]);
        if (!paintCache.containsKey(s))
        {
          Paint paint1 = new Paint();
          paint1.setColor(item.getFillColors()[0]);
          paint1.setStyle(android.graphics.Paint.Style.FILL);
          paintCache.put(s, paint1);
        }
      }
      int gradientColors[] = item.getGradientColors();
      if (gradientColors != null && gradientColors.length == 1)
      {
        s = categoryKey(gradientColors[0]);
        if (!paintCache.containsKey(s))
        {
          Paint paint2 = new Paint();
          paint2.setColor(gradientColors[0]);
          paint2.setStyle(android.graphics.Paint.Style.FILL);
          paintCache.put(s, paint2);
        }
        s = outlinePaintKey(gradientColors[0]);
        if (!paintCache.containsKey(s))
        {
          Paint paint3 = new Paint();
          paint3.setStrokeWidth(scaledDensity);
          paint3.setColor(gradientColors[0]);
          paint3.setStyle(android.graphics.Paint.Style.STROKE);
          paintCache.put(s, paint3);
        }
      }
    }

    /**
     * Greedy sub-column split. Entries overlapping their sorted predecessor, or following an
     * all-day entry, move to the next slice, which is created on demand. Later slices are
     * processed the same way until none overlaps. For A 9–10, B 9:30–10:30, C 10–11: B moves out,
     * C no longer overlaps A, giving [A,C] and [B]. Each entry is also passed to ensureHoursFor.
     */
    private ArrayList layoutColumns(List input) {
      ArrayList slices = new ArrayList();
      slices.add(new ArrayList(input));
      for (int sliceIdx = 0; sliceIdx < slices.size(); sliceIdx++)
      {
        ArrayList curEntries = (ArrayList) slices.get(sliceIdx);

        if (curEntries.size() == 1)
        {
          Lecture single = (Lecture) curEntries.get(0);
          ensureHoursFor(single);
          continue;
        }
        if (curEntries.size() <= 1)
        {
          continue;
        }
        Collections.sort(curEntries, entryComparator);

        for (int overlapIdx = 1; overlapIdx < curEntries.size(); overlapIdx++)
        {
          Lecture cur = (Lecture) curEntries.get(overlapIdx);
          Lecture prev = (Lecture) curEntries.get(overlapIdx - 1);
          ensureHoursFor(cur);
          ensureHoursFor(prev);

          if (prev.isAllDay() || cur.getStartTime().getTime() < minEndTime(prev))
          {
            if (sliceIdx == slices.size() - 1)
            {
              slices.add(new ArrayList());
            }
            curEntries.remove(overlapIdx);
            ((ArrayList) slices.get(sliceIdx + 1)).add(cur);
            // Steps back so the next entry is compared with the same predecessor.
            overlapIdx--;
          }
        }

      }

      return slices;
    }

    void initHours() {
      hours = new ArrayList();
      for (int i = 8; i <= 20; i++)
        hours.add(i);

    }

    protected Void doInBackground(Object... params)
    {
      // Every layout starts from an empty selection, paint cache, entry map and tab list.
      selectedEntry = null;
      paintCache.clear();

      entryMap = new HashMap();
      tabEntries = new ArrayList();
      ArrayList entryPointList = new ArrayList();
      ArrayList tabPointList = new ArrayList();
      float xOffset;

      // Measuring happens at scale 1; the zoom applied in onPostExecute rescales the text
      // afterwards.
      hourPaint.setTextSize((float) Math.floor(textSize));
      textPaint.setTextSize(hourPaint.getTextSize());
      highlightTextPaint.setTextSize(hourPaint.getTextSize());

      // Hours are reset before layoutColumns grows them for this data.
      initHours();

      xOffset = gapSize;

      HashMap columns = new HashMap();
      int allDayCount = 0;
      int maxCount = 0;
      int i = 0;
      // First pass: all-day columns are counted only when there is more than one column, and the
      // sub-columns of all other columns are summed into maxCount.
      while (i < source.getColumnCount()) {
        ArrayList slices = layoutColumns(source.getEntries(i));
        columns.put(i, slices);
        if (source.isAllDay(i) && source.getColumnCount() != 1)
          allDayCount++;
        else
          maxCount += slices.size();
        i += 1;
      }

      for (int idxColumns = 0; idxColumns < source.getColumnCount(); idxColumns += 1) {
        ArrayList slices = (ArrayList) columns.get(idxColumns);
        // An all-day column in a multi-column source gets no tab, and its entries span all other
        // sub-columns from the left edge.
        boolean showAllDay = allDayCount > 0 && source.isAllDay(idxColumns);
        int entryColor[] = (int[]) source.getColumn(idxColumns).first;
        int tabTextColor = -1;
        // Tab text is black on light colors and -1 (all bits set) otherwise.
        if (ColorUtils.isLightColor(entryColor[0]))
          tabTextColor = Color.BLACK;

        if (!showAllDay) {

          // n sub-columns plus the gaps between them: 2 slices at 300 px with a gap of 8 give 608.
          float entryListWidth = slices.size() * entryWidth + (slices.size() - 1) * gapSize;

          EntryItem tab = new EntryItem(source.getTitle(idxColumns), tabPointList.size(), entryColor, tabTextColor, null,
                  entryListWidth, tabHeight);

          tabEntries.add(tab);

          createPaints(tab);
          float textY = gapSize;

          // A one-line title is centered vertically; ascent is negative, so it raises the origin
          // by half the text height.
          if (tab.getLines().size() == 1)
          {
            Paint.FontMetrics metrics = hourPaint.getFontMetrics();
            textY = tabHeight * 0.5f + metrics.ascent * 0.5f - metrics.descent * 0.5f;
          }

          tabPointList.add(Float.valueOf(xOffset));
          tabPointList.add(Float.valueOf(0.0F));
          tabPointList.add(Float.valueOf(entryListWidth + xOffset));
          tabPointList.add(Float.valueOf(tabHeight));
          tabPointList.add(Float.valueOf(xOffset));
          tabPointList.add(Float.valueOf(textY));
        }
        for (int listIdx = 0; listIdx < slices.size(); listIdx++) {
          ArrayList entries = (ArrayList) slices.get(listIdx);
          for (int entryIdx = 0; entryIdx < entries.size(); entryIdx++) {
            Lecture entry = (Lecture) entries.get(entryIdx);
            float left = showAllDay ? gapSize : xOffset;
            float top = entryTop(entry);
            // A spanning all-day entry covers maxCount widths plus gaps between sub-columns and
            // between column groups: maxCount 3 with three columns, one of them all-day, adds 2 +
            // 1 = 3 gaps.
            float spanRight = (showAllDay ? maxCount : 1) * entryWidth + left;
            float extraGaps = showAllDay ? (maxCount - 1 + (source.getColumnCount() - allDayCount - 1)) * gapSize : 0.0F;
            float right = spanRight + extraGaps;
            float bottom = top + entryHeight(entry);
            float textX = left + gapSize;
            float textY = top + gapSize;
            // The fill is always white; the entry's own colors, or else the column color, become
            // the category strip. Flag-2 entries with a plain white strip get light gray.
            int[] fillColors = new int[]{Color.WHITE};
            int categoryColors[] = entry.getColors();
            if (categoryColors == null || categoryColors.length == 0)
              categoryColors = entryColor;
            if (entry.hasFlag(2) && (categoryColors.length == 1 && categoryColors[0] == Color.WHITE))
              categoryColors = new int[]{Color.LTGRAY};
            int textColor = ColorUtils.isLightColor(fillColors[0]) ? Color.BLACK : Color.WHITE;
            EntryItem item = new EntryItem(entry, entryPointList.size(), fillColors, textColor, categoryColors, right - left, bottom - top);
            entryMap.put(item.getIndex(), item);
            createPaints(item);
            entryPointList.add(Float.valueOf(left));
            entryPointList.add(Float.valueOf(top));
            entryPointList.add(Float.valueOf(right));
            entryPointList.add(Float.valueOf(bottom));
            entryPointList.add(Float.valueOf(textX));
            entryPointList.add(Float.valueOf(textY));
          }

          if (!showAllDay)
          {
            // Moves one sub-column right, and after each column one extra gap is added.
            xOffset += entryWidth + gapSize;
          }
        }

        if (!showAllDay)
        {
          xOffset += gapSize;
        }
      }

      float timeColumnWidth = entryStartHeight();
      float totalWidth = 10f + timeColumnWidth + xOffset;
      float totalHeight = hours.size() * rowHeight;

      // The smaller of the two view-to-content ratios, so fully zooming out shows everything:
      // 1080×1920 over 3000×4000 gives 0.36.
      minScale = Math.min(width / totalWidth, height / totalHeight);

      tabRawPoints = new float[tabPointList.size()];
      for (i = 0; i < tabPointList.size(); i++)
      {
        tabRawPoints[i] = (Float) tabPointList.get(i);
      }

      tabPoints = Arrays.copyOf(tabRawPoints, tabRawPoints.length);
      tabMatrix = new ViewportMatrix(totalWidth, tabHeight);
      // Grid segments are appended after all entry rectangles, and this offset marks where they
      // begin.
      entryStartIndex = entryPointList.size();
      float lineY = margin;
      for (int idx = 0; idx < hours.size(); idx++)
      {
        entryPointList.add(Float.valueOf(0));
        entryPointList.add(Float.valueOf(lineY));
        entryPointList.add(Float.valueOf(xOffset));
        entryPointList.add(Float.valueOf(lineY));
        // Each row gets a line at its top and, except for the last row, one half a row lower. With
        // margin 40 and rowHeight 300 the lines fall at 40, 190, 340. The all-day row also adds a
        // margin after itself, as timeToX does.
        lineY = (float) ((double) lineY + (((Integer) hours.get(idx)).intValue() == -1 ? allDayRowHeight : rowHeight) * 0.5);

        if (idx != hours.size() - 1)
        {
          entryPointList.add(Float.valueOf(0));
          entryPointList.add(Float.valueOf(lineY));
          entryPointList.add(Float.valueOf(xOffset));
          entryPointList.add(Float.valueOf(lineY));
          lineY = (float) (lineY + (((Integer) hours.get(idx)).intValue() == -1 ? allDayRowHeight : rowHeight) * 0.5);
        }
        if (((Integer) hours.get(idx)).intValue() == -1)
        {
          lineY += margin;
        }
      }
      entryRawPoints = new float[entryPointList.size()];
      for (i = 0; i < entryPointList.size(); i++)
      {
        entryRawPoints[i] = (Float) entryPointList.get(i);
      }
      entryPoints = Arrays.copyOf(entryRawPoints, entryRawPoints.length);
      entryMatrix = new ViewportMatrix(totalWidth, totalHeight);
      entryPointList.clear();
      // Labels are centered in the time column. Each baseline is half a text size below the row's
      // label offset, and the all-day label sits in the middle of its taller row.
      float hourY = headerOffset;
      hourTexts = new ArrayList();
      DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
      for (i = 0; i < hours.size(); i++)
      {
        int hour = (Integer) hours.get(i);
        String hourText;
        if (hour == -1)
        {
          hourText = "\u221E";
          hourTexts.add(hourText);
        }
        else
        {
          // Hour 24 is shown as 0. Minutes were zeroed by entryStartHeight just above, so labels
          // read as full hours.
          calendar.set(Calendar.HOUR_OF_DAY, hour == 24 ? 0 : hour);
          hourText = timeFormat.format(calendar.getTime());
          hourTexts.add(hourText);
        }
        // entryPointList was cleared above and is reused here for label positions.
        entryPointList.add(Float.valueOf((timeColumnWidth - hourPaint.measureText((String) hourTexts.get(hourTexts.size() - 1))) * 0.5f));
        if (hour == -1)
        {
          entryPointList.add(Float.valueOf(hourPaint.getTextSize() * 0.5f + hourY + allDayRowHeight * 0.5F));
          hourY += allDayRowHeight + margin;
          continue;
        }
        entryPointList.add(Float.valueOf(hourPaint.getTextSize() * 0.5f + hourY));
        hourY += rowHeight;
      }

      timeLineRawPoints = new float[entryPointList.size()];
      for (i = 0; i < entryPointList.size(); i++)
      {
        timeLineRawPoints[i] = (Float) entryPointList.get(i);
      }

      timeLinePoints = Arrays.copyOf(timeLineRawPoints, timeLineRawPoints.length);
      timeLineMatrix = new ViewportMatrix(timeColumnWidth, totalHeight);
      return null;
    }

    /**
     * The time column is timeLabelWidth wide unless midnight, formatted for the current locale at
     * the current text size, is at least that wide; then it is 10 px plus that text width.
     */
    float entryStartHeight()
    {
      final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

      float f = timeLabelWidth;
      calendar.set(Calendar.AM_PM, Calendar.AM);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);

      String hourText = timeFormat.format(calendar.getTime());
      float timeColumnWidth = hourPaint.measureText(hourText);
      if (timeColumnWidth >= f)
      {
        f = 10f + timeColumnWidth;
      }

      return f;
    }

    /**
     * Without saved state, zooms to 2/3 and, if the current time lies below the view height,
     * scrolls the time line and entries so it sits mid-view: with height 1000 and position 1800
     * the shift is -1300, which centerMatrix may clamp. Otherwise entries shift right by the
     * time-column width. Clearing loadTask lets onDraw paint.
     */
    protected void onPostExecute(Void v)
    {
      if (!restoreState(bundle))
      {
        zoomAndRefresh(2f / 3f);
        float f = timeToX(new Date());

        if (f > height)
        {
          float f2 = -f + height * 0.5F;
          timeLineMatrix.translate(0.0F, f2);
          timeLineMatrix.mapPoints(timeLinePoints, timeLineRawPoints);
          entryMatrix.translate(0.0F, f2);
          entryMatrix.mapPoints(entryPoints, entryRawPoints);
        }
        else
        {
          entryMatrix.translate(timeLineMatrix.getContentWidth(), 0.0F);
          entryMatrix.mapPoints(entryPoints, entryRawPoints);
        }
      }
      loadTask = null;
      invalidate();
    }

    /**
     * Size and context are captured here, so layout uses the view's size at the time of
     * setDataSource.
     */
    public LayoutTask(EntrySource entrySource, Bundle bundle)
    {
      source = entrySource;
      this.bundle = bundle;
      width = CalendarView.this.getWidth();
      height = CalendarView.this.getHeight();
      context = CalendarView.this.getContext();
    }
  }
}
