/*
 * Holds a checkbox filter identified by a key, with a checked state that ToggleFilterHolder
 * changes in place and a title and summary looked up once from string resources.
 */
package app.filter;

import app.model.BaseEntity;
import app.model.Item;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

public class ToggleFilter extends BaseEntity {

	final String key;
	final String title;
	final String summary;
	/**
	 * The only mutable field; FilterDialog reads it when building its result.
	 */
	private boolean checked;
	
	public ToggleFilter(String key, boolean checked) {
		this.key = key;
		int resIdTitle = 0;
		int resIdSummary = 0;
		// Only the four keys below set resource ids; the strings are resolved through the
		// application context while the object is constructed.
		switch (key) {
		  case "confirmedOnly":
		  	{
		  	  resIdTitle = R.string.filter_confirmed_only_title;
		  	  resIdSummary = R.string.filter_confirmed_only_summary;
		  	}
		  	break;
		  case "showHidden":
		  	{
		  	  resIdTitle = R.string.filter_show_hidden_title;
		  	  resIdSummary = R.string.filter_show_hidden_title;
		  	}
		  	break;
		  case "withPhoto":
		  	{
			  resIdTitle = R.string.filter_with_photo_only;
			  resIdSummary = R.string.filter_with_photo_only;
		  	}
		  	break;
		  case "onlySuitable":
		  	{
			  resIdTitle = R.string.filter_only_suitable_files;
			  resIdSummary = R.string.filter_only_suitable_files;
		  	}
		  	break;
		  default: break;
		}
		title = EyeGuideCFApp.getInstance().getApplicationContext().getString(resIdTitle);
		summary = EyeGuideCFApp.getInstance().getApplicationContext().getString(resIdSummary);
		this.checked = checked;
	}
	
	@Override
	public String getUuid() {
		return key;
	}

	@Override
	public String getId() {
		return key;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public Item copy() {
		// A copy resolves its title and summary again from the same key.
		return new ToggleFilter(key, checked);
	}
}
