/*
 * Builds a vertical LinearLayout in code with two children: a bold 16sp title TextView and,
 * beneath it, a thin divider that starts hidden. Every setter only reaches into those two
 * children, so init must have run first, and both constructors call it.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The header of a section of a detail page: its title, with a divider line below if asked.
 */
public class SectionHeaderView extends LinearLayout {

    private TextView titleView;
    private View dividerView;

    public SectionHeaderView(Context context) {
        super(context);
        init(context);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        dividerView = new View(context);
        // The divider copies the title's text colour once, at creation; changing the title colour
        // later does not recolour the line.
        dividerView.setBackgroundColor(titleView.getCurrentTextColor());
        dividerView.setVisibility(GONE);
        // One dp converted to pixels and truncated, but never under 1 px, so the line stays
        // visible on low-density screens (a 0.75 scale gives 0, raised to 1).
        int height = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        addView(dividerView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void setText(CharSequence text) {
        titleView.setText(text);
    }

    public void setTitle(CharSequence text, TextView.BufferType type) {
        titleView.setText(text, type);
    }

    public CharSequence getText() {
        return titleView.getText();
    }

    public void setDividerLine(boolean visible) {
        dividerView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Only the title is padded, so the divider still spans the full width of the header.
     */
    public void setHeaderPadding(int left, int top, int right, int bottom) {
        titleView.setPadding(left, top, right, bottom);
    }
}
