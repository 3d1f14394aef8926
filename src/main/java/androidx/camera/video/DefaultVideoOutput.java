package androidx.camera.video;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.Timebase;

public final class DefaultVideoOutput implements VideoOutput {
    @Override
    public final void a(SurfaceRequest request) {
        request.E();
    }

    @Override
    public Observable b() {
        return VideoOutputDefaults.getStreamInfo(this);
    }

    @Override
    public void c(VideoOutput.SourceState state) {
        VideoOutputDefaults.onSourceStateChanged(this, state);
    }

    @Override
    public void d(SurfaceRequest request, Timebase timebase) {
        VideoOutputDefaults.onSurfaceRequested(this, request, timebase);
    }

    @Override
    public VideoCapabilities e(CameraInfo info) {
        return VideoOutputDefaults.getSupportedCapabilities(this, info);
    }

    @Override
    public Observable f() {
        return VideoOutputDefaults.getSourceState(this);
    }
}
