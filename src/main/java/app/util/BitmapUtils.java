/*
 * Turns a captured image into a Bitmap, combines a screen bitmap with an optional overlay, and
 * writes bitmaps to disk as JPEG. A typical flow decodes a frame with toBitmap, passes it through
 * rotateAndOverlay, and saves the result with saveJpeg. The methods share no state and can be
 * called in any order.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.Image;

import app.featureconfig.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public abstract class BitmapUtils
{

	   /**
	    * Create a Bitmap from the {@link Image}.
	    */
	   public static Bitmap toBitmap(Image image)
	   {
	      // Only the first plane is read and decoded with BitmapFactory, so the image must hold
	      // compressed data such as JPEG; if the bytes cannot be decoded the result is null.
	      ByteBuffer buffer = image.getPlanes()[0].getBuffer();
	      ((Buffer) buffer).position(0);
	      byte[] data = new byte[buffer.capacity()];
	      buffer.get(data);
	      return BitmapFactory.decodeByteArray(data, 0, data.length, null);
	   }


	public static Bitmap rotateAndOverlay(Bitmap bitmapScreen, int rotation, Bitmap bitmapOverlay)
	{

		Bitmap toSave = null;
			if (rotation != 0) {
				AppLog.logInfo("rotate bitmap " + rotation);
				// Rotation comes first so the overlay is scaled against the final width; for 90 or
				// 270 degrees the width and height swap.
				bitmapScreen = rotate(bitmapScreen, rotation);
			}

			AppLog.logInfo(String.format(Locale.getDefault(), "bitmap screen width %d height %d", bitmapScreen.getWidth(), bitmapScreen.getHeight()));
			if (bitmapOverlay != null) {
				AppLog.logInfo(String.format(Locale.getDefault(), "bitmap overlay width %d height %d", bitmapOverlay.getWidth(), bitmapOverlay.getHeight()));
			}

			if (bitmapOverlay != null && bitmapOverlay.getWidth() != bitmapScreen.getWidth()) {
				// The overlay is scaled to the screen width with its aspect ratio kept. Example: a
				// 1080x1920 screen and a 540x800 overlay give scale 2.0 and an overlay of
				// 1080x1600, which covers only the top 1600 rows.
				float scale = ((float) bitmapScreen.getWidth()) / bitmapOverlay.getWidth();
				AppLog.logInfo("scaling overlay " + scale);
				int targetHeight = Math.round(scale * bitmapOverlay.getHeight());
				bitmapOverlay = Bitmap.createScaledBitmap(bitmapOverlay, bitmapScreen.getWidth(), targetHeight, true);
			}

			// The result always has the rotated screen's size and config. The overlay is drawn
			// after the screen at the top-left, so it lies on top, and any part taller than the
			// screen is cut off.
			Bitmap bmOverlay = Bitmap.createBitmap(bitmapScreen.getWidth(), bitmapScreen.getHeight(), bitmapScreen.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bitmapScreen, 0, 0, null);
			if (bitmapOverlay != null) {
				canvas.drawBitmap(bitmapOverlay, 0, 0, null);
			}
			toSave = bmOverlay;


		return toSave;
	}

	private static Bitmap rotate(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// The true flag requests filtering when the matrix transforms the pixels.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
				matrix, true);
	}

	public static void saveJpeg(Bitmap bitmap, File file, int quality) throws IOException
	{

		FileOutputStream fos = null;
		final byte[] pictureBytes;
		try
		{
			file.createNewFile();
			AppLog.logInfo("write file "+file.getAbsolutePath());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The JPEG is encoded fully in memory and then written in one call; quality is passed
			// to Bitmap.compress, which takes 0 to 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			pictureBytes = baos.toByteArray();

			fos = new FileOutputStream(file);
			fos.write(pictureBytes);
			AppLog.logInfo("write file finished");
		}
		catch (IOException | SecurityException e)
		{
			AppLog.logUnknownThrowable(e);
			// The failure is logged and then rethrown, so callers still see it; the finally block
			// closes the stream whether or not writing succeeded.
			throw e;
		}
		finally
		{
			if (fos != null)
			{
				fos.close();
			}
		}
	}

}
