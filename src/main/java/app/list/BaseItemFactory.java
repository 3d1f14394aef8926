/*
 * Builds a bound view holder for a list item. It maps the item to a view type, inflates a layout
 * or reuses the recycled view, and creates a holder through the subclass's createHolder. It then
 * notifies an optional listener, colors expanded entities and finally binds the item. Subclasses
 * supply the type mapping, the layouts and the holder construction.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.model.BaseEntity;
import app.model.Item;
import app.util.FontUtils;

/**
 * Abstract base-implementation of a {@link ItemFactory}.
 */
public abstract class BaseItemFactory implements ItemFactory {

    protected LayoutInflater inflater;

    protected ItemBoundListener listener = null;

    @Override
    public void setItemBoundListener(ItemBoundListener listener) {
        this.listener = listener;
    }

    @Override
    public BaseItemHolder getView(Item item, View convertView, ViewGroup parent) {
        BaseItemHolder holder = null;
        View rootView = null;
        final int type = getItemType(item);
        if (type == -1) {
            throw new RuntimeException("Undefined entity type " + item.getClass().toString());
        }

        // Fonts are applied only to freshly inflated views, since a recycled convertView already
        // had them applied.
        if (convertView == null) {
            rootView = inflateView(getLayoutResource(type), parent);

            FontUtils.applyFont(rootView);
        } else {
            rootView = convertView;
        }

        holder = createHolder(type, rootView);
        if (holder == null) {
            throw new RuntimeException("item is null probably Undefined entity type");
        }

        if (listener != null) {
            listener.onItemBound(holder, rootView, item);
        }

        // Only expanded BaseEntity items in a LinearLayout root are recolored: pinned ones get the
        // holder's highlight color, or light gray when that color is 0, and others become
        // transparent. Holders that set their own background in bind override this.
        if (rootView instanceof LinearLayout && item instanceof BaseEntity) {
            BaseEntity entity = (BaseEntity) item;
            if (entity.isExpanded()) {
                if (entity.isPinned()) {
                    int color = holder.getDefaultColor() != 0 ? holder.getDefaultColor() : Color.LTGRAY;
                    rootView.setBackgroundColor(color);
                } else {
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        
        // Cleared before bind so an image load still pending for an earlier item is ignored by its
        // refresher, which runs loadImage only when pendingImageItem is that same item.
        holder.pendingImageItem = null;
        holder.bind(item);

        return holder;
    }

    protected View inflateView(final int layoutResource, ViewGroup parent) {
        if (inflater == null) {
            // Cached lazily from the first parent's context; attachToRoot is false so the list
            // adds the view itself.
            inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        return inflater.inflate(layoutResource, parent, false);
    }

    protected abstract BaseItemHolder createHolder(final int type, View contentView);

}
