package app.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import app.model.BaseEntity;
import app.model.Item;
import app.model.LocalItem;
import app.touch.TouchAdapter;
import app.touch.TouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List adapter of the browse lists. Its entries are the items, with a {@link LocalItem} as the header in front of
 * each section; the item factory makes the rows. A sectioned list indexes its sections for fast scrolling.
 * While a touch listener is set (the list's drag mode), the rows show their handle, and a row let go over another
 * takes its place; the entries are the loader's, so the new order is the one its next adapter lists.
 */
public class SectionAdapter extends BaseAdapter implements SectionList, SectionIndexer, TouchAdapter {

    /** Entries with section headers; the headers make the fast-scroll index. */
    public static final int MODE_SECTIONED = 0;

    /** Entries without an index. */
    public static final int MODE_FLAT = 1;

    private final ItemFactory factory;
    private final List entries;
    private final int mode;
    private final Map labels;

    private String[] sections;
    private int[] sectionPositions;

    private TouchListener touchListener;
    private AbsListView listView;
    private View touchedRow;

    public SectionAdapter(ItemFactory factory, List entries, int mode) {
        this(factory, entries, mode, null);
    }

    /**
     * @param labels index label of each section header; a header without one is indexed by its title
     */
    public SectionAdapter(ItemFactory factory, List entries, int mode, Map labels) {
        this.factory = factory;
        this.entries = entries != null ? entries : new ArrayList();
        this.mode = mode;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, factory.getViewTypeCount());
    }

    @Override
    public int getItemViewType(int position) {
        return factory.getItemType((Item) entries.get(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return factory.isTypeEnabled(getItemViewType(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseItemHolder holder = factory.getView((Item) entries.get(position), convertView, parent);
        if (touchListener != null && holder instanceof ActionItemHolder && parent instanceof AbsListView) {
            listView = (AbsListView) parent;
            ((ActionItemHolder) holder).disableTouch();
            ((ActionItemHolder) holder).enableTouch((row, event) -> {
                touchedRow = row;
                touchListener.onTouch(row, event);
            });
        }
        return holder.getItemView();
    }

    @Override
    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
        touchedRow = null;
        notifyDataSetChanged();
    }

    @Override
    public void reset() {
        touchedRow = null;
        notifyDataSetChanged();
    }

    /** Moves the row being dragged to the place of the row at (x, y) of the list; false if nothing moved. */
    @Override
    public boolean hitTest(int x, int y) {
        if (listView == null || touchedRow == null) {
            return false;
        }
        int from = listView.getPositionForView(touchedRow);
        int to = listView.pointToPosition(x, y);
        touchedRow = null;
        if (from == AdapterView.INVALID_POSITION || to == AdapterView.INVALID_POSITION || from == to) {
            return false;
        }
        entries.add(to, entries.remove(from));
        notifyDataSetChanged();
        return true;
    }

    /** The entry with the given id, or null. */
    public Object findById(String id) {
        for (Object entry : entries) {
            if (entry instanceof Item && id != null && id.equals(((Item) entry).getId())) {
                return entry;
            }
        }
        return null;
    }

    /** Highlights {@code entity} as the selected entry (see {@link BaseItemFactory}); false if it is not listed. */
    public boolean selectEntity(BaseEntity entity) {
        boolean found = false;
        for (Object entry : entries) {
            if (entry instanceof BaseEntity) {
                boolean selected = entry.equals(entity);
                ((BaseEntity) entry).setPinned(selected);
                found |= selected;
            }
        }
        return found;
    }

    public void clearSelection() {
        for (Object entry : entries) {
            if (entry instanceof BaseEntity) {
                ((BaseEntity) entry).setPinned(false);
            }
        }
    }

    public void addItem(Item item, int position) {
        entries.add(Math.min(position, entries.size()), item);
        sections = null;
    }

    public void removeItem(int position) {
        entries.remove(position);
        sections = null;
    }

    @Override
    public void notifyDataSetChanged() {
        sections = null;
        super.notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        if (mode == MODE_FLAT) {
            return null;
        }
        if (sections == null) {
            List titles = new ArrayList();
            List positions = new ArrayList();
            for (int i = 0; i < entries.size(); i++) {
                Object entry = entries.get(i);
                if (entry instanceof LocalItem) {
                    Object label = labels != null ? labels.get(entry) : null;
                    titles.add(label != null ? label.toString() : ((LocalItem) entry).getTitle());
                    positions.add(i);
                }
            }
            sectionPositions = new int[positions.size()];
            for (int i = 0; i < sectionPositions.length; i++) {
                sectionPositions[i] = (Integer) positions.get(i);
            }
            sections = (String[]) titles.toArray(new String[titles.size()]);
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (getSections() == null || sectionPositions.length == 0) {
            return 0;
        }
        return sectionPositions[Math.max(0, Math.min(sectionIndex, sectionPositions.length - 1))];
    }

    @Override
    public int getSectionForPosition(int position) {
        if (getSections() == null) {
            return 0;
        }
        int section = 0;
        for (int i = 0; i < sectionPositions.length && sectionPositions[i] <= position; i++) {
            section = i;
        }
        return section;
    }
}
