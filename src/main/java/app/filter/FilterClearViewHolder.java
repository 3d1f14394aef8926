/*
 * Binds the root FilterEntry row: its title, a summary of the current selection, and a clear
 * button. The button is active only while the summary is non-empty. A click clears the whole
 * entry's selection and rebinds, so the row shows the cleared state at once.
 */
package app.filter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.help.ViewFinder;
import app.list.BaseItemHolder;
import app.model.Item;

import de.teldatix.android.eyeguidecf.R;

final class FilterClearViewHolder extends BaseItemHolder implements View.OnClickListener
{
    final TextView titleView;
    final TextView summaryView;
    final ImageView clearView;

    FilterEntry entry;

    public FilterClearViewHolder(View v)
    {
        super(v, 0);
        titleView = ViewFinder.findTextView(v, R.id.clear_title);
        summaryView = ViewFinder.findTextView(v, R.id.text_summary);
        clearView = ViewFinder.findImageView(v, R.id.image_clear);
        entry = null;
    }

    @Override
    protected void loadImage(Item e)
    {
        // we're displaying "clear" button instead of icon
    }

    @Override
    public void bind(Item e)
    {
        entry = (FilterEntry)e;
        titleView.setText(entry.getTitle());

        String summary = entry.getSummary();

        // A non-empty summary gives the clear button its selected symbol and makes it clickable.
        // Otherwise the button is reset and its listener removed, which matters because the holder
        // is reused for other entries.
        if (!TextUtils.isEmpty(summary))
        {
            summaryView.setText(summary);
            summaryView.setVisibility(View.VISIBLE);
            clearView.setOnClickListener(this);
            clearView.setClickable(true);
            clearView.setImageResource(R.drawable.symbol_clear_selected);
        }
        else
        {
            summaryView.setVisibility(View.GONE);
            summaryView.setText("");
            clearView.setImageResource(R.drawable.symbol_clear);
            clearView.setOnClickListener(null);
            clearView.setClickable(false);
        }
    }

    /**
     * Rebinds the last entry so the summary and button match its current selection; does nothing
     * before the first bind.
     */
    public void refresh()
    {
        if (entry != null)
        {
            bind(entry);
        }
    }

    /**
     * Acts only on clicks from clearView and only once an entry is bound.
     */
    @Override
    public void onClick(View v)
    {
        if (v.equals(clearView))
        {
            if (entry != null)
            {
                entry.clearSelection();
                bind(entry);
            }
        }
    }

}
