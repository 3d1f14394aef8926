package app.ui.list;

import android.content.Context;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A wheel adapter whose items are shown by their titles.
 */
public abstract class IndexedAdapter extends AbstractWheelTextAdapter {

    private int prefetchCount;

    protected IndexedAdapter(Context context) {
        super(context);
    }

    /** Number of items the wheel prepares beyond the visible ones. */
    protected void setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
    }

    public abstract int getCount();

    protected abstract CharSequence getTitle(int position);

    @Override
    public int getItemsCount() {
        return getCount();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return getTitle(index);
    }
}
