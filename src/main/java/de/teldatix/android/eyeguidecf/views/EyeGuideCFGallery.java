/*
 * A Gallery of image files, each item tagged with its file path. A long press opens a dialog to
 * delete or share the selected image. Deleting parses the file name to find the entry that owns
 * the picture, deletes the file, and asks SyncManager to drop the picture. The gallery is then
 * rebuilt from the returned paths, or hidden when null comes back. Every setAdapter call,
 * including the one after a delete, notifies the optional data-changed listener.
 */
package de.teldatix.android.eyeguidecf.views;

import app.util.FileIntentUtils;

import app.oauth.SyncManager;

import app.model.FlaggedEntity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import app.cursorlist.GalleryAdapter;

import app.db.DatabaseHolder;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.exhibit.BaseEntry;

import app.model.AssignmentRepository;

public class EyeGuideCFGallery extends Gallery {

	/**
	 * Each code must equal the position of the matching item in R.array.galleryactions, because
	 * onClick compares it with the tapped index.
	 */
	private enum GalleryAction {
		DELETE(0),
		SEND1(1);

		private int code;

		GalleryAction(int i) {
			this.code = i;
		}

		public int getCode() {
			return this.code;
		}
	}

	public interface OnDataChangedListener {
		void onDataChanged();
	}

	private OnDataChangedListener dataChangedListener = null;

	public EyeGuideCFGallery(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	private void deleteItem(View gallerySelectedView) {
		// Only a String tag, read as a file path, is acted on; any other tag leaves the gallery
		// unchanged.
		if (gallerySelectedView.getTag() != null && (gallerySelectedView.getTag() instanceof String)) {
			String path = (String) gallerySelectedView.getTag();
			File fileToDelete = new File(path);
			// The name is split on underscores into a type prefix, title parts and a last part;
			// for example "x_My_Title_1.jpg" gives ["x", "My", "Title", "1.jpg"].
			String[] splitParts = fileToDelete.getName().split("_");
			String modType = splitParts[0];
			String outlet = extractTitle(splitParts);
			BaseEntry baseEntry = null;
			FlaggedEntity flaggedEntity = null;
			// The first host string that the prefix ends with picks the lookup; if none matches,
			// both entries stay null.
			if (modType.endsWith(EyeGuideCFApp.getInstance().titleAbout)) baseEntry = DatabaseHolder.INSTANCE.findAboutEntry(outlet);
			else if (modType.endsWith(EyeGuideCFApp.getInstance().hostSessions)) flaggedEntity = AssignmentRepository.findSelfieEntity(outlet);
			else if (modType.endsWith(EyeGuideCFApp.getInstance().hostLectures)) flaggedEntity = AssignmentRepository.findRoutePlannerEntity(outlet);
			else if (modType.endsWith(EyeGuideCFApp.getInstance().hostProducts)) baseEntry = DatabaseHolder.INSTANCE.findVoucherEntry(outlet);
			else if (modType.endsWith(EyeGuideCFApp.getInstance().hostVehicles)) baseEntry = DatabaseHolder.INSTANCE.findExhibitorEntry(outlet);
			else if (modType.endsWith(EyeGuideCFApp.getInstance().hostJobs)) flaggedEntity = AssignmentRepository.findProductsEntity(outlet);
			else if (modType.endsWith(EyeGuideCFApp.getInstance().hostSettings)) baseEntry = DatabaseHolder.INSTANCE.findSettingsEntry(outlet);
			else if (modType.endsWith(EyeGuideCFApp.getInstance().hostNews)) baseEntry = DatabaseHolder.INSTANCE.findHelpEntry(outlet);
			// The file is deleted before the entry is checked, so with no matching entry the file
			// is still removed, images stays null and the gallery is hidden.
			fileToDelete.delete();
			String[] images = null;
			if (baseEntry != null) {
				images = SyncManager.getInstance().removePicture(baseEntry.getId(), baseEntry.getType().getEntityClass(), baseEntry.getTitle(), path);
			} else if (flaggedEntity != null) {
				images = SyncManager.getInstance().removePicture(flaggedEntity.getId(), flaggedEntity.getType(), flaggedEntity.getTitle(), path);
			}
			if (images != null) {
				setAdapter(new GalleryAdapter(images));
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With three parts the middle one is the title; otherwise the parts between the first and last
	 * are rejoined with "_", so "x_My_Title_1.jpg" gives "My_Title". With fewer than three parts
	 * the loop adds nothing and an empty string results.
	 */
	private String extractTitle(String[] splitParts) {
		if (splitParts.length == 3) {
			return splitParts[1];
		} else {
			List<String> outletParts = new ArrayList<String>();
			for (int i=1; i< splitParts.length-1; i++) {
				outletParts.add(splitParts[i]);
			}
			return TextUtils.join("_", outletParts);
		}
	}

	private void notifyDataChanged() {
		if (this.dataChangedListener != null) {
			this.dataChangedListener.onDataChanged();
		}
	}

	/**
	 * Sends the file through an ACTION_SEND chooser; FileIntentUtils attaches it as the stream
	 * extra with a read-permission grant.
	 */
	private void shareItem(View gallerySelectedView) {
		if (gallerySelectedView.getTag() != null) {
			String path = (String) gallerySelectedView.getTag();
			File fileToShare = new File(path);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			FileIntentUtils.putFileExtra(intent, getContext(), Intent.EXTRA_STREAM, fileToShare, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.label_shareUsing)));
		}
	}

	@Override
	public void onLongPress(MotionEvent event) {
		super.onLongPress(event);
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(R.string.label_settings);

		alert.setItems(R.array.galleryactions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position of the tapped item in the dialog list.
				if (GalleryAction.DELETE.getCode() == which) {
					deleteItem(getSelectedView());
				} else if (GalleryAction.SEND1.getCode() == which) {
					shareItem(getSelectedView());
				}
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	public void setOnDataChangedListener(OnDataChangedListener listener) {
		this.dataChangedListener = listener;
	}

	/**
	 * Overridden so that every adapter replacement, including the one made in deleteItem, reaches
	 * the listener.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		notifyDataChanged();
	}
}
