// Stand-in for CameraX's androidx.camera.video.Quality (CameraX is not served); only the NONE value the androidx/camera/video
// copies use.
package androidx.camera.video;

public final class Quality {
    public static final Quality NONE = new Quality();

    private Quality() {
    }
}
