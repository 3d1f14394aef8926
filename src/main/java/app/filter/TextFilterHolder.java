/*
 * Binds a TextFilter to a row with a title and an autocomplete input, and copies each edit back
 * into the bound filter so that FilterDialog.buildResult reads the current text through getItem.
 * bindEntry attaches the column filter entry and loads suggestions for it.
 */
package app.filter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import app.company.ItemFilter;
import app.help.ViewFinder;
import app.job.JobFilter;
import app.list.BaseItemHolder;
import app.model.ColumnFilter;
import app.model.Item;

import de.teldatix.android.eyeguidecf.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * View holder for text filter fields.
 */
final class TextFilterHolder extends BaseItemHolder implements TextWatcher {
	
	final TextView titleView;
	private final AutoCompleteTextView inputView;
	TextFilter item;
	private Map.Entry<Integer, ColumnFilter> entry;
	
	public TextFilterHolder(View view) {
		super(view, 1);
		titleView = ViewFinder.findTextView(view, R.id.titleView);
		inputView = ViewFinder.findAutoCompleteTextView(view, R.id.valueView, this);
		// Tapping anywhere on the row moves focus into the input.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputView.requestFocus();
			}
		});
		item = null;
	}

	public Map.Entry<Integer, ColumnFilter> getEntry() {
		return entry;
	}

	public TextFilter getItem() {
		return item;
	}
	
	@Override
	protected void loadImage(Item theme) {
		// not needed
	}
	
	@Override
	public void bind(Item theme) {
		// The item is set before the input text, so the change listener writes the same text back
		// into it; before any bind, the null check in afterTextChanged ignores edits.
		item = (TextFilter) theme;
		titleView.setText(theme.getTitle());
		inputView.setText(item.getText());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if (item != null) {
			item.setText(s.toString());
		}
	}
	
	public void bindEntry(Map.Entry<Integer, ColumnFilter> entry) {
		this.entry = entry;

		ArrayList<String> list = new ArrayList<String>();

		// Suggestions come from the company or job lookup, chosen by table name, for the entry's
		// column; any other table gets an empty list.
		if (entry.getValue().getTableName().equals("FIRMEN")) {

			list = new ItemFilter().getCompanies(entry.getValue().getColumnName());
		} else if (entry.getValue().getTableName().equals("JOBS")) {

			list = new JobFilter().getJobs(entry.getValue().getColumnName());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>
				(itemView.getContext(), android.R.layout.simple_dropdown_item_1line, list);

		inputView.setAdapter(adapter);
	}
}
