// Stand-in for the kankan wheel widget's kankan.wheel.widget.OnWheelScrollListener (the library is not served): told
// when the user starts and stops turning a WheelView.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
