// Stand-in for CameraX's androidx.camera.core.impl.Timebase (CameraX is not served): the clock of frame timestamps.
package androidx.camera.core.impl;

public enum Timebase {
    UPTIME,
    REALTIME
}
