/*
 * The context with no elements, shared as the single INSTANCE. fold returns the initial value
 * untouched, get returns null, plus returns the other context as is, and minusKey returns this
 * same empty context. Null arguments are rejected before any of these run.
 */
package coroutine;

import app.functional.BiFunction;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    private EmptyCoroutineContext() {
    }

    @Override
    public Object fold(Object initial, BiFunction operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        return initial;
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return context;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }
}
