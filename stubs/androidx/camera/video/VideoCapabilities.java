// Stand-in for CameraX's androidx.camera.video.VideoCapabilities (CameraX is not served); only the EMPTY value the
// androidx/camera/video copies use.
package androidx.camera.video;

public interface VideoCapabilities {
    VideoCapabilities EMPTY = new VideoCapabilities() {
    };
}
