package coroutine;

import app.functional.BiFunction;

/**
 * The app's copy of kotlin.coroutines.CoroutineContext: a set of {@link Element}s, each found under its {@link Key}.
 */
public interface CoroutineContext {

    Object fold(Object initial, BiFunction operation);

    Element get(Key key);

    CoroutineContext plus(CoroutineContext context);

    CoroutineContext minusKey(Key key);

    interface Key {
    }

    interface Element extends CoroutineContext {

        Key getKey();

        /** The behaviour of a context that holds just this one element. */
        final class DefaultImpls {
            private DefaultImpls() {
            }

            public static Object fold(Element element, Object initial, BiFunction operation) {
                return operation.apply(initial, element);
            }

            public static Element get(Element element, Key key) {
                return element.getKey() == key ? element : null;
            }

            public static CoroutineContext plus(Element element, CoroutineContext context) {
                return CombinedContext.combine(element, context);
            }

            public static CoroutineContext minusKey(Element element, Key key) {
                return element.getKey() == key ? EmptyCoroutineContext.INSTANCE : element;
            }
        }
    }
}
