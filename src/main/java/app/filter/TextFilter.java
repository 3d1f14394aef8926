/*
 * Holds a named free-text filter whose key serves as its uuid, id and title, while its text is
 * changed in place by TextFilterHolder as the user types.
 */
package app.filter;

import app.model.BaseEntity;
import app.model.Item;

/**
 * Represents a text filter field.
 */
final class TextFilter extends BaseEntity {

	final String key;
	String text;
	
	public TextFilter(String key, String text) {
		this.key = key;
		this.text = text;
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
		return key;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public Item copy() {
		return new TextFilter(key, text);
	}
}
