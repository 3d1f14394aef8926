/*
 * Holds one WORDLIST row for word search, filled by fromCursor from its CODE, NUM_DISTINCT and
 * WORD columns.
 */
package app.catalog;

import app.db.CursorHelper;

import app.model.BaseEntity;

import android.database.Cursor;

import java.util.UUID;

public final class WordCount extends BaseEntity {

	private String word;
	private Integer numDistinct;
	private String code;

	public WordCount() {
		// Each instance gets a fresh random id, which is not the row's ID column and differs
		// between loads.
		this.itemId = UUID.randomUUID().toString();
		this.word = "";
		this.numDistinct = 0;
		this.code = "";
	}

	@Override
	public String getTitle() {
		return "";
	}

	public Integer getNumDistinct() {
		return numDistinct;
	}

	public String getWord() {
		return word;
	}

	public WordCount fromCursor(Cursor cursor) {
		this.code = CursorHelper.getString(cursor, "CODE", "");
		this.numDistinct = CursorHelper.getInteger(cursor, "NUM_DISTINCT", 0);
		this.word = CursorHelper.getString(cursor, "WORD", "");
		return this;
	}
}
