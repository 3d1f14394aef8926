/*
 * Polls the WebView until its progress reaches 100, then posts a ScrollApplyTask one millisecond
 * later. Otherwise it re-posts itself, counting attempts in the shared tries array, and gives up
 * silently after 50 retries.
 */
package app.web;

import android.webkit.WebView;

class ScrollRestoreTask implements Runnable {
    final InAppWebViewClient webClient;
    final WebView view;
    final int[] tries;

    ScrollRestoreTask(InAppWebViewClient webClient, WebView view, int[] tries) {
        this.webClient = webClient;
        this.view = view;
        this.tries = tries;
    }

    @Override
    public void run() {
        if(view.getProgress() == 100) {
            // page fully loaded: apply the scroll position shortly
            view.postDelayed(new ScrollApplyTask(this), 1);
        }
        else if(tries[0] < 50) {
            // try again later
            tries[0]++;
            // Re-posting the same instance keeps the count; starting from 0, the task runs at most
            // 51 times before stopping.
            view.post(this);
        }
    }
}
