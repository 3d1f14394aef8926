// Stand-in for CameraX's androidx.camera.core.impl.ConstantObservable (CameraX is not served): an Observable of one fixed value.
package androidx.camera.core.impl;

public final class ConstantObservable<T> implements Observable<T> {
    private final T value;

    private ConstantObservable(T value) {
        this.value = value;
    }

    public static <U> Observable<U> withValue(U value) {
        return new ConstantObservable<>(value);
    }
}
