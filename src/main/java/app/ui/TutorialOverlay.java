/*
 * Shows a step-by-step tutorial as a full-screen tinted overlay, with a transparent circle cut out
 * around the current step's point and a WebView showing a local page named by the step's label.
 * Callers add steps with addTarget and set each step's point through getTargetList. A short tap
 * anywhere advances to the next step: it redraws the circle, loads the next page and reports the
 * step's tag. A tap on the last step marks the overlay finished and calls the close listener. If
 * the WebView's renderer dies, a new WebView is built and the current page reloaded with the same
 * padding.
 */
package app.ui;

import app.util.HtmlUtils;
import app.util.AppUris;

import app.mapview.AppUtils;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class TutorialOverlay extends LinearLayout {

    private Paint circlePaint;
    private int circleRadius;
    private CloseListener closeListener;
    private TouchListener touchListener;
    private PageFinishedListener pageListener;

    /**
     * Index into steps of the step shown; advance only moves it while a next step exists.
     */
    private int currentIndex;

    private List<Step> steps = new ArrayList<>();

    private WebView webView;
    private LinearLayout webContainer;
    /**
     * Window y of the overlay's top, used to turn step points from window to view coordinates; -1
     * until first measured or drawn.
     */
    private int anchorY = -1;
    private long touchDownTime;
    private int lastHeight;
    int marginTop;

    /**
     * URL currently in the WebView; clearing it forces the next loadCurrentUrl to load again.
     */
    private String loadedUrl;
    private boolean finished;
    /**
     * Right padding of the web container, kept so a rebuilt WebView gets the same inset.
     */
    int rightPadding;

    public TutorialOverlay(Context context) {
        super(context);
        setup();
    }

    private int getWindowY() {
        int[] position = new int[2];
        getLocationInWindow(position);
        return position[1];
    }

    private void setup() {
        steps.clear();
        // A 36dp radius, converted to pixels for this display.
        circleRadius = AppUtils.dipToPixelsWithMetrics(36, getResources().getDisplayMetrics());
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        circlePaint = new Paint();
        // A fully transparent paint with SRC_OUT clears the pixels under the circle instead of
        // painting them, so the tint shows a hole. The software layer gives the overlay its own
        // buffer for that clear.
        circlePaint.setARGB(0, 255, 0, 0);
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setBackgroundColor(FeatureConfig.getTabBarHighlightColor());

        createWebView();
    }

    private void createWebView() {
        webContainer = new LinearLayout(getContext());

        // Clickable, so taps on the page area are consumed by the overlay rather than reaching
        // views underneath.
        webContainer.setClickable(true);
        webContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        webView = new WebView(getContext());
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        HtmlUtils.configureWebView(webView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageListener != null) {
                    pageListener.onPageFinished();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                webContainer.removeView(view);
                view.destroy();
                removeView(webContainer);
                loadedUrl = null;
                createWebView();
                webContainer.setPadding(0, marginTop, rightPadding, 0);
                loadCurrentUrl();
                return true;
            }
        });

        webContainer.addView(webView);

        addView(webContainer);
    }

    private void loadCurrentUrl() {
        if (currentIndex < steps.size()) {
            AppLog.logInfo("updateWebView");
            String url = AppUris.localUri(steps.get(currentIndex).label).toString();
            // Reloads only when the URL changes, so adding steps after the first does not reload
            // the page already shown.
            if (TextUtils.isEmpty(loadedUrl) || !loadedUrl.equals(url)) {
                AppLog.logInfo("load url " + url);
                webView.loadUrl(url);
                loadedUrl = url;
            }
        }
    }

    private void addStep(Step item) {
        steps.add(item);

        loadCurrentUrl();
    }

    public void addTarget(String label, Object tag) {
        addStep(new Step(label, tag));
    }

    /**
     * Drawn after the children, so the hole cuts through the WebView as well. A point at window y
     * 500, with the overlay's top at window y 80, gives a circle centre at y 420 in the overlay.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (steps.size() > currentIndex) {
            if (anchorY == -1) {
                anchorY = getWindowY();
            }

            Point point = steps.get(currentIndex).point;
            float x = point.x;
            float y = point.y;

            canvas.drawCircle(x, y - anchorY, circleRadius, circlePaint);
        }
    }

    public void clearSteps() {
        steps.clear();
        currentIndex = 0;
        loadedUrl = null;
    }

    @NonNull
    public List<Step> getTargetList() {
        // Returns the live list, so setPoint on its steps moves the hole on the next draw.
        return steps;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Takes the overlay off the screen (it is added again when the layout is rebuilt). */
    public void detach() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * At the last step, finished is set and the close listener called only when a close listener
     * exists; otherwise the tap does nothing.
     */
    public void advance() {
        if (currentIndex < steps.size() - 1) {
            currentIndex++;
            invalidate();
            loadCurrentUrl();
            if (touchListener != null) {
                touchListener.onStepChanged(steps.get(currentIndex).tag);
            }
        } else {
            if (closeListener != null) {
                finished = true;
                closeListener.onClose();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A down followed by an up within the long-press timeout counts as a tap. The event is
        // still passed on through super, so children keep receiving it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownTime = SystemClock.uptimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_UP &&
                SystemClock.uptimeMillis() - touchDownTime < ViewConfiguration.getLongPressTimeout()) {
            advance();
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Refreshes anchorY whenever the measured height changes, since the overlay may then sit
        // at a different window position.
        if (lastHeight != getMeasuredHeight()) {
            anchorY = getWindowY();
            lastHeight = getMeasuredHeight();
        }
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
        webContainer.setPadding(0, this.marginTop, rightPadding, 0);
    }

    public void setOnCloseListener(@Nullable CloseListener listener) {
        closeListener = listener;
    }

    public void setOnTouchListener(@Nullable TouchListener listener) {
        touchListener = listener;
    }

    public void setOnWebPageFinishedListener(@Nullable PageFinishedListener l) {
        pageListener = l;
    }

    /**
     * Insets the page from the right so it spans contentWidth: a 1080 px wide overlay with
     * contentWidth 720 gets 360 px of padding. It uses the current width, so the overlay must
     * already be laid out.
     */
    public void alignToContentWidth(int contentWidth) {
        this.rightPadding = getWidth() - contentWidth;
        webContainer.setPadding(0, marginTop, this.rightPadding, 0);
    }

    /**
     * A tutorial step: the page label, the caller's tag and the target point in window
     * coordinates, which is (0, 0) until set.
     */
    public class Step {
        private String label;
        private Object tag;
        private Point point = new Point(0, 0);

        Step(String label, Object tag) {
            this.label = label;
            this.tag = tag;
        }

        public Object getTag() {
            return tag;
        }

        public void setPoint(Point point) {
            this.point = point;
        }

        /**
         * Equality uses only point and label, so steps that differ only in tag are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            Step step = (Step) obj;
            if (!point.equals(step.point))
                return false;
            return label.equals(step.label);
        }

        @Override
        public int hashCode() {
            int result = point.hashCode();
            result = 31 * result + label.hashCode();
            return result;
        }
    }

    public interface TouchListener {
        public void onStepChanged(Object tag);
    }

    public interface PageFinishedListener {
        public void onPageFinished();
    }

    public interface CloseListener {
        public void onClose();
    }
}
