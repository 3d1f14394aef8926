/*
 * Shows ImageEntity items as list rows with a title, a count in parentheses, an icon from the app
 * image cache and a checkbox. Check state lives in a boolean array parallel to the items, so one
 * position indexes both. Clicking either the row or its checkbox flips that flag, updates the box
 * and reports the new state to the CheckListener. setListener has to be called before the first
 * click, because toggleItem calls the listener without a null check.
 */
package app.cursorlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageEntity;
import app.mapview.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.Arrays;

public class CheckableAdapter extends ArrayAdapter {

	private final Context context;
	private final ImageEntity[] items;
	private boolean[] checked;
	private CheckListener listener;

	public CheckableAdapter(Context context, ImageEntity[] items) {
		super(context, R.layout.list_item_checkable, items);
		this.context = context;
		this.items = items;
		// Sorts the caller's array in place by ImageEntity's natural order. The superclass holds
		// the same array, so it also sees the sorted order and positions stay consistent.
		Arrays.sort(items);
		this.checked = new boolean[items.length];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CheckableHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_checkable, parent, false);

			holder = new CheckableHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (CheckableHolder) convertView.getTag();
		}
		
		final ImageEntity entity = items[position];
		final CheckableHolder finalHolder = holder;
		
		// Listeners are reattached on every bind because a recycled row would otherwise still
		// toggle the position it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleItem(position, finalHolder, entity);
			}
		});

		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleItem(position, finalHolder, entity);
			}
		});

		holder.titleView.setText(entity.getTitle());
		// Restored from the array on every bind, since a recycled checkbox still carries the
		// previous row's state.
		holder.checkBox.setChecked(checked[position]);

		holder.subtitleView.setText("("+entity.getCount()+")");

		Bitmap cachedBitmap = EyeGuideCFApp.getInstance().getImageCache().loadBitmap(entity.getImageKey());
		holder.iconView.setImageBitmap(cachedBitmap);
		
		return convertView;
	}
	

	private void toggleItem(int position, CheckableHolder finalHolder, ImageEntity entity) {
		this.checked[position] = !checked[position];
		finalHolder.checkBox.setChecked(checked[position]);

		listener.onChecked(entity, checked[position]);
	}

	/**
	 * Only sets flags to true, for every item with a matching type id; rows already on screen show
	 * the change when they are next bound. Passing null throws on unboxing.
	 */
	public void checkById(Integer checklistEntryId) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].getTypeId() == checklistEntryId.intValue()) {
				checked[i] = true;
			}
		}
	}

	static class CheckableHolder {
		TextView titleView;
		TextView subtitleView;
		CheckBox checkBox;
		ImageView iconView;
	}

	public interface CheckListener{
		void onChecked(ImageEntity item, boolean checked);
	}

	public void setListener(CheckListener listener){
		this.listener = listener;
	}
}
