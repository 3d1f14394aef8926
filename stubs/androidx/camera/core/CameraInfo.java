// Stand-in for CameraX's androidx.camera.core.CameraInfo (CameraX is not served); only named by the androidx/camera/video copies.
package androidx.camera.core;

public interface CameraInfo {
}
