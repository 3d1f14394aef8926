/*
 * Shows a compact summary of a FilterState as a row of bold text labels, or a default view when
 * the filter is empty. showFilter rebuilds the labels from the state's theme titles, column
 * filters and checked toggle filters, looking up theme titles through ThemeQuery. Taps on the row,
 * its labels or its edit button report the current filter through onApply. The remove button
 * reports it through onRemove and switches back to the default view. The handler may be null, in
 * which case taps only change the view.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import app.entity.Theme;
import app.entity.ThemeQuery;
import app.featureconfig.AppLog;
import app.help.ViewFinder;
import app.model.ColumnFilter;
import app.model.ViewMode;
import app.filter.ToggleFilter;

import app.filter.FilterState;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.util.Collection;
import java.util.Map;

public final class FilterPreview extends LinearLayout {

	/**
	 * Receives the filter shown at the time of the tap, which is null after a removal.
	 */
	public interface FilterPreviewActionHandler {
		void onRemove(FilterState filter);

		void onApply(FilterState filter);
	}

	public FilterPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * The listener fields are already assigned here, because field initializers run after the
	 * super constructor and before this body. Inflating with this view as root attaches the layout
	 * and returns this view, so the click listener and background below apply to the whole
	 * preview.
	 */
	private void initViews() {
		this.currentFilter = null;
		this.actionHandler = null;

		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.eg_content_view_filter_preview, this);

		v.setOnClickListener(this.applyClickListener);

		// use the theme's selectable background for touch feedback
		TypedValue outValue = new TypedValue();
		// The attribute is resolved against the application's theme, not the hosting activity's.
		EyeGuideCFApp.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue,
				true);
		v.setBackgroundResource(outValue.resourceId);

		ViewFinder.findView(v, R.id.filter_editButton).setOnClickListener(this.applyClickListener);
		ViewFinder.findView(v, R.id.filter_removeButton).setOnClickListener(this.removeClickListener);
		this.defaultView = ViewFinder.findView(v, R.id.filter_textViewDefault);
		this.selectedView = ViewFinder.findView(v, R.id.filter_selectedView);
		this.selectedView.setVisibility(View.GONE);
		this.filterList = ViewFinder.findLinearLayout(v, R.id.filter_filterList);
	}

	/**
	 * Each label forwards taps to applyClickListener, so tapping any label acts like the edit
	 * button.
	 */
	TextView createFilterLabel(String text) {
		TextView t = new TextView(this.getContext());
		t.setText(text);
		t.setTextColor(ContextCompat.getColor(this.getContext(), R.color.textColor));
		t.setTypeface(Typeface.DEFAULT_BOLD);
		LayoutParams p = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(10, 0, 10, 0);
		p.gravity = Gravity.CENTER_VERTICAL;
		t.setLayoutParams(p);
		t.setOnClickListener(this.applyClickListener);
		return t;
	}

	/**
	 * The theme must not be null, since isEmpty is called on it. Every label is inserted at index
	 * 0, so the row shows them in reverse order of insertion: checked toggles first, then column
	 * filters, then themes.
	 */
	public void showFilter(FilterState theme) {
		this.currentFilter = theme;

		this.removeExtraViews();
		if (theme.isEmpty()) {
			this.selectedView.setVisibility(View.GONE);
			this.defaultView.setVisibility(View.VISIBLE);
		} else {
			this.selectedView.setVisibility(View.VISIBLE);
			this.defaultView.setVisibility(View.GONE);

			ViewMode mode = ViewMode.LIST;

			// add labels for all filtered (sub)themes
			for (String title : theme.getTitles()) {
				if (TextUtils.isEmpty(title)) {
					continue;
				}

				// A title that occurs several times is shown once with its count, without a theme
				// lookup; for example "Parks" occurring 3 times becomes "Parks (3)".
				int occurenceCount = theme.countOf(title);
				if (occurenceCount > 1) {
					String numberLabel = " (" + Integer.toString(occurenceCount) + ")";
					this.filterList.addView(this.createFilterLabel(title + numberLabel), 0);
					continue;
				}

				Collection<String> ids = theme.getThemeIds(title);
				if (ids == null || ids.isEmpty()) { // invalid state, log this
					Collection<String> titles = theme.getTitles();
					StringBuilder sbError = new StringBuilder();
					sbError.append("FilterPreview Error: cannot find sub themes by id for title: " + title + " ");
					if (titles != null && titles.size() > 0) {
						sbError.append("theme titles found: ");
						for (String s : titles) {
							sbError.append(s);
							sbError.append(" ");
						}
					}
					AppLog.logError(sbError.toString());
					continue;
				} else {
					// Only the first id in the collection's iteration order is looked up, and a
					// title whose theme is not found in list mode adds no label.
					String id = (String) ids.toArray()[0];
					Theme entry = (Theme) (new ThemeQuery()).findById(mode, id);
					if (entry != null) {
						this.filterList.addView(this.createFilterLabel(entry.getTitleText()), 0);
					}
				}

			}

			for (Map.Entry<Integer, ColumnFilter> entry : theme.getColumnFilters()) {
				if (TextUtils.isEmpty(entry.getValue().getValue())) {
					continue;
				}

				// The map key is a string resource id for the column's name, giving labels such as
				// "Name (value)".
				String filterName = getResources().getString(entry.getKey());
				String text = filterName + " " + "(" + entry.getValue().getValue() + ")";
				this.filterList.addView(this.createFilterLabel(text), 0);
			}

			for (ToggleFilter filter : theme.getToggleFilters()) {
				if (!filter.isChecked()) {
					continue;
				}

				this.filterList.addView(this.createFilterLabel(filter.getSummary()), 0);
			}
		}

	}

	final View.OnClickListener applyClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (actionHandler != null) {
				actionHandler.onApply(currentFilter);
			}
		}
	};

	/**
	 * The labels stay in the hidden selected view until the next showFilter call clears them.
	 */
	final View.OnClickListener removeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (actionHandler != null) {
				actionHandler.onRemove(currentFilter);
			}

			currentFilter = null;
			selectedView.setVisibility(View.GONE);
			defaultView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Removes every child except the last one, which labels never displace because they are always
	 * inserted at index 0. With one child or none, nothing is removed.
	 */
	void removeExtraViews() {
		if (this.filterList.getChildCount() <= 1) {
			return;
		}
		this.filterList.removeViews(0, this.filterList.getChildCount() - 1);
	}

	View defaultView;
	View selectedView;
	LinearLayout filterList;

	FilterState currentFilter;
	FilterPreviewActionHandler actionHandler;

	public FilterState getCurrentFilter() {
		return this.currentFilter;
	}

	public void setFilterPreviewActionHandler(FilterPreviewActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}

}
