/*
 * Shows a ToggleFilter as a checkbox row whose title turns bold while checked, and keeps the
 * filter's checked state in step with the checkbox.
 */
package app.filter;

import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.help.ViewFinder;
import app.list.BaseItemHolder;
import app.model.Item;

import de.teldatix.android.eyeguidecf.R;

public class ToggleFilterHolder extends BaseItemHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	final TextView titleView;
	final CheckBox checkBox;
	final ImageView iconView;
    /**
     * True while bind sets the checkbox, so onCheckedChanged does not write the value it was just
     * given back into the item.
     */
    private boolean updating = false;
    
	ToggleFilter item;
	
	public ToggleFilterHolder(View convertView) {
		super(convertView, 3);
		titleView = ViewFinder.findTextView(convertView, R.id.nameView);
		checkBox = ViewFinder.findCheckBoxWithListener(convertView, R.id.checkbox, this);
		iconView = (ImageView) convertView.findViewById(R.id.expand);
		// The expand icon of the shared row layout is not used for toggles.
		iconView.setVisibility(View.GONE);
		item = null;
		convertView.setOnClickListener(this);
	}

	@Override
	protected void loadImage(Item theme) {
	}

	private void updateTypeface() {
		titleView.setTypeface(item.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}
	
	@Override
	public void bind(Item theme) {
		item = (ToggleFilter)theme;
		titleView.setText(item.getTitle());
		updateTypeface();
		updating = true;
		checkBox.setChecked(item.isChecked());
		updating = false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!updating) {
		  item.setChecked(isChecked);
		  updateTypeface();
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the row flips the checkbox, whose change listener then updates the item and the
		// typeface.
		checkBox.setChecked(!item.isChecked());
	}
}
