// Stand-in for the kankan wheel widget's kankan.wheel.widget.WheelView (the library is not served): a picker that shows
// the adapter's items around the current one (the current item in the middle row) and turns by dragging or tapping a
// row; it keeps the current item and tells its scrolling listeners when a turn starts and finishes.
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Each shown item is a child view in a vertical layout, and a drag or tap jumps by whole items
 * with no smooth scrolling or fling; the library's WheelView is a plain View that draws its items
 * itself and animates its turns.
 */
public class WheelView extends LinearLayout {
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private boolean scrolling;
    private boolean moved;
    private float lastY;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel(false);
        }

        @Override
        public void onInvalidated() {
            invalidateWheel(true);
        }
    };

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        invalidateWheel(true);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Makes the item current; an index outside the adapter's items is ignored. */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
            return;
        }
        // No changing listeners are told of a new current item here, whereas the library notifies
        // its OnWheelChangedListeners.
        if (index != currentItem) {
            currentItem = index;
            invalidateWheel(false);
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** Ends a turn in progress without telling the listeners. */
    public void stopScrolling() {
        scrolling = false;
        moved = false;
    }

    /** Shows the adapter's items again (after they changed); keeps the current item within them. */
    public void invalidateWheel(boolean clearCaches) {
        removeAllViews();
        int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        if (count == 0) {
            return;
        }
        for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
            View item = i >= 0 && i < count ? viewAdapter.getItem(i, null, this) : viewAdapter.getEmptyItem(null, this);
            if (item == null) {
                item = new View(getContext());
            }
            item.setAlpha(i == currentItem ? 1f : 0.5f);
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return true;
        }
        int itemHeight = Math.max(1, getHeight() / VISIBLE_ITEMS);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((event.getY() - lastY) / itemHeight);
                if (steps != 0) {
                    moved = true;
                    turnBy(-steps);
                    lastY += steps * itemHeight;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    turnBy((int) (event.getY() / itemHeight) - VISIBLE_ITEMS / 2);
                }
                finishScrolling();
                break;
            case MotionEvent.ACTION_CANCEL:
                finishScrolling();
                break;
            default:
                break;
        }
        return true;
    }

    private void turnBy(int items) {
        // Turns stop at the first and last item; the library can also be set to wrap round
        // (cyclic), which this stub lacks.
        int target = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, currentItem + items));
        if (target == currentItem) {
            return;
        }
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
        setCurrentItem(target);
    }

    private void finishScrolling() {
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        moved = false;
    }
}
