/*
 * Binds a Bookmark into a single-label row whose mode image shows the empty flag unless touch mode
 * is on.
 */
package app.list;

import android.view.View;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.R;

import app.help.ViewFinder;
import app.model.Item;
import app.bookmark.Bookmark;

/**
 * TextItem listItem.
 */
public final class TextItemHolder extends ActionItemHolder {

    final TextView label;

    public TextItemHolder(View itemView) {
        super(itemView, 8);
        this.label = ViewFinder.findTextView(itemView, R.id.static_ui_element_listitem_simple_label);
    }

    @Override
    protected void loadImage(Item item) {
        // TextItem does not have a loadable image
    }

    @Override
    public void bind(Item item) {
        Bookmark bookmark = (Bookmark) item;
        
        // In touch mode the handle icon set by enableTouch is left alone. bindMode is not called
        // here, so no flag icon choice or click toggling is set up.
        boolean enabled = isTouchEnabled();
        if (!enabled) {
            this.modeImage.setImageResource(R.drawable.flagicon_empty);
        }

        this.label.setText(bookmark.getLabel());
    }
}
