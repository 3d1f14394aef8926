/*
 * Runs a full-screen splash that shows an image file for a fixed time, or for as long as its
 * animation lasts, and then finishes with an OK result. onCreate sets up the window and calls
 * initContent, which subclasses override, only if the app configuration is loaded. Otherwise
 * onResume hands off to the start screen. dismissHandler also works as a liveness flag:
 * finishWithResult clears it, and the tap, pause and finish paths check it. Pausing, tapping or
 * the timer all end the screen.
 */
package de.teldatix.android.eyeguidecf.activities;

import app.util.DisplayUtils;
import app.util.AnalyticsTracker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.AnimatedFileImageView;

import app.ui.TimedDrawable;

import java.io.File;

import app.content.AdManager;
import app.featureconfig.AppLog;

public class SplashActivity extends AppCompatActivity {

  /**
   * Non-null from onCreate until the first finishWithResult. After that, null marks the screen as
   * done.
   */
  protected Handler dismissHandler;
  /**
   * Set when no splash ID was given, so onResume ends the screen instead of showing anything.
   */
  protected boolean finishPending = false;
  /**
   * Set when the configuration is not loaded. onResume then starts StartActivity and closes this
   * screen.
   */
  protected boolean appNotReady = false;

  private final Runnable autoDismissTask = new Runnable() {
    @Override
    public void run() {
      dismiss();
    }
  };

  private void loadSplash(String sid, boolean forceLoad) {
    File f = AdManager.getInstance().getSplashFile(sid);
    try {
      // Tracking has its own try block, so a tracking failure is only logged and the image is
      // still shown.
      AnalyticsTracker.getInstance().trackSplashView(sid);
    } catch (Exception e) {
      AppLog.logUnknownThrowable(e);
    }

    showImage(f, forceLoad);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    // Tablets may rotate as the user allows, while phones stay in portrait.
    if (DisplayUtils.isTablet()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.activity_splash_view);

    dismissHandler = new Handler();

    if (!EyeGuideCFApp.getInstance().isConfigLoaded()) {
      AppLog.logInfo("SplashActivity called without initializing app");
      appNotReady = true;
    } else {
      initContent();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Any pause ends the splash unless it has already finished.
    if (dismissHandler != null) {
      dismiss();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (appNotReady) {
      Intent intent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), StartActivity.class);
      startActivity(intent);
      finish();
      AppLog.logInfo("calling start activity");
    } else if (finishPending) {
      // Posted to the handler, so the dismiss runs after onResume returns rather than inside it.
      dismissHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          dismiss();
        }
      }, 1);
    }
  }

  protected void dismiss() {
    finishWithResult(null);
  }

  protected void finishWithResult(String egcfLink) {
    // The auto-dismiss timer is cancelled before the handler is dropped, so it cannot fire after
    // finishing.
    dismissHandler.removeCallbacks(autoDismissTask);
    dismissHandler = null;
    Intent iResult = new Intent();
    // Callers receive status 7 and, when a link is passed, the link under egcfLink. A plain
    // dismiss passes null and sends no link.
    iResult.putExtra("status", 7);
    if (egcfLink != null) {
      iResult.putExtra("egcfLink", egcfLink);
    }
    setResult(Activity.RESULT_OK, iResult);
    finish();
    // Called after finish, so the exit uses the splash fade-out.
    overridePendingTransition(0, R.anim.splash_fade_out);
  }

  /**
   * Minimum display time in milliseconds, which subclasses can override.
   */
  protected long getDisplayDuration() {
    return 5000;
  }

  protected void initContent() {
    Intent intent = getIntent();
    String sid = intent.getStringExtra("id");
    if (TextUtils.isEmpty(sid)) {
      AppLog.logError("SplashActivity called without splash id");
      finishPending = true;
    } else {
      loadSplash(sid, false);
    }
  }

  protected void onContentClick() {
    dismiss();
  }

  protected void showImage(File image, boolean forceUpdate) {
    AnimatedFileImageView imageView = findViewById(R.id.imageView);
    // A missing file ends the screen at once and starts no timer.
    if (image == null) {
      dismiss();
    } else {
      // With forceUpdate the old image fades out, the new file is set when that fade ends, and
      // then it fades in.
      if (forceUpdate) {
        Animation fadeOut =
            AnimationUtils.loadAnimation(SplashActivity.this, android.R.anim.fade_out);
        final Animation fadeIn =
            AnimationUtils.loadAnimation(SplashActivity.this, android.R.anim.fade_in);
        fadeOut.setAnimationListener(
            new AnimationListener() {
              @Override
              public void onAnimationEnd(Animation animation) {
                imageView.setImageFile(image);
                fadeIn.setAnimationListener(
                    new AnimationListener() {
                      @Override
                      public void onAnimationStart(Animation animation) {}

                      @Override
                      public void onAnimationRepeat(Animation animation) {}

                      @Override
                      public void onAnimationEnd(Animation animation) {}
                    });
                imageView.startAnimation(fadeIn);
              }

              @Override
              public void onAnimationRepeat(Animation animation) {}

              @Override
              public void onAnimationStart(Animation animation) {}
            });
        imageView.startAnimation(fadeOut);
      } else {
        imageView.setImageFile(image);
      }

      imageView.setStripeScale(false);
      imageView.setOnClickListener(
          new OnClickListener() {
            @Override
            public void onClick(View v) {
              // Taps after the screen has finished are ignored.
              if (dismissHandler != null) {
                onContentClick();
              }
            }
          });

      // animated images stay at least as long as their own duration
      long duration = getDisplayDuration();
      // A 7000 ms animation keeps the screen up for 7000 ms, while a 3000 ms one still gets the
      // 5000 ms default.
      if (imageView.getDrawable() instanceof TimedDrawable) {
        TimedDrawable drawable = (TimedDrawable) imageView.getDrawable();
        if (drawable.getDuration() > duration) {
          duration = drawable.getDuration();
        }
      }
      dismissHandler.postDelayed(autoDismissTask, duration);
    }
  }
}
