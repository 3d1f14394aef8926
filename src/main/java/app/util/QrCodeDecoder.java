/*
 * Reads an image from a content URI and looks for a QR code in it, returning the decoded text or
 * null. decodeFromUri first reads only the image bounds to pick a power-of-two sample size, then
 * decodes the bitmap and passes it to decodeBitmap. decodeBitmap turns the pixels into luminance
 * and runs a reader limited to QR codes. When memory runs out or no code is found, the sample size
 * is doubled and the image is decoded again, for at most three tries.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import app.featureconfig.AppLog;

public abstract class QrCodeDecoder {

    public static String decodeFromUri(Context context, Uri uri) throws FileNotFoundException {
        InputStream inputStream;
        BitmapFactory.Options options = new BitmapFactory.Options();
        inputStream = context.getContentResolver().openInputStream(uri);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        AppLog.logInfo("image size: " + options.outWidth + "x" + options.outHeight);
        // Worked example: a 4000x3000 image has 12,000,000 pixels, which exceeds the 7,864,320
        // limit, so sampleSize doubles once to 2 and the decoded bitmap has about 3,000,000
        // pixels.
        int size = options.outWidth * options.outHeight;
        int target = 7864320;
        int sampleSize = 1;
        while ((size / (sampleSize * sampleSize)) > target) {
            sampleSize <<= 1;
        }
        Bitmap bitmap;
        String content = null;
        int attempts = 0;
        // Bounds mode must be switched off before the real decode, and the stream used for the
        // bounds has already been read, so each attempt opens a fresh stream.
        options.inJustDecodeBounds = false;
        options.outWidth = 0;
        options.outHeight = 0;
        while ((content == null) && attempts < 3) {
            inputStream = context.getContentResolver().openInputStream(uri);
            try {
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (OutOfMemoryError e) {
                AppLog.logInfo("OOM in decodeStream - sample size " + sampleSize);
                sampleSize <<= 1;
                System.gc();
                attempts++;
                continue;
            }
            // A null bitmap means the image could not be decoded at all, and a smaller size would
            // not help, so the loop stops and null is returned.
            if (bitmap != null) {
                AppLog.logInfo("decode bitmap - width " + bitmap.getWidth() + " height " + bitmap.getHeight() + " sampleSize " + sampleSize);
                try {
                    content = decodeBitmap(bitmap);
                    if (content == null) {
                        sampleSize <<= 1;
                    }
                } catch (OutOfMemoryError e) {
                    AppLog.logInfo("OOM in decodeQrCode - sample size " + sampleSize);
                    sampleSize <<= 1;
                    System.gc();
                } finally {
                    // The bitmap is recycled after every attempt, whether or not a code was found,
                    // before a smaller one is decoded.
                    bitmap.recycle();
                }
            } else {
                break;
            }
            attempts++;
        }
        return content;
    }

    public static String decodeBitmap(Bitmap bitmap) {
        QRCodeReader reader = new QRCodeReader();
        Map<DecodeHintType, Object> hints = new Hashtable<>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // TRY_HARDER makes the reader spend more time on each image so that it can find codes that
        // are harder to read.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result = null;
        try {
            result = reader.decode(binaryBitmap, hints);
        } catch (ReaderException e) {
            // A missing or unreadable code is logged and yields null; reset clears the reader's
            // state in either case.
            AppLog.logInfoSource(QrCodeDecoder.class, "Error decoding bitmap");
        } finally {
            reader.reset();
        }
        return result != null ? result.getText() : null;
    }

}
