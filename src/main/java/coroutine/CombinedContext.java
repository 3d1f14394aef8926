package coroutine;

import app.functional.BiFunction;

/**
 * A context of two or more elements: the context on the left plus one element (as kotlin.coroutines.CombinedContext).
 */
final class CombinedContext implements CoroutineContext {
    private final CoroutineContext left;
    private final Element element;

    CombinedContext(CoroutineContext left, Element element) {
        this.left = left;
        this.element = element;
    }

    /** The elements of {@code context} added to {@code base}; an element replaces the one of {@code base} under the same key. */
    static CoroutineContext combine(CoroutineContext base, CoroutineContext context) {
        if (context == EmptyCoroutineContext.INSTANCE) {
            return base;
        }
        return (CoroutineContext) context.fold(base, (acc, added) -> {
            Element element = (Element) added;
            CoroutineContext removed = ((CoroutineContext) acc).minusKey(element.getKey());
            return removed == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(removed, element);
        });
    }

    @Override
    public Object fold(Object initial, BiFunction operation) {
        return operation.apply(left.fold(initial, operation), element);
    }

    @Override
    public Element get(Key key) {
        Element found = element.get(key);
        return found != null ? found : left.get(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return combine(this, context);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        if (element.get(key) != null) {
            return left;
        }
        CoroutineContext newLeft = left.minusKey(key);
        if (newLeft == left) {
            return this;
        }
        return newLeft == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(newLeft, element);
    }
}
