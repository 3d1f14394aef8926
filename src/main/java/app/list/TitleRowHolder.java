/*
 * Binds a stand to a title-only row: each bind hides the icon view and the container view and sets
 * only the stand's title text. The row has no image, so loadImage does nothing.
 */
package app.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.query.Stand;
import app.model.Item;

import de.teldatix.android.eyeguidecf.R;

/**
 * Zeile mit Titel
 */
public class TitleRowHolder extends ActionItemHolder {

    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageView iconView;
    private final LinearLayout container;
    private final View rootView;

    TitleRowHolder(View v) {
        super(v, 18);
        iconView = v.findViewById(R.id.icon);
        titleView = v.findViewById(R.id.title_text);
        subtitleView = v.findViewById(R.id.subtitle_text);
        container = v.findViewById(R.id.container);
        rootView = v;
    }

    @Override
    protected void loadImage(Item item) {
    }

    @Override
    public void bind(Item item) {
        Stand stand = (Stand) item;
        iconView.setVisibility(View.GONE);
        titleView.setText(stand.getTitle());
        // The container is hidden on every bind, which leaves the title as the only content this
        // method sets.
        container.setVisibility(View.GONE);
    }

}
