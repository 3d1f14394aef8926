/*
 * A delayed task posted by FadeListener that calls spinView on the listener's fragment, passing
 * the listener's view.
 */
package app.web;

class FadeRunnable implements Runnable {
    final FadeListener listener;

    FadeRunnable(FadeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.mapFragment.spinView(listener.view);
    }
}
