// Stand-in for CameraX's androidx.camera.video.VideoOutput (CameraX is not served); only as far as the first commit's
// androidx/camera/video copies (DefaultVideoOutput, VideoOutputDefaults) need it.
package androidx.camera.video;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.Timebase;

public interface VideoOutput {
    void onSurfaceRequested(SurfaceRequest request);

    void onSurfaceRequested(SurfaceRequest request, Timebase timebase);

    Observable<StreamInfo> getStreamInfo();

    Observable<?> getMediaSpec();

    void onSourceStateChanged(SourceState sourceState);

    VideoCapabilities getMediaCapabilities(CameraInfo cameraInfo);

    enum SourceState {
        ACTIVE_STREAMING,
        ACTIVE_NON_STREAMING,
        INACTIVE
    }
}
