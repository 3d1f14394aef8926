package app.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * The rows of a list without its header views: positions are those of the wrapped adapter.
 */
public class HeaderOffsetAdapter extends BaseAdapter {

    private final HeaderViewListAdapter adapter;

    public HeaderOffsetAdapter(HeaderViewListAdapter adapter) {
        this.adapter = adapter;
    }

    /** Position in the wrapped adapter of the row at {@code position} of the list with its headers. */
    public int toWrappedPosition(int position) {
        return position - adapter.getHeadersCount();
    }

    private ListAdapter wrapped() {
        return adapter.getWrappedAdapter();
    }

    @Override
    public int getCount() {
        return wrapped() != null ? wrapped().getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return wrapped().getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped().getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped() != null ? wrapped().getViewTypeCount() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped().getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped().isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped().getView(position, convertView, parent);
    }
}
