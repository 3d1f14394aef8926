/*
 * Starts a coroutine from a two-argument function. It creates the coroutine with the given
 * receiver value and completion, and wraps it with the interceptor from its context. It then
 * resumes it with a Unit success so that it begins running.
 */
package coroutine;

import app.functional.BiFunction;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Result;
import kotlin.Unit;

public abstract class CoroutineStartKt {
    public static final void startCoroutine(BiFunction receiver, Object value, Continuation completion) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Continuation c = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(receiver, value, completion));
        Result.Companion companion = Result.Companion;
        c.resumeWith(Result.success(Unit.INSTANCE));
    }

}
