/*
 * Runs an export on a background thread while a horizontal, non-cancelable progress dialog shows
 * status, then hands the finished file to a subclass. The task is itself the StatusListener passed
 * to buildFile. The builder's onPending, onRunning and onDone calls therefore become
 * publishProgress values, which onProgressUpdate applies to the dialog on the UI thread. Callers
 * use onFailed before execute to reset the counter and set the dialog's maximum.
 */
package app.export;

import app.featureconfig.AppLog;
import app.oauth.StatusListener;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Base task to export content to a file and provide a callback once it is ready.
 */
public abstract class BaseExportTask extends AsyncTask implements StatusListener {

	private final ProgressDialog progressDialog;
	/**
	 * Held weakly so a running task does not keep the screen's Context reachable; get() returns
	 * null once that Context is collected.
	 */
	private final WeakReference contextRef;
	/**
	 * Running total of finished steps, for example onDone(3) then onDone(2) moves the bar to 5.
	 */
	private int progress;

	public BaseExportTask(Context context) {
		this.contextRef = new WeakReference(context);
		progressDialog = new ProgressDialog(context);
		progress = 0;
	}

	@Override
	public void onPending(int total) {
		publishProgress(total);
	}

	@Override
	public void onRunning(int status) {
		publishProgress(((Context) this.contextRef.get()).getString(status));
	}

	@Override
	public void onDone(int done) {
		publishProgress(progress += done);
	}

	@Override
	public void onFailed(int failed) {
		progress = 0;
		progressDialog.setProgress(0);
		// The argument becomes the bar's maximum, so a later onDone total is shown against it.
		progressDialog.setMax(failed);
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return runInBackground((Void[]) args);
	}

	protected Object runInBackground(Void... arg0) {
		try {
			return buildFile(this);
		} catch (Exception e) {
			// Exceptions are returned rather than thrown so onPostExecute, on the UI thread, can
			// log them and show the error toast.
			return e;
		}
	}

	public void setDialogMessage(String message) {
		this.progressDialog.setMessage(message);
	}

	@Override
	protected void onPostExecute(Object result) {
		progressDialog.dismiss();
		// A File or a null result reaches onFileReady; any other non-exception result is dropped
		// without a callback.
		if (result instanceof Exception) {
			AppLog.logWarningWithCause("Data export failed", (Exception) result);
			Toast.makeText((Context) this.contextRef.get(), ((Context) this.contextRef.get()).getString(R.string.message_dataExportError), Toast.LENGTH_SHORT).show();
		} else {
			if (result instanceof File) {
				onFileReady((File) result);
			} else if (result == null) {
				onFileReady(null);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setIcon(R.drawable.ic_archive_black_24dp);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);		
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		super.onProgressUpdate(progress);
		// Integers move the bar and Strings replace the message, so one publishProgress call may
		// carry both.
		for (Object result : progress) {
			if (result instanceof Integer) {
				progressDialog.setProgress((Integer) result);
			} else if (result instanceof String) {
				progressDialog.setMessage((String) result);
			}
		}
	}

	/** Retrieves the exported file. */
	abstract File buildFile(StatusListener listener);
	
	/** Provides a callback method with the given file which could be null if exporting failed. */
	abstract void onFileReady(File file);
}
