// Stand-in for CameraX's androidx.camera.core.ImageInfo (CameraX is not served): what is known about a captured image.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
