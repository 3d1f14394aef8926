package app.web;

import app.util.AnalyticsTracker;
import app.util.IntentFactory;

import app.oauth.DownloadsManager;
import app.oauth.VlbService;

import app.book.BookInfo;

import android.app.AlertDialog;
import android.os.AsyncTask;

import app.featureconfig.AppLog;

class IsbnLookupTask extends AsyncTask {
	
	final String isbn;
	final BookFragment fragment;
	final AlertDialog dialog;
	
	IsbnLookupTask(BookFragment bookFragment, AlertDialog alertDialog, String str) {
		this.fragment = bookFragment;
		this.dialog = alertDialog;
		this.isbn = str;
	}
	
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
			if(this.fragment.getContext() != null) {
				this.fragment.showResultDialog(this.fragment.getString(2131820863), this.fragment.getString(2131820862, new Object[] { book.getTitle() }));
			}
			AnalyticsTracker.getInstance().trackQrScan("ISBN", book.getIsbn());
		} else if(result instanceof Exception) {
			AppLog.logThrowable(VlbService.class, (Exception)result);
			if(this.fragment.getContext() != null) {
				this.fragment.showErrorToast(this.fragment.getString(2131820866));
			}
		} else {
			AnalyticsTracker.getInstance().trackQrScan("ISBN-unknown", this.isbn);
			if(this.fragment.getContext() != null) {
				if(IntentFactory.hasCamera(this.fragment.getContext())) {
					new AlertDialog.Builder(this.fragment.getContext()).setMessage(this.fragment.getString(2131820868)).setPositiveButton(2131821209, new SaveCoverDialogListener(this)).setNegativeButton(2131820654, new CancelDialogListener(this)).create().show();
				} else {
					this.fragment.showErrorToast(this.fragment.getString(2131820864));
				}
			}
		}
	}
	
}
