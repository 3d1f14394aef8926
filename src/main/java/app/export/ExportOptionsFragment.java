/*
 * Shows export choices for the synced files. The share button sends the server URL as plain text,
 * and the export button zips the files and shares the archive. preloadData records that URL and
 * the total size and count of the existing files, and onPostRefresh then uses the size to label
 * the format radio buttons. Pressing export runs a FileExportTask whose format code comes from the
 * checked radio button, and the task's result is passed to shareFile.
 */
package app.export;

import app.oauth.StatusListener;
import app.oauth.SyncManager;
import app.util.AppUtils;
import app.util.IntentFactory;
import app.web.BaseWebFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.io.File;
import java.util.List;

public class ExportOptionsFragment extends BaseWebFragment implements View.OnClickListener {
	
	private String shareText;
	private int itemCount;
	private long totalSize;
	private RadioGroup formatGroup;
	private int selectedFormatId;
	private File exportFile;
	private View notice;

	@Override
	public int getLayoutResId() {
		return 0;
	}

	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
		// Deletes any export file left from an earlier run; getExportFile must return a non-null
		// File because exists() is called on it directly.
		clearExportFile();		

		// reset the remembered selection
		this.selectedFormatId = -1;
		
		View v = inflater.inflate(R.layout.export_options_fragment, rootView, false);
		// Without the photo feature, the footer and export button get texts for a plain data
		// export.
		if(!EyeGuideCFApp.getInstance().getPhotoEnabled()) {
			// replace the footer text
			TextView footerText = (TextView) v.findViewById(R.id.footerText);
			footerText.setText(getString(R.string.footer_share_notice));
			// override button text
			Button exportBtn = (Button) v.findViewById(R.id.exportButton);
			exportBtn.setText(getString(R.string.button_exportData));
		}
		this.notice = v.findViewById(R.id.notice);
		this.formatGroup = (RadioGroup) v.findViewById(R.id.sizeRadioGroup);
		
		// Runs after the photo check, so a non-empty text query parameter on the fragment's URI
		// wins over both footer texts.
		String introText = this.uri.getQueryParameter("text");
		if(!TextUtils.isEmpty(introText)) {
			TextView introTextView = (TextView) v.findViewById(R.id.footerText);
			introTextView.setText(introText);			
		}
	
		v.findViewById(R.id.shareButton).setOnClickListener(this);
		v.findViewById(R.id.exportButton).setOnClickListener(this);
		
