// Stand-in for CameraX's androidx.camera.core.ImageCapture (CameraX is not served). The cameras here are plain devices:
// takePicture hands the callback a JPEG picture of the camera's sensor size (1280x960, plain colour with a dark bar on the
// side that is up), with the rotation a phone camera reports (sensor mounted at 90 degrees at the back, 270 at the front).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.media.Image;
import android.os.SystemClock;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * takePicture draws a picture rather than reading the camera: always 1280x960, a flat colour with
 * a dark bar, whichever camera is bound. CameraX delivers the frame the camera actually captured.
 */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_INVALID_CAMERA = 4;

    static final int SENSOR_WIDTH = 1280;
    static final int SENSOR_HEIGHT = 960;

    private final int captureMode;
    /**
     * The flash mode is kept, but nothing in this stub reads it; CameraX uses it to control the
     * flash during capture.
     */
    private final int flashMode;
    private int targetRotation;

    ImageCapture(int captureMode, int flashMode, int targetRotation) {
        this.captureMode = captureMode;
        this.flashMode = flashMode;
        this.targetRotation = targetRotation;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        CameraSelector camera = getCamera();
        if (camera == null) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera [" + this + "]", null)));
            return;
        }
        boolean front = camera.getLensFacing() == CameraSelector.LENS_FACING_FRONT;
        // Fixed sensor orientations, whereas CameraX uses the bound camera's own. With ROTATION_0
        // the back camera gives (90 - 0 + 360) % 360 = 90 and the front gives (270 + 0) % 360 =
        // 270.
        int sensorOrientation = front ? 270 : 90;
        int targetDegrees = surfaceRotationToDegrees(targetRotation);
        int rotationDegrees = front ? (sensorOrientation + targetDegrees) % 360
                : (sensorOrientation - targetDegrees + 360) % 360;
        executor.execute(() -> {
            byte[] jpeg;
            try {
                jpeg = takeJpeg(front, rotationDegrees);
            } catch (RuntimeException e) {
                callback.onError(new ImageCaptureException(ERROR_UNKNOWN, "Capture failed", e));
                return;
            }
            callback.onCaptureSuccess(new CapturedImageProxy(
                    new JpegImage(jpeg, SENSOR_WIDTH, SENSOR_HEIGHT, SystemClock.elapsedRealtimeNanos()), rotationDegrees));
        });
    }

    private static int surfaceRotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The plain picture: a light background, a dark bar on the edge that is up once turned by rotationDegrees. */
    private byte[] takeJpeg(boolean front, int rotationDegrees) {
        Bitmap bitmap = Bitmap.createBitmap(SENSOR_WIDTH, SENSOR_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(front ? Color.rgb(200, 220, 240) : Color.rgb(210, 235, 200));
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        int bar = SENSOR_HEIGHT / 8;
        switch (rotationDegrees) {
            case 90:
                canvas.drawRect(0, 0, bar, SENSOR_HEIGHT, paint);
                break;
            case 180:
                canvas.drawRect(0, SENSOR_HEIGHT - bar, SENSOR_WIDTH, SENSOR_HEIGHT, paint);
                break;
            case 270:
                canvas.drawRect(SENSOR_WIDTH - bar, 0, SENSOR_WIDTH, SENSOR_HEIGHT, paint);
                break;
            default:
                canvas.drawRect(0, 0, SENSOR_WIDTH, bar, paint);
                break;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, captureMode == CAPTURE_MODE_MAXIMIZE_QUALITY ? 95 : 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        private int captureMode = CAPTURE_MODE_MINIMIZE_LATENCY;
        private int flashMode = FLASH_MODE_OFF;
        private int targetRotation = Surface.ROTATION_0;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode, flashMode, targetRotation);
        }
    }

    /** A JPEG image with its bytes in its one plane, as ImageCapture delivers it. */
    private static final class JpegImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        JpegImage(byte[] jpeg, int width, int height, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    private static final class CapturedImageProxy implements ImageProxy {
        private final Image image;
        private final int rotationDegrees;

        CapturedImageProxy(Image image, int rotationDegrees) {
            this.image = image;
            this.rotationDegrees = rotationDegrees;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> rotationDegrees;
        }

        @Override
        public void close() {
            image.close();
        }
    }
}
