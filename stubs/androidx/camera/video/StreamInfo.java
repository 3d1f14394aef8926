// Stand-in for CameraX's androidx.camera.video.StreamInfo (CameraX is not served); only the ALWAYS_ACTIVE_OBSERVABLE the
// androidx/camera/video copies use.
package androidx.camera.video;

import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.Observable;

public final class StreamInfo {
    public static final Observable<StreamInfo> ALWAYS_ACTIVE_OBSERVABLE = ConstantObservable.withValue(new StreamInfo());

    private StreamInfo() {
    }
}
