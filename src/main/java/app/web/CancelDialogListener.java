/*
 * Dismisses the cover-photo prompt, then calls retryLookup(1000L) on the fragment of the lookup
 * task that built it.
 */
package app.web;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	
	final IsbnLookupTask task;
	
	CancelDialogListener(IsbnLookupTask isbnLookupTask) {
		this.task = isbnLookupTask;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		this.task.fragment.retryLookup(1000L);
	}
	
}
