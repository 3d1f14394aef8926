package app.list;

import android.view.View;
import android.view.ViewGroup;

import app.model.Item;

/**
 * Abstraction of responsibilities of a factory to inflate different item views, {@link Item}s
 * in general.
 */
public interface ItemFactory {

    /**
     * Returns the view-type of the given item.
     *
     * @return the view-type, or -1 if the item is not supported.
     */
    public int getItemType(Item item);

    /**
     * Returns the number of different item-views this factory supports.
     */
    public int getViewTypeCount();

    /**
     * Returns the layout resource for the given view-type.
     */
    public int getLayoutResource(int viewType);

    /**
     * convertView is a recycled row or null. The returned holder is already bound to item.
     */
    public BaseItemHolder getView(Item item, View convertView, ViewGroup parent);

    /**
     * Holds a single listener; setting another replaces it, and null removes it.
     */
    public void setItemBoundListener(ItemBoundListener listener);

    /**
     * BaseItemFactory calls it after the holder is created and before bind.
     */
    public interface ItemBoundListener {

        /**
         *
         * @param holder
         *        view holder that was created for the given {@code item}
         * @param itemView
         *        root view of the view holder
         * @param item
         *        the item being bound
         */
        void onItemBound(BaseItemHolder holder, View itemView, Item item);

    }

    /**
     * Whether the given view-type is enabled.
     *
     * @param type entity defined type
     */
    public boolean isTypeEnabled(int type);
}
