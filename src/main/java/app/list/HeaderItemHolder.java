/*
 * Binds a section header row: title and subtitle come from a PairItem's name and code, each hidden
 * when missing, and the row is made non-clickable.
 */
package app.list;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.R;

import app.model.Item;
import app.model.PairItem;

/**
 * Header for sections
 */
public class HeaderItemHolder extends BaseItemHolder {

    final RelativeLayout layout;
    final TextView titleView;
    final TextView subtitleView;

    public HeaderItemHolder(View v) {
        super(v, 16);
        titleView = (TextView) v.findViewById(R.id.header_title);
        subtitleView = (TextView) v.findViewById(R.id.header_subtitle);
        layout = (RelativeLayout) v.findViewById(R.id.header_linearlayout);
    }

    /**
     * Headers never load images, so async refreshes have nothing to draw.
     */
    @Override
    protected void loadImage(Item item) {
        // no image supported
    }

    @Override
    public void bind(Item item) {
        String title = null;
        String sub = null;

        // Items other than PairItem leave both values null, so both labels are hidden.
        if (item instanceof PairItem) {
            PairItem pair = (PairItem) item;
            title = pair.getName();
            sub = pair.getCode();
        }

        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (sub != null) {
            subtitleView.setText(sub);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        // Clearing clickability on every bind keeps a recycled row that had a click listener from
        // reacting as a header.
        if(itemView != null) {
            itemView.setClickable(false);
            itemView.setOnClickListener(null);
        }
    }
}
