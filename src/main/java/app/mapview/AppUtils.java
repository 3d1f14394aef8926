/*
 * Static helpers for the map view: density-aware unit conversion, turning a Drawable into a
 * Bitmap, choosing the better of two location fixes, packing float colour channels into one ARGB
 * int, formatting exception chains, null-tolerant logging through LogSink and shrinking
 * rectangles. getMaxTextureSize is the one stateful member; it queries EGL once and keeps the
 * result in a static field for later calls.
 */
package app.mapview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.util.logging.Level;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class AppUtils {
   /**
    * Cache for getMaxTextureSize: -1 means not yet queried, and any stored value is at least 2048.
    */
   private static int maxTextureSize = -1;

   public static int dipToPixels(int dips, Context context) {
      Resources r = context.getResources();
      DisplayMetrics displayMetrics = r.getDisplayMetrics();
      return dipToPixelsWithMetrics(dips, displayMetrics);
   }

   public static int dipToPixelsWithMetrics(int dips, DisplayMetrics displayMetrics) {
      // Unit 1 is TypedValue.COMPLEX_UNIT_DIP. The cast truncates, so 3 dips at density 1.5 give
      // 4.5 and return 4.
      float px = TypedValue.applyDimension(1, (float)dips, displayMetrics);
      return (int)px;
   }

   public static int spToPixels(int sp, DisplayMetrics displayMetrics) {
      // Unit 2 is TypedValue.COMPLEX_UNIT_SP, which also follows the user's font scale; the result
      // is truncated the same way.
      float px = TypedValue.applyDimension(2, (float)sp, displayMetrics);
      return (int)px;
   }

   public static Bitmap drawableToBitmap(Drawable drawable) {
      if(drawable instanceof BitmapDrawable) {
         return ((BitmapDrawable)drawable).getBitmap();
      } else {
         // Other drawables are drawn at their intrinsic size; createBitmap throws for a width or
         // height of zero or less, which is what drawables without an intrinsic size report.
         Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bitmap);
         // Bounds must be set before draw, because a drawable paints only inside its bounds; the
         // full canvas makes it fill the new bitmap.
         drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
         drawable.draw(canvas);
         return bitmap;
      }
   }

   // Picks the more reliable fix by age, accuracy and provider.
   public static Location chooseBetterLocation(Location newLocation, Location currentBestLocation) {
      // If both fixes are null, the next branch returns newLocation, so the result is null.
      if(newLocation == null && currentBestLocation != null) {
         return currentBestLocation;
      } else if(currentBestLocation == null) {
         return newLocation;
      } else {
         // Fixes more than two minutes apart are decided by time alone; accuracy is not consulted.
         long twoMinutes = 120000L;
         long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
         boolean isSignificantlyNewer = timeDelta > twoMinutes;
         boolean isSignificantlyOlder = timeDelta < -twoMinutes;
         boolean isNewer = timeDelta > 0L;
         if(isSignificantlyNewer) {
            return newLocation;
         } else if(isSignificantlyOlder) {
            return currentBestLocation;
         } else {
            // Accuracy is a radius in meters, so smaller is better. The difference is truncated:
            // 30 m against 250 m gives -220, so the new fix is more accurate, while a gap under
            // one meter counts as equal.
            int accuracyDelta = (int)(newLocation.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
            boolean isFromSameProvider = equalProviders(newLocation.getProvider(), currentBestLocation.getProvider());
            // The new fix wins if it is more accurate, or newer and not less accurate, or newer,
            // at most 200 m worse and from the same provider; otherwise the current best is kept.
            return isMoreAccurate?newLocation:(isNewer && !isLessAccurate?newLocation:(isNewer && !isSignificantlyLessAccurate && isFromSameProvider?newLocation:currentBestLocation));
         }
      }
   }

   public static int packArgb(float a, float r, float g, float b) {
      // Each channel in 0..1 is scaled to 0..255 and rounded by adding 0.5, so 0.5 becomes 128;
      // alpha fills the top byte, so opaque colours come out negative.
      return (int)(a * 255.0F + 0.5F) << 24 | (int)(r * 255.0F + 0.5F) << 16 | (int)(g * 255.0F + 0.5F) << 8 | (int)(b * 255.0F + 0.5F);
   }

   // Largest value of config attribute 12332 over all EGL configs, at least 2048; cached after the first call.
   public static int getMaxTextureSize() {
      // The first call initialises the default EGL display, scans its configs and terminates it
      // again; later calls only read the cache.
      if(maxTextureSize < 0) {
         EGL10 egl = (EGL10)EGLContext.getEGL();
         EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
         int[] version = new int[2];
         egl.eglInitialize(display, version);
         int[] numConfigs = new int[1];
         // With a null array this call only reports how many configs exist, which sizes the array
         // for the second call.
         egl.eglGetConfigs(display, (EGLConfig[])null, 0, numConfigs);
         EGLConfig[] configs = new EGLConfig[numConfigs[0]];
         egl.eglGetConfigs(display, configs, configs.length, numConfigs);
         int[] textureSize = new int[1];
         int maximumTextureSize = 0;

         for(int i = 0; i < numConfigs[0]; ++i) {
            egl.eglGetConfigAttrib(display, configs[i], 12332, textureSize);
            if(maximumTextureSize < textureSize[0]) {
               maximumTextureSize = textureSize[0];
            }
         }

         egl.eglTerminate(display);
         // The 2048 floor also applies when no configs are reported and the loop never runs.
         maxTextureSize = Math.max(maximumTextureSize, 2048);
      }

      return maxTextureSize;
   }

   private static String stackTraceOf(Throwable exception){
      // -1 disables the line limit in formatStackTrace, so every frame is printed.
      return formatStackTrace(exception.getStackTrace(),-1);
   }

   private static String formatStackTrace(StackTraceElement[] stackTrace , int maxLines) {
      final StringBuilder sb = new StringBuilder();
      int i = 0;
      for (StackTraceElement el : stackTrace) {
         // Only a positive maxLines limits output. Each frame becomes an indented "at" line ending
         // in CRLF.
         if(maxLines>0 && i>=maxLines) {
            break;
         }else {
            sb.append("       at ");
            sb.append(el.toString());
            sb.append("\r\n");
            i++;
         }
      }
      return sb.toString();
   }

   public static String describeException(IOException e){
      int max_deep=2;
      String ret="";
      Throwable thr = e;
      // At most two throwables are recorded, the exception and its direct cause: max_deep drops to
      // 1 after the first and to 0 after the second.
      while(thr!=null && max_deep>0){
         ret += "\r\n"+thr.toString()+"\r\n"+stackTraceOf(thr);
         Throwable cause=thr.getCause();
         // A cause that is the throwable itself ends the walk instead of repeating it.
         if((cause==null)||(cause==thr)){
            thr = null;
         }else{
            thr = cause;
            max_deep--;
         }
      }
      return ret;
   }

   private static boolean equalProviders(String provider1, String provider2) {
      // Two null providers count as equal; a null and a non-null one do not.
      return provider1 == null?provider2 == null:provider1.equals(provider2);
   }

   public static void log(LogSink logSink, String message){
	      // A null sink or message is dropped without error; every message goes out at Level.INFO.
	      if(logSink!=null && message!=null) {
	    	  logSink.write(Level.INFO, message);
	      }
   }

   public static void insetRect(RectF rect, float distance){
      // Moves each edge inward: (0, 0, 100, 50) inset by 10 becomes (10, 10, 90, 40); a negative
      // distance enlarges the rect.
      rect.left += distance;
      rect.top += distance;
      rect.right -= distance;
      rect.bottom -= distance;
   }
}
