/*
 * Attaches one throwable to another as suppressed through a reflectively found
 * Throwable.addSuppressed, and supplies a default random source. The reflective methods are looked
 * up once, when MethodCache is first touched, and reused on every call. If no matching
 * addSuppressed exists, suppress does nothing. Subclasses can override suppress to call the method
 * directly.
 */
package suppression;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import app.random.RandomSource;
import app.random.ThreadRandom;

import java.lang.reflect.Method;

public abstract class SuppressionBase {

    public void suppress(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = MethodCache.addSuppressedMethod;
            // A null method means the lookup found no addSuppressed taking a single Throwable, so
            // the call is skipped.
            if (method != null) {
                method.invoke(cause, new Object[]{exception});
            }
        } catch (Throwable thrown) {
            // Failures, including a null argument or the exception thrown by invoke, are rethrown
            // unchanged. The throw keyword only satisfies the compiler, since sneakyThrow never
            // returns.
            throw sneakyThrow(thrown);
        }
    }

    public RandomSource createRandomSource() {
        return new ThreadRandom();
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Static holder whose initializer runs on first access, so Throwable's public methods are
     * scanned only once.
     */
    private static final class MethodCache {
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;
        public static final MethodCache instance = new MethodCache();

        static {
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(methods);
            Method method = null;
            int length = methods.length;
            int i = 0;
            // Linear scan for the first method named addSuppressed whose only parameter type is
            // Throwable; running past the end leaves the method null.
            while (true) {
                if (i >= length) {
                    method = null;
                    break;
                }
                Method candidate = methods[i];
                if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                    String expressionText = "getParameterTypes(...)";
                    Class[] parameterTypes = candidate.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, expressionText);
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull((Object[]) parameterTypes), Throwable.class)) {
                        method = candidate;
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = method;
            // getSuppressed is matched by name alone, and the first match is taken.
            Method foundGetter = null;
            for (Method current : methods) {
                if (Intrinsics.areEqual(current.getName(), "getSuppressed")) {
                    foundGetter = current;
                    break;
                }
            }
            getSuppressedMethod = foundGetter;
        }
    }
}
