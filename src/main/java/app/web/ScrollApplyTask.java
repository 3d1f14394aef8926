/*
 * Scrolls the view to the position stored on the client once ScrollRestoreTask finds the page
 * fully loaded.
 */
package app.web;

class ScrollApplyTask implements Runnable {
    final ScrollRestoreTask task;

    ScrollApplyTask(ScrollRestoreTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.view.scrollTo(task.webClient.scrollX, task.webClient.scrollY);
    }
}
