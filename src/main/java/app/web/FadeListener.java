/*
 * Listens for the end of an animation, then puts the view back to full opacity and, one second
 * later, asks the MapFragment to spin that same view again through a FadeRunnable.
 */
package app.web;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.view.View;

class FadeListener extends AnimatorListenerAdapter {
    final MapFragment mapFragment;
    final View view;

    FadeListener(MapFragment mapFragment, View view) {
        this.mapFragment = mapFragment;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setAlpha(1.0f);
        // The no-argument Handler uses the looper of the thread that delivers the animation
        // callback, so spinView runs on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new FadeRunnable(this), 1000);
    }
}
