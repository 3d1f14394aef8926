/*
 * A coroutine context element that carries its own key and acts as a one-entry context. getKey
 * returns the non-null key given to the constructor. fold, get, plus and minusKey all delegate to
 * CoroutineContext.Element.DefaultImpls, passing this element.
 */
package coroutine;

import app.functional.BiFunction;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractElement implements CoroutineContext.Element {
    private final CoroutineContext.Key key;

    public AbstractElement(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public Object fold(Object initial, BiFunction operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext.Key getKey() {
        return this.key;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }
}
