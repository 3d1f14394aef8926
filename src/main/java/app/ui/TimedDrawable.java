package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * An animated image (a decoded GIF) that plays its frames in time once started. A {@link Callback} may transform
 * each frame and the rectangle it is drawn in.
 */
public class TimedDrawable extends Drawable implements Runnable {

    /** Told about each frame; may change how it is drawn. */
    public interface Callback {

        void onFrame(int frame);

        /** The bitmap to draw for the frame, or null to draw it as it is. */
        Bitmap transformFrame(int frame, Bitmap bitmap);

        /** Whether the animation goes on after its last frame. */
        boolean isAlwaysRedraw();

        /** The rectangle to draw the frame in, or null for the bounds of the drawable. */
        Rect frameBounds(int width, int height);
    }

    /**
     * The animation redraws every 40 ms and a frame index is the time divided by this. Example:
     * time 1000 ms gives frame 25.
     */
    private static final int FRAME_MILLIS = 40;

    /**
     * run and invalidateSelf execute on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Movie movie;
    private Callback callback;
    private Bitmap frameBitmap;
    private long startTime;
    private boolean running;
    private boolean finished;

    public TimedDrawable(Movie movie) {
        this(movie, null);
    }

    public TimedDrawable(Movie movie, Callback callback) {
        this.movie = movie;
        this.callback = callback;
        // A missing or empty movie gets no frame bitmap, and draw then draws nothing.
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        }
    }

    public void attach(Callback callback) {
        this.callback = callback;
    }

    /** Length of one run of the animation in milliseconds. */
    public int getDuration() {
        return movie != null ? movie.duration() : 0;
    }

    public void start() {
        // Calls while running are ignored. A new start plays from time zero.
        if (!running && movie != null) {
            running = true;
            finished = false;
            startTime = SystemClock.uptimeMillis();
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    public void recycle() {
        stop();
        movie = null;
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
    }

    @Override
    public void run() {
        invalidateSelf();
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // Without a callback the animation loops forever. A callback that returns false stops it
        // after one run.
        boolean repeat = callback == null || callback.isAlwaysRedraw();
        if (running && (repeat || elapsed < getDuration())) {
            handler.postDelayed(this, FRAME_MILLIS);
        } else {
            // finished is set only when a run ends on its own. It keeps the last frame drawn after
            // that.
            finished = running;
            running = false;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (movie == null || frameBitmap == null) {
            return;
        }
        // At least 1, so a movie with zero duration does not divide by zero.
        int duration = Math.max(1, getDuration());
        long elapsed = running || finished ? SystemClock.uptimeMillis() - startTime : 0;
        boolean repeat = callback == null || callback.isAlwaysRedraw();
        // A non-repeating run is held at its last frame. Example: duration 1000 and elapsed 1500
        // give time 999.
        int time = (int) (repeat ? elapsed % duration : Math.min(elapsed, duration - 1));
        movie.setTime(time);
        // The bitmap is reused, so it is cleared first to keep transparent parts from keeping the
        // previous frame.
        frameBitmap.eraseColor(0);
        movie.draw(new Canvas(frameBitmap), 0, 0);
        int frame = time / FRAME_MILLIS;
        Bitmap bitmap = frameBitmap;
        Rect target = getBounds();
        if (callback != null) {
            Bitmap transformed = callback.transformFrame(frame, frameBitmap);
            if (transformed != null) {
                bitmap = transformed;
            }
            Rect bounds = callback.frameBounds(target.width(), target.height());
            if (bounds != null) {
                target = bounds;
            }
        }
        canvas.drawBitmap(bitmap, null, target, paint);
        if (callback != null) {
            callback.onFrame(frame);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
