/*
 * A context key that can stand for a subtype of a base key. It records the root key of its chain
 * and converts elements through a supplied cast function; isSubKey accepts either this key or that
 * root.
 */
package coroutine;

import app.functional.Function;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractKey implements CoroutineContext.Key {
    private final Function safeCast;
    private final CoroutineContext.Key topmostKey;

    public AbstractKey(CoroutineContext.Key baseKey, Function safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Chained keys collapse to the root: for K2 built on K1, which is built on R, both K1 and
        // K2 store R.
        this.topmostKey = baseKey instanceof AbstractKey ? ((AbstractKey) baseKey).topmostKey : baseKey;
    }

    public final boolean isSubKey(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return key == this || this.topmostKey == key;
    }

    public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return (CoroutineContext.Element) this.safeCast.apply(element);
    }
}
