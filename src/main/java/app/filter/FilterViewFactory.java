/*
 * Maps filter list items to four row kinds: root filter entries get the clear row, nested entries
 * the check row, and text and toggle filters their own rows. For each kind it supplies a layout
 * and a view-tag key. createHolder stores the holder in the view's tag, so a recycled view reuses
 * it. Unknown items, types and keys yield -1, and an unknown type yields a null holder.
 */
package app.filter;

import android.view.View;

import app.list.BaseItemFactory;
import app.list.BaseItemHolder;
import app.model.Item;

import de.teldatix.android.eyeguidecf.R;

final class FilterViewFactory extends BaseItemFactory
{
    public FilterViewFactory()
    {
       
    }

    @Override
    public int getItemType(Item entity)
    {
        // 0: root entry, 1: text filter, 2: nested entry, 3: toggle filter
        if (entity instanceof FilterEntry)
        {
            FilterEntry e = (FilterEntry)entity;
            // isRoot holds only without a parent, so entries from fromTheme or copy become type 0,
            // while children built by populateChildren become type 2.
            return e.isRoot() ? 0 : 2;
        }
        else if (entity instanceof TextFilter)
        {
            return 1;
        }
        else if (entity instanceof ToggleFilter)
        {
            return 3;
        }

        return -1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 4;
    }
    
    /**
     * Types 2 and 3 share one layout and, in getTagKey, one tag key.
     */
    @Override
    public int getLayoutResource(int type)
    {
        switch(type)
        {
        case 0:
            return R.layout.row_filter_clear;
        case 2:
            return R.layout.row_filter_action;
        case 1:
            return R.layout.row_filter_text;
        case 3:
            return R.layout.row_filter_action;
        }
        return -1;
    }

    @Override
    public boolean isTypeEnabled(int type)
    {
        // Returns false for every type, so no row is enabled as a list item; input comes from the
        // widgets inside the holders.
        return false;
    }

    @Override
    protected BaseItemHolder createHolder(int type, View view)
    {   
        BaseItemHolder holder = null;
        int key = getTagKey(type);
        Object tag = view.getTag(key);

        switch(type)
        {
        case 0:
            // Creates and tags a holder on the view's first use; later binds of the same view
            // reuse it.
            if (tag == null || !(tag instanceof FilterClearViewHolder))
            {
                holder = new FilterClearViewHolder(view);
                view.setTag(key, holder);
            }
            else
            {
                holder = (FilterClearViewHolder)tag;
            }
            break;
        // The instanceof check matters because types 2 and 3 share a tag key: a view last tagged
        // with the other holder type gets a new holder that replaces the tag.
        case 2:
            if (tag == null || !(tag instanceof FilterCheckViewHolder))
            {
                holder = new FilterCheckViewHolder(view);
                view.setTag(key, holder);
            }
            else
            {
                holder = (FilterCheckViewHolder)tag;
            }
            break;
        case 1:
            if (tag == null || !(tag instanceof TextFilterHolder))
            {
                holder = new TextFilterHolder(view);
                view.setTag(key, holder);
            }
            else
            {
                holder = (TextFilterHolder)tag;
            }
            break;

        case 3:
            if (tag == null || !(tag instanceof ToggleFilterHolder))
            {
                holder = new ToggleFilterHolder(view);
                view.setTag(key, holder);
            }
            else
            {
                holder = (ToggleFilterHolder)tag;
            }
            break;
        }

        return holder;
    }

    /**
     * The key under which createHolder stores each type's holder in the view's tags.
     */
    public int getTagKey(int type)
    {
        switch(type)
        {
        case 0:
            return R.id.clear_holder_id;
        case 2:
            return R.id.filter_action_id;
        case 1:
            return R.id.text_filter_id;
        case 3:
            return R.id.filter_action_id;
        }
        return -1;
    }
}
