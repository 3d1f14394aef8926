/*
 * Shows a full-screen interstitial image using the splash screen's timing, tap and finish
 * handling, and adds an optional link and a delayed close button. The intent supplies the image ID
 * and an optional link. initContent looks up the image file, records a view, shows the image and
 * then lays out the close button. A tap on an image that has a link records a click and returns
 * the link as the result, while closing returns no link. After finishing, the ad manager moves on
 * to the next interstitial.
 */
package de.teldatix.android.eyeguidecf.activities;

import app.util.AnalyticsTracker;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import de.teldatix.android.eyeguidecf.R;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import java.io.File;

import app.content.AdManager;

public class InterstitialActivity extends SplashActivity {

  private String interstitialId;

  private ImageView linkView;
  private Button closeButton;

  private String link;

  /**
   * Posted with the close delay and removed in finishWithResult, so it does not run after the
   * screen has finished.
   */
  private Runnable showCloseButtonTask = new Runnable() {
    @Override
    public void run() {
      closeButton.setVisibility(View.VISIBLE);
    }
  };

  private void setupCloseButton() {
    // Without a link the whole close-button setup is skipped, and the button gets no listener.
    if (TextUtils.isEmpty(link)) {
      return;
    }

    int closeDelay = FeatureConfig.getInterstitialCloseButtonDelay();
    int buttonPos = FeatureConfig.getInterstitialCloseButtonLocation();

    // Both settings must be non-negative for the delayed button, so a delay of 3 posts the task
    // after 3000 ms.
    if (closeDelay >= 0 && buttonPos >= 0) {
      // hide link view and show the close button after the delay
      linkView.setVisibility(View.GONE);

      Handler handler = dismissHandler;
      if (handler != null) {
        handler.postDelayed(showCloseButtonTask, closeDelay * 1000);
      }
    }
    if (buttonPos >= 0) {
      ConstraintLayout layout = findViewById(R.id.contentLayout);

      ConstraintSet cSet = new ConstraintSet();
      cSet.clone(layout);
      // The location is a percentage of the free width: 0 puts the button at the start edge, 50
      // centres it and 100 puts it at the end edge.
      cSet.setHorizontalBias(R.id.closeView, buttonPos * 0.01f);
      cSet.applyTo(layout);
    }

    closeButton.setAlpha(0.9f);
    closeButton.setOnClickListener(this::onCloseClick);
  }

  private void onCloseClick(View closeView) {
    dismiss();
  }

  private void onLinkClick(View imageView) {
    if (dismissHandler != null) {
      onContentClick();
    }
  }

  @Override
  protected void finishWithResult(String url) {
    Handler handler = dismissHandler;
    // The parent sets dismissHandler to null, so only the first call finishes the screen and
    // advances the interstitial. Later calls do nothing.
    if (handler != null) {
      handler.removeCallbacks(showCloseButtonTask);
      super.finishWithResult(url);
      if (!appNotReady) {
        AdManager.getInstance().nextInterstitial();
      }
    }
  }

  @Override
  protected void initContent() {
    Intent i = getIntent();
    interstitialId = i.getStringExtra("id");
    File splash = AdManager.getInstance().getInterstitialFile(interstitialId);
    link = i.getStringExtra("link");

    closeButton = findViewById(R.id.closeView);
    linkView = findViewById(R.id.linkView);
    if (!TextUtils.isEmpty(link)) {
      linkView.setVisibility(View.VISIBLE);
      linkView.setOnClickListener(this::onLinkClick);
    }

    if (TextUtils.isEmpty(interstitialId)) {
      AppLog.logError("no interstitial ID given");
    } else {
      AnalyticsTracker.getInstance().trackInterstitialView(interstitialId);
    }

    showImage(splash, false);
    setupCloseButton();
  }

  @Override
  protected void onContentClick() {
    if (!TextUtils.isEmpty(link)) {
      AnalyticsTracker.getInstance().trackInterstitialClick(interstitialId);
    }
    finishWithResult(link);
  }

}
