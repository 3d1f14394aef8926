/*
 * Bridges one day card's check events to TimelineCalendarFragment.updateCard. It carries the card,
 * its label, the activity used for color lookup, the layout params for the checked and the
 * unchecked look, and the listener that receives the event once the card has been restyled.
 */
package app.calendar;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

public final class DayCheckListener implements MaterialCardView.OnCheckedChangeListener {
    public final MaterialCardView card;
    public final TextView label;
    public final Activity activity;
    public final LinearLayout.LayoutParams selectedParams;
    public final LinearLayout.LayoutParams normalParams;
    public final MaterialCardView.OnCheckedChangeListener listener;

    public DayCheckListener(MaterialCardView card, TextView label, Activity activity, LinearLayout.LayoutParams selectedParams, LinearLayout.LayoutParams normalParams, MaterialCardView.OnCheckedChangeListener listener) {
        this.card = card;
        this.label = label;
        this.activity = activity;
        this.selectedParams = selectedParams;
        this.normalParams = normalParams;
        this.listener = listener;
    }

    @Override
    public final void onCheckedChanged(MaterialCardView view, boolean checked) {
        // view is the card whose state changed, while card is the one this listener was built for;
        // both are passed on separately.
        TimelineCalendarFragment.updateCard(card, label, activity, selectedParams, normalParams, listener, view, checked);
    }
}
