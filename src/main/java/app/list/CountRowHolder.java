/*
 * Binds a row that shows a word and, when its distinct count is above zero, that count followed by
 * a space and the localised words string, so 3 gives "3" plus that string. A count of zero leaves
 * the count text empty. The row has no image, so loadImage does nothing.
 */
package app.list;

import android.view.View;
import android.widget.TextView;

import app.catalog.WordCount;
import app.help.ViewFinder;
import app.model.Item;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

/**
 * Zeile mit Titel und Anzahl
 */
public class CountRowHolder extends BaseItemHolder {

    final TextView titleView;
    final TextView countView;

    public CountRowHolder(View view) {
        super(view, 7);
        titleView = ViewFinder.findTextView(view, R.id.count_title);
        countView = ViewFinder.findTextView(view, R.id.count);
    }

    @Override
    protected void loadImage(Item item) {}

    @Override
    public void bind(Item item) {

        WordCount wordCount = (WordCount) item;
        titleView.setText(wordCount.getWord());

        String countText = wordCount.getNumDistinct() > 0 ? wordCount.getNumDistinct().toString() + " " + EyeGuideCFApp.getInstance().getString(R.string.words) : "";
        countView.setText(countText);
    }

}
