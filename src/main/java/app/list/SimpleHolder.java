package app.list;

import android.view.View;
import android.widget.TextView;

import app.model.Item;

/**
 * Holder of a row that shows only the title of its item, e.g. a section header.
 */
public class SimpleHolder extends BaseItemHolder {

    protected final TextView textView;

    public SimpleHolder(View view) {
        super(view, 12);
        textView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
    }

    @Override
    protected void loadImage(Item item) {
    }

    @Override
    public void bind(Item item) {
        textView.setText(item.getTitle());
    }
}
