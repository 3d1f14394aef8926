/*
 * A list row showing an item's title and, for companies only, a subtitle from getDisplayValue;
 * other items hide the subtitle. Both buttons are hidden when the holder is built and appear only
 * after setIcons, and callers reach them through the two getters to attach their handlers.
 */
package app.list;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.company.Company;
import app.model.FlaggedEntity;
import app.model.Item;

import de.teldatix.android.eyeguidecf.R;

/**
 * Row of a company with its hall and stand, and two buttons that are shown once icons are set for them.
 */
public class ButtonRowHolder extends ActionItemHolder {

    private final TextView titleView;
    private final TextView subtitleView;
    private final Button firstButton;
    private final Button secondButton;

    ButtonRowHolder(View v) {
        super(v, 6);
        titleView = v.findViewById(R.id.title_text);
        subtitleView = v.findViewById(R.id.subtitle_text);
        firstButton = v.findViewById(R.id.first_button);
        secondButton = v.findViewById(R.id.second_button);
        firstButton.setVisibility(View.GONE);
        secondButton.setVisibility(View.GONE);
    }

    /**
     * Puts each icon at its intrinsic size on the button's left and shows both buttons; nothing
     * here hides them again, so a reused row keeps them visible.
     */
    public void setIcons(int firstIcon, int secondIcon) {
        firstButton.setCompoundDrawablesWithIntrinsicBounds(firstIcon, 0, 0, 0);
        firstButton.setVisibility(View.VISIBLE);
        secondButton.setCompoundDrawablesWithIntrinsicBounds(secondIcon, 0, 0, 0);
        secondButton.setVisibility(View.VISIBLE);
    }

    public Button getFirstButton() {
        return firstButton;
    }

    public Button getSecondButton() {
        return secondButton;
    }

    /**
     * Left empty, so these rows load no image.
     */
    @Override
    protected void loadImage(Item item) {
    }

    @Override
    public void bind(Item item) {
        // The cast requires every bound item to be a FlaggedEntity; any other Item throws
        // ClassCastException here.
        this.item = (FlaggedEntity) item;
        titleView.setText(item.getTitle());
        if (item instanceof Company) {
            ListItemUtils.setTextOrHide(((Company) item).getDisplayValue(), subtitleView);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        if (getModeImage() != null && !isTouchEnabled()) {
            bindMode();
        }
    }
}