		return v;
	}
	
	private void clearExportFile() {
		this.exportFile = SyncManager.getInstance().getExportFile();
		if (this.exportFile.exists()) {
			this.exportFile.delete();
		}
		this.exportFile = null;		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void preloadData() {
		// shareText also guards onClick: an empty URL blocks both the share and export buttons.
		this.shareText = SyncManager.getInstance().getServerUrl();

		this.totalSize = 0;
		List<File> allFiles = SyncManager.getInstance().getExistingFiles();
		for (File file : allFiles) {
			// Sizes are summed in bytes with File.length, which returns 0 for a file that does not
			// exist.
			this.totalSize += file.length();
		}
		this.itemCount = allFiles.size();
	}

	@Override
	protected boolean isPreloadNeeded() {
		return true;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	
	@Override
	protected void onPostRefresh() {
		// Labels and the notice change only above 1,000,000 bytes. For example, 8,000,000 bytes
		// labels the options with 8,000,000, 2,000,000 and 500,000, each passed through
		// AppUtils.formatBytes.
		if(this.totalSize > 1000000) {
			((RadioButton) this.formatGroup.findViewById(R.id.format_ori_radio)).setText(formatCountLabel(R.string.button_export_data_zipped, this.totalSize));
			((RadioButton) this.formatGroup.findViewById(R.id.format_low_radio)).setText(formatCountLabel(R.string.button_export_data_zipped_low_res, this.totalSize/4l));
			((RadioButton) this.formatGroup.findViewById(R.id.format_thumbnail_radio)).setText(formatCountLabel(R.string.button_export_data_zipped_preview, this.totalSize/16l));
			// trigger fade in anim
			this.notice.setVisibility(View.VISIBLE);
			// Alpha is set to 0 first so the 500 ms animation fades the notice in from invisible.
			this.notice.setAlpha(0);
			this.notice.animate().setDuration(500).alpha(1);
		}
	}

	/**
	 * The string resource needs one format specifier, which receives the formatted byte count.
	 */
	private String formatCountLabel(int resId, long contentSize) {
		return String.format(
				EyeGuideCFApp.getInstance().getString(resId),
				AppUtils.formatBytes(contentSize));
	}

	@Override
	public void configureMenu(Menu menu) {
	}

	@Override
	public boolean isSplashAllowed() {
		return false;
	}

	@Override
	protected boolean shouldPreload() {
		return true;
	}
	
	@Override
	public void onClick(View v) {	
		// early exit if no share url
		if (TextUtils.isEmpty(this.shareText) && (
				v.getId() == R.id.shareButton || v.getId() == R.id.exportButton)) {
			Toast.makeText(getActivity(), getString(R.string.message_tour_shareMissingSelection), Toast.LENGTH_SHORT).show();
			return;
		}

		if (v.getId() == R.id.shareButton) {
			// share the text only
			this.getActivity().startActivity(Intent.createChooser(createShareIntent(), EyeGuideCFApp.getInstance().getString(R.string.title_shareActionMenu)));
		} else if (v.getId() == R.id.exportButton) {
			exportOrShare();
		}
	}
	
	/**
	 * The early share needs an existing file plus either a hidden radio group or the same checked
	 * button as the last export.
	 */
	private void exportOrShare() {
		// early exit; just share the file directly
		if (this.exportFile != null && this.exportFile.exists() &&
			(this.formatGroup.getVisibility() != View.VISIBLE ||
					this.selectedFormatId == this.formatGroup.getCheckedRadioButtonId())) {
			shareFile(this.exportFile);
			return;
		}
		
		// Without a connection the helper warns and nothing is exported or remembered.
		if(!AppUtils.isConnectedOrWarn()) {
			return;
		}
		
		// Recorded before the task runs so the check above can detect an unchanged selection on
		// the next press.
		this.selectedFormatId = this.formatGroup.getCheckedRadioButtonId();

		// create the export file in the background
		FileExportTask exportTask = new FileExportTask(this.getContext());
		// onFailed here sets the dialog maximum to the number of synced files and zeroes the
		// counter before the task starts.
		exportTask.onFailed(this.itemCount);
		exportTask.setDialogMessage(getString(R.string.msg_export_progress));
		exportTask.execute(new Void[0]);
	}
	
	private Intent createShareIntent() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, this.shareText);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(EyeGuideCFApp.getInstance().getString(R.string.title_shareIntent), EyeGuideCFApp.getInstance().getString(R.string.app_nameShort)));
		return sendIntent;
	}
	
	private void shareFile(File file) {
		if (file == null) {
			Toast.makeText(this.getActivity(), getString(R.string.message_dataExportFailed), Toast.LENGTH_SHORT).show();
		} else {
			String title = String.format(EyeGuideCFApp.getInstance().getString(R.string.title_shareIntent), EyeGuideCFApp.getInstance().getString(R.string.app_nameShort));
			IntentFactory.shareZip(this, file, this.shareText, title);
		}
	}
	
	/**
	 * Maps the checked button to the code given to createExportZipByType. It returns 2 for low, 4
	 * for thumbnail, and 0 for the original button, no selection or a hidden group.
	 */
	private int getSelectedFormat() {
		if (this.formatGroup.getVisibility() == View.VISIBLE) {
			if (this.formatGroup.getCheckedRadioButtonId() == R.id.format_low_radio) {
				return 2;
			}
			if (this.formatGroup.getCheckedRadioButtonId() == R.id.format_thumbnail_radio) {
				return 4;
			} 
		}	
		return 0;
	}
	
	private final class FileExportTask extends BaseExportTask {
		FileExportTask(Context context) {
			super(context);
		}
		
		@Override
		File buildFile(StatusListener cb) {		
		  // The task passes itself as cb, so the builder's progress reports reach its dialog.
		  return SyncManager.getInstance().createExportZipByType(getSelectedFormat(), cb);
		}

		@Override
		void onFileReady(File file) {
			// Runs on the UI thread after the dialog is dismissed; a null file produces the
			// export-failed toast in shareFile.
			shareFile(file);	
		}
	}
}
