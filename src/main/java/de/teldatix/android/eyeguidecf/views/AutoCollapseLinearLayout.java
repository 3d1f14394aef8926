/*
 * Frame holding a linear content list and a toggle label, which hides surplus children once their
 * number exceeds a configured threshold. Pinned children are added like the others but do not
 * count toward the threshold. updateCollapse derives child visibility and the toggle's arrow and
 * text from the collapsed flag. A tap on the toggle flips that flag, notifies the listener and
 * recomputes. Adding children does not refresh the layout, so callers follow up with setState.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.teldatix.android.eyeguidecf.R;

import app.featureconfig.FeatureConfig;

import java.util.ArrayList;

public class AutoCollapseLinearLayout extends FrameLayout {

	private LinearLayout contentLayout;
	private TextView toggleView;

	private boolean collapsed = false;
	private ArrayList pinnedViews;
	private CollapseToggleListener toggleListener;

	public AutoCollapseLinearLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	/**
	 * A threshold of -1 turns collapsing off. A true collapsed flag shows every child and offers
	 * to collapse, while false hides the overflow. The expand label counts the hidden children: a
	 * threshold of 5 with 8 unpinned children gives 8 - 5 + 1 = 4.
	 */
	private void updateCollapse() {
		if (collapseThreshold != -1 && getRelevantChildCount() > collapseThreshold) {
			if (collapsed) {
				showAllChildren();
				toggleView.setVisibility(VISIBLE);
				toggleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.glow_white_arrow_right, 0);
				toggleView.setText(R.string.category_view_toggle_collapse);
			} else {
				hideOverflowChildren();
				toggleView.setVisibility(VISIBLE);
				toggleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.glow_white_arrow_left, 0);
				toggleView.setText(getContext().getString(R.string.category_view_toggle_expand, getRelevantChildCount() - collapseThreshold + 1));
			}
		} else {
			toggleView.setVisibility(GONE);
			showAllChildren();
		}
	}

	private void initViews(Context context) {
		collapseThreshold = FeatureConfig.getCategoryListMaxCount();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.eg_content_view_autocollapse_linear_view, this, true);

		contentLayout = (LinearLayout) v.findViewById(R.id.collapse_view);
		toggleView = (TextView) v.findViewById(R.id.collapse_toggle);

		toggleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCollapsed();
			}
		});
	}

	private void showAllChildren() {
		for (int i = 0; i < contentLayout.getChildCount(); i++) {

			contentLayout.getChildAt(i).setVisibility(VISIBLE);

		}
	}

	/**
	 * Counts unpinned children in order and hides every child from the point where the count
	 * reaches the threshold, including pinned children past that point. With a threshold of 5, the
	 * first four unpinned children stay visible and the rest are hidden.
	 */
	private void hideOverflowChildren() {
		int shownViews = 0;

		for (int i = 0; i < contentLayout.getChildCount(); i++) {

			if (pinnedViews == null || !pinnedViews.contains(contentLayout.getChildAt(i))) {
				shownViews++;
			}

			if (shownViews >= collapseThreshold) {
				contentLayout.getChildAt(i).setVisibility(GONE);
			} else {
				contentLayout.getChildAt(i).setVisibility(VISIBLE);
			}

			contentLayout.getChildAt(i).requestLayout();


		}
	}

	private int getRelevantChildCount() {
		if (pinnedViews != null) {
			return contentLayout.getChildCount() - pinnedViews.size();
		} else {
			return contentLayout.getChildCount();
		}
	}

	/**
	 * The toggle listener must be set before the toggle is tapped, since it is called without a
	 * null check.
	 */
	private void toggleCollapsed() {
		collapsed = !collapsed;
		toggleListener.onToggle(collapsed);
		if (!collapsed) {
			hideOverflowChildren();
		} else {
			showAllChildren();
		}
		updateCollapse();
	}

	public void addContentView(View view) {
		contentLayout.addView(view);
	}

	public void addPinnedView(View view) {
		if (pinnedViews == null) {
			pinnedViews = new ArrayList();
		}

		pinnedViews.add(view);
		addContentView(view);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateCollapse();
	}

	public void setState(boolean collapsed) {
		this.collapsed = collapsed;
		updateCollapse();
	}

	public void setToggleListener(CollapseToggleListener toggleListener) {
		this.toggleListener = toggleListener;
	}

	public static interface CollapseToggleListener {
		void onToggle(boolean collapsed);
	}

	/**
	 * Shared by all instances and overwritten from FeatureConfig whenever an instance is created;
	 * it stays -1 until then.
	 */
	public static int collapseThreshold = -1;
}
