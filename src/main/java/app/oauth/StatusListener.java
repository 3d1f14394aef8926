package app.oauth;

/**
 * Progress of an export: items pending, a running step, items done or failed.
 */
public interface StatusListener {

    void onPending(int count);

    void onRunning(int status);

    void onDone(int count);

    void onFailed(int count);
}
