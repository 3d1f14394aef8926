// Stand-in for CameraX's androidx.camera.core.impl.Observable (CameraX is not served): a source of values of type T.
package androidx.camera.core.impl;

public interface Observable<T> {
}
