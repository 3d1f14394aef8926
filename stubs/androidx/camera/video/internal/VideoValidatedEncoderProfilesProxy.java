// Stand-in for CameraX's androidx.camera.video.internal.VideoValidatedEncoderProfilesProxy (CameraX is not served); only
// named by the androidx/camera/video copies.
package androidx.camera.video.internal;

public abstract class VideoValidatedEncoderProfilesProxy {
}
