/*
 * Looks up a book by ISBN through VlbService off the UI thread and reports the outcome through its
 * BookFragment. A thrown exception is returned as the result, so onPostExecute can tell three
 * cases apart after dismissing the given dialog. A BookInfo is added to downloads and announced,
 * an exception is logged and shown as a toast, and any other result counts as not found. For a
 * book that is not found, the user is offered a cover photo if a camera exists. The two dialog
 * listeners read isbn and fragment from this task.
 */
package app.web;

import app.util.AnalyticsTracker;
import app.util.IntentFactory;

import app.oauth.DownloadsManager;
import app.oauth.VlbService;

import app.book.BookInfo;

import android.app.AlertDialog;
import android.os.AsyncTask;

import app.featureconfig.AppLog;

import de.teldatix.android.eyeguidecf.R;

class IsbnLookupTask extends AsyncTask {
	
	final String isbn;
	final BookFragment fragment;
	final AlertDialog dialog;
	
	IsbnLookupTask(BookFragment bookFragment, AlertDialog alertDialog, String str) {
		this.fragment = bookFragment;
		this.dialog = alertDialog;
		this.isbn = str;
	}
	
	/**
	 * Only the first argument is used.
	 */
	protected Object lookupBook(String... isbn) {
		try {
			return VlbService.findByIsbn(isbn[0]);
		} catch(Exception exc) {
			return exc;
		}
	}
	
	@Override
	protected Object doInBackground(Object[] isbns) {
		return lookupBook((String[])isbns);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		this.dialog.dismiss();
		if(result instanceof BookInfo) {
			BookInfo book = (BookInfo)result;
			DownloadsManager.getInstance().addEntry(book);
			// The UI is touched only while the fragment still has a context.
			if(this.fragment.getContext() != null) {
				this.fragment.showResultDialog(this.fragment.getString(R.string.isbn_found_title), this.fragment.getString(R.string.isbn_found_message, new Object[] { book.getTitle() }));
			}
			AnalyticsTracker.getInstance().trackQrScan("ISBN", book.getIsbn());
		} else if(result instanceof Exception) {
			AppLog.logThrowable(VlbService.class, (Exception)result);
			if(this.fragment.getContext() != null) {
				this.fragment.showErrorToast(this.fragment.getString(R.string.isbn_lookup_failed));
			}
		} else {
			// Reached for any result that is neither a book nor an exception, such as null.
			AnalyticsTracker.getInstance().trackQrScan("ISBN-unknown", this.isbn);
			if(this.fragment.getContext() != null) {
				if(IntentFactory.hasCamera(this.fragment.getContext())) {
					new AlertDialog.Builder(this.fragment.getContext()).setMessage(this.fragment.getString(R.string.isbn_take_cover_photo)).setPositiveButton(R.string.dialog_button_open, new SaveCoverDialogListener(this)).setNegativeButton(R.string.dialog_button_close, new CancelDialogListener(this)).create().show();
				} else {
					this.fragment.showErrorToast(this.fragment.getString(R.string.isbn_not_found));
				}
			}
		}
	}
	
}
