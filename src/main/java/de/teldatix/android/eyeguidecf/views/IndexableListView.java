package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.touch.TouchAdapter;
import app.touch.TouchListener;

/**
 * The list of the browse pages: fast scrolling over the section index of its adapter, and, for adapters that
 * support it ({@link TouchAdapter}), rows that can be dragged to a new place.
 */
public class IndexableListView extends ListView implements TouchListener {

    private boolean dragSortEnabled;
    private View draggedRow;

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TouchAdapter touchAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof TouchAdapter ? (TouchAdapter) adapter : null;
    }

    /** Lets the rows of a {@link TouchAdapter} be dragged by their handle. */
    public void enableDragSort() {
        dragSortEnabled = true;
        if (touchAdapter() != null) {
            touchAdapter().setTouchListener(this);
        }
    }

    public void disableDragSort() {
        dragSortEnabled = false;
        draggedRow = null;
        if (touchAdapter() != null) {
            touchAdapter().setTouchListener(null);
            touchAdapter().reset();
        }
    }

    // a row's handle was touched: the row follows the finger until it is let go
    @Override
    public void onTouch(View view, MotionEvent event) {
        if (dragSortEnabled) {
            draggedRow = view;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedRow == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                draggedRow.setTranslationY(event.getY() - draggedRow.getTop() - draggedRow.getHeight() / 2f);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedRow.setTranslationY(0);
                TouchAdapter adapter = touchAdapter();
                if (adapter != null) {
                    adapter.hitTest((int) event.getX(), (int) event.getY());
                }
                draggedRow = null;
                return true;
            default:
                return true;
        }
    }
}
