/*
 * Extends the person row with an unread-message counter that replaces the mode icon when there are
 * unread messages, and keeps the row background transparent regardless of match state.
 */
package app.list;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.R;

import app.help.ViewFinder;
import app.model.Item;

/**
 * A Holder for displaying Person items with a unread message indicator
 */
public class CountItemHolder extends PersonItemHolder {

    final protected TextView countView;
    final protected ImageView iconView;

    public CountItemHolder(View v) {
        super( v , 14);

        countView = ViewFinder.findTextView(v, R.id.meeting_chat);
        // Same id as the inherited mode image, so this is that view again.
        iconView = ViewFinder.findImageView(v, R.id.static_ui_element_listitem_mode_image);
    }

    @Override
    public void bind(Item item) {
        super.bind(item);
        int unreadMessages = this.person.unreadMessages;

        // Runs after super.bind, so it overrides the mode icon visibility that bindMode set; zero
        // or negative counts show the icon.
        if(unreadMessages > 0) {
            countView.setText(Integer.toString(unreadMessages));
            countView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getBackgroundColor() {
		return Color.TRANSPARENT;
	}
}
