/*
 * Creates a temporary .jpg in the app cache, records it and the task's isbn on the book fragment,
 * and starts a camera capture into that file.
 */
package app.web;

import app.util.IntentFactory;

import android.content.DialogInterface;

import app.featureconfig.AppLog;

import java.io.File;
import java.io.IOException;

class SaveCoverDialogListener implements DialogInterface.OnClickListener {
	
	final IsbnLookupTask task;
	
	SaveCoverDialogListener(IsbnLookupTask isbnLookupTask) {
		this.task = isbnLookupTask;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		File photoDir = this.task.fragment.getContext().getCacheDir();
		try {
			this.task.fragment.coverFile = File.createTempFile("cover", ".jpg", photoDir);
			this.task.fragment.coverIsbn = this.task.isbn;
			IntentFactory.capturePhotoTo(this.task.fragment, this.task.fragment.coverFile);
		} catch(IOException exc) {
			// If the file cannot be created, the error is logged and no capture starts, but the
			// dialog is still dismissed below.
			AppLog.logUnknownThrowable(exc);
		}
		dialog.dismiss();
	}
	
}
