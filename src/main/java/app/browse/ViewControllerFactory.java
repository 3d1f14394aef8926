/*
 * Maps a Uri's type query parameter to the matching list controller, through one lazily created
 * factory instance. Each supported type string selects one controller class, which is built with
 * the same Uri and callback. A missing, empty or unknown type throws an Exception that names the
 * Uri.
 */
package app.browse;

import android.net.Uri;
import android.text.TextUtils;

public class ViewControllerFactory {

	private static ViewControllerFactory instance;

	private ViewControllerFactory() {
	}

	/**
	 * Creates the single instance on first call and returns the same one on later calls.
	 */
	public static ViewControllerFactory getInstance() {
		if (instance == null)
			instance = new ViewControllerFactory();
		return instance;
	}

	public Page createController(Uri uri,
			ViewCallback callback) throws Exception {
		final String type = uri.getQueryParameter("type");

		// getQueryParameter gives null for an absent parameter; isEmpty covers both null and an
		// empty value, e.g. a Uri with type= fails here.
		if (TextUtils.isEmpty(type)) {
			throw new Exception("Couldn't create view controller for uri "
					+ uri.toString() + " no entity type specified");
		}

		// Matches are exact and case-sensitive, so a value such as Themes reaches the final
		// exception.
		if ("themes".equals(type)) {
			return new ThemesController(uri, callback);
		}

		if ("companies".equals(type)) {
			return new CompaniesController(uri, callback);
		}

		if ("products".equals(type)) {
			return new ProductsController(uri, callback);
		}

		if ("vehicles".equals(type)) {
			return new VehiclesController(uri, callback);
		}

		if ("persons".equals(type)) {
			return new PersonsController(uri, callback);
		}

		if ("brands".equals(type)) {
			return new BrandsController(uri, callback);
		}

		if ("lectures".equals(type)) {
			return new LecturesController(uri, callback);
		}

		if ("bookmarks".equals(type)) {
			return new BookmarksController(uri, callback);
		}

		if ("infos".equals(type)) {
			return new InfosController(uri, callback);
		}

		if ("downloads".equals(type)) {
			return new DownloadsController(uri, callback);
		}

		if ("jobs".equals(type)) {
			return new JobsController(uri, callback);
		}

		if ("licenses".equals(type)) {
			return new LicensesController(uri, callback);
		}

		if ("books".equals(type)) {
			return new BooksController(uri, callback);
		}

		// Reached for any non-empty type not listed above.
		throw new Exception("Couldn't create view controller for uri "
				+ uri.toString());
	}
}
