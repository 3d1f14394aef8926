/*
 * Receives a coroutine's result through resumeWith and exposes the context it runs in.
 */
package coroutine;

public interface Continuation {
    CoroutineContext getContext();

    void resumeWith(Object result);
}
