package app.db.query;

import app.model.BaseEntity;
import app.model.Item;

/**
 * A selectable entry of a question list: an id and its text.
 */
public class QueryItem extends BaseEntity {

    private final String text;

    public QueryItem(String id, String text) {
        this.itemId = id;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getTitle() {
        return text;
    }

    @Override
    public Item copy() {
        return new QueryItem(itemId, text);
    }
}
