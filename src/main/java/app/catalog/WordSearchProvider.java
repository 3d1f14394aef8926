/*
 * Looks up WORDLIST entries for a search term and maps each row to a WordCount. The list query
 * prefix-matches a stemmed form of the term against CODE and the raw term against WORD. The
 * stemmer depends on the app language: GermanStemmer for "de", OtherStemmer otherwise. Single rows
 * are fetched by their ID.
 */
package app.catalog;

import app.db.CursorHelper;
import app.db.SqlBuilder;
import app.db.SqlQuery;

import app.model.CursorRepository;
import app.model.Item;
import app.model.ViewMode;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.content.ContentManager;

import app.util.StringUtils;

import app.catalog.GermanStemmer;
import app.catalog.OtherStemmer;

public final class WordSearchProvider extends CursorRepository {

	final String searchTerm;

	public WordSearchProvider(String term) {

		// Runs of spaces collapse to one, but the term is not trimmed. An empty term becomes "",
		// which makes buildListQuery return null.
		this.searchTerm =
			StringUtils.isEmpty(term) ?
				"" : term.replaceAll(" +", " ");
	}

	private String transformTerm(String term) {

		if (ContentManager.getAppLanguage().equals("de")) {
			return stemGerman(term);
		}

		return stemOther(term);
	}

	private String stemGerman(String term) {

		String w;

		GermanStemmer lStemmer = new GermanStemmer();

		w = lStemmer.stem(term);

		return w;
	}

	private String stemOther(String term) {

		String w;

		OtherStemmer lStemmer = new OtherStemmer();

		// Needs a non-empty term, which buildListQuery ensures before calling. Example: for
		// "x-ray" the first letter becomes "X", and the rest "-ray" becomes "Aray" before
		// stemming. The stem's first character is then dropped again.
		String term1 = term.substring(0, 1);

		// Stem the rest behind a placeholder capital so the first letter survives the stemmer unchanged
		String term2 = lStemmer.stem(("A" + term.substring(1, term.length())).replaceAll("[^a-z0-9A-Z]", ""));

		term1 = term1.toUpperCase();

		w = term1 + term2.substring(1, term2.length());

		return w;
	}

	@Override
	public Class getEntityClass() {
		return WordCount.class;
	}

	@Override
	protected Item mapRow(ViewMode vm, Cursor cursor) {
		return new WordCount().fromCursor(cursor);
	}

	@Override
	protected SqlQuery buildListQuery(ViewMode vm) {

		if (StringUtils.isEmpty(this.searchTerm)) {
			return null;
		}

		SqlBuilder builder =
			new SqlBuilder();

		String term = this.searchTerm;

		String stemTerm = transformTerm(term);

		// The CODE branch is added only when stemming leaves something. UNION merges both result
		// sets and drops duplicate rows, so a word matched both ways appears once. Both patterns
		// are bound as arguments, not inlined.
		if (!StringUtils.isEmpty(stemTerm)) {

			builder.token("select")
				.token("*")
				.token("from")
				.token("WORDLIST")
				.token("where")
				.token(CursorHelper.qualify("WORDLIST", "CODE"))
				.token("like")
				.bind(stemTerm + "%")
				.token("union");
		}

		builder.token("select")
			.token("*")
			.token("from")
			.token("WORDLIST")
			.token("where")
			.token(CursorHelper.qualify("WORDLIST", "WORD"))
			.token("like")
			.bind(term + "%");

		return builder.build();
	}

	@Override
	protected SqlQuery buildDetailQuery(ViewMode vm, String id) {

		return new SqlBuilder()
			.token("select")
			.token("*")
			.token("from")
			.token("WORDLIST")
			.token("where")
			.token(CursorHelper.qualify("WORDLIST", "ID"))
			.token("=")
			.bind(id)
			.build();
	}
}
