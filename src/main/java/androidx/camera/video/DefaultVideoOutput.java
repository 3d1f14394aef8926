package androidx.camera.video;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.Timebase;

/**
 * A VideoOutput that declines every surface it is offered; all other members fall back to the
 * shared behaviour in VideoOutputDefaults.
 */
public final class DefaultVideoOutput implements VideoOutput {
    @Override
    public final void onSurfaceRequested(SurfaceRequest request) {
        // Tells the requester that no surface will come. The timebase overload also ends up here,
        // because VideoOutputDefaults routes it back to this method.
        request.willNotProvideSurface();
    }

    @Override
    public Observable getStreamInfo() {
        return VideoOutputDefaults.getStreamInfo(this);
    }

    @Override
    public void onSourceStateChanged(VideoOutput.SourceState state) {
        VideoOutputDefaults.onSourceStateChanged(this, state);
    }

    @Override
    public void onSurfaceRequested(SurfaceRequest request, Timebase timebase) {
        VideoOutputDefaults.onSurfaceRequested(this, request, timebase);
    }

    @Override
    public VideoCapabilities getMediaCapabilities(CameraInfo info) {
        return VideoOutputDefaults.getSupportedCapabilities(this, info);
    }

    @Override
    public Observable getMediaSpec() {
        // Yields the same constant observable holding null as VideoOutputDefaults.getSourceState.
        return VideoOutputDefaults.getSourceState(this);
    }
}
