/*
 * Shows QueryItems as rows with their text and a check icon; the first selectedCount positions get
 * the checked icon and the rest get an empty box. A row click passes its item to the
 * ItemClickListener if one was given. measureWidth estimates the pixel width a row needs from the
 * longest item text.
 */
package app.cursorlist;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.db.query.QueryItem;
import app.mapview.R;
import app.util.FontUtils;

public class ItemListAdapter extends ArrayAdapter {

	private final Context context;
	private final QueryItem[] items;
	private final int selectedCount;
	private ItemClickListener listener;

	public ItemListAdapter(Context context, int selectedCount, QueryItem[] items, ItemClickListener listener) {
		super(context, R.layout.list_item_question, items);
		this.context = context;
		this.selectedCount = selectedCount;
		this.items = items;
		this.listener = listener;
	}
	

	public int measureWidth(DisplayMetrics displayMetrics) {
		// Fixed 54 dp plus an 8 dp margin, each rounded up to whole pixels.
		int measuredWidth = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54.0f, displayMetrics));
		int lineMargin = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, displayMetrics));
		int textWidth = 0;

		// With null or empty items, only the fixed part and the margin remain.
		if (items != null && items.length > 0) {
			int j = 0;
			int maxTextWidth = 0;
			Paint paint = new Paint();
			Rect rect = new Rect();
			paint.setTypeface(FontUtils.getRegularTypeface());
			// Size 14 is in raw pixels here, and the measured width is then scaled as sp, because
			// unit 2 is COMPLEX_UNIT_SP. Example: a longest text of 100 px at density and scaled
			// density 2 gives 108 + 200 + 16 = 324 px.
			paint.setTextSize(14);
			while (j < items.length) {
				// Null items and null texts are skipped rather than measured.
				if (items[j] != null && items[j].getText() != null) {
					int width = (int) Math.ceil(paint.measureText(items[j].getText()));
					if (width > maxTextWidth) {
						maxTextWidth = width;
					}
				}
				j++;
			}
			textWidth = (int) Math.ceil(TypedValue.applyDimension(2, maxTextWidth, displayMetrics));
		}
		return measuredWidth + textWidth + lineMargin;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_question, parent, false);

			holder = new ItemHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		final QueryItem item = items[position];

		// Reassigned on each bind so a recycled row reports the item it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null)
				{
					listener.onSelect(item);
				}
			}
		});

		holder.titleView.setText(item.getText());

		// The icon depends only on position, so items counted as selected are expected at the
		// front of the array.
		holder.iconView.setImageResource((position < selectedCount) ? R.drawable.checked_icon : R.drawable.empty_check_box);

		return convertView;
	}

	static class ItemHolder {
		TextView titleView;
		ImageView iconView;
	}

	public interface ItemClickListener {
		void onSelect(QueryItem selectedItem);
	}
}
