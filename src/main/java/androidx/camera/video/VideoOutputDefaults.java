/*
 * Static default behaviour for any VideoOutput: it reports VideoCapabilities.EMPTY, a source state
 * that is a constant observable holding null, and stream info from
 * StreamInfo.ALWAYS_ACTIVE_OBSERVABLE; it ignores source state changes.
 */
package androidx.camera.video;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.Timebase;

public abstract class VideoOutputDefaults {
    public static VideoCapabilities getSupportedCapabilities(VideoOutput output, CameraInfo info) {
        return VideoCapabilities.EMPTY;
    }

    public static Observable getSourceState(VideoOutput output) {
        return ConstantObservable.withValue(null);
    }

    public static Observable getStreamInfo(VideoOutput output) {
        return StreamInfo.ALWAYS_ACTIVE_OBSERVABLE;
    }

    public static void onSourceStateChanged(VideoOutput output, VideoOutput.SourceState state) {
    }

    public static void onSurfaceRequested(VideoOutput output, SurfaceRequest request, Timebase timebase) {
        // The timebase is dropped here, so the output receives only the request, through its
        // single-argument overload.
        output.onSurfaceRequested(request);
    }
}
