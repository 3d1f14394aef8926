/*
 * Edits the note attached to one entity, picked by the item id and the type query parameter of the
 * fragment uri. createWebView resolves the entity either as a database entity (bookEntity) or as
 * an assignment entity (otherEntity). It then loads the stored note as originalText and fills the
 * editor, preferring unsaved text from saved state. The save, delete and cancel menu actions write
 * through SyncManager and then ask the listener to refresh. Leaving through navigation-up or the
 * back key compares the editor with originalText and, if they differ, opens a save/discard/close
 * dialog. Every note read and write uses bookEntity when it is set and otherwise otherEntity.
 */
package app.web;

import app.dialog.AlertDialogs;
import app.exhibit.Exhibit;
import app.model.FlaggedEntity;
import app.oauth.SyncManager;
import app.util.DeepLinkRouter;
import app.db.DatabaseHolder;
import app.model.AssignmentRepository;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

public class NoteEditFragment extends BaseWebFragment implements KeyDownListener {
	
	/**
	 * onCreateDialog tests the literals 28 and 29, so these values must stay equal to those
	 * literals.
	 */
	public static final int DIALOG_DELETE_NOTE = 28;
	public static final int DIALOG_SAVE_CHANGES = 29;
	/**
	 * Exactly one of these two is filled by createWebView, depending on the type parameter.
	 */
	private Exhibit bookEntity;
	private FlaggedEntity otherEntity;
	private TextView hintView;
	private EditText noteEditor;
	private String entityId;
	private String entityType;
	private String originalText;
	
	/**
	 * setNote returns an Integer that is treated as bit flags. setState follows only for a visible
	 * entity with non-empty text and with bits 4 and 8 both clear. For example, a result of 2
	 * allows it, but 12 does not. The book branch passes getTitle to setState, while the other
	 * branch passes getDisplayTitle.
	 */
	private void saveNote() {
		String inputText = this.noteEditor.getText().toString();
		if(this.bookEntity != null) {
			Integer msgRef = SyncManager.getInstance().setNote(this.bookEntity.getDisplayName(), this.bookEntity.getType().getEntityClass(), this.bookEntity.getTitle(), inputText);
			if(this.bookEntity.isVisible() && !TextUtils.isEmpty(inputText) && (msgRef.intValue() & 4) == 0 && (msgRef.intValue() & 8) == 0) {
				SyncManager.getInstance().setState(this.bookEntity.getDisplayName(), this.bookEntity.getType().getEntityClass(), this.bookEntity.getTitle());
			}
		} else {
			Integer msgRef2 = SyncManager.getInstance().setNote(this.otherEntity.getKey(), this.otherEntity.getType(), this.otherEntity.getTitle(), inputText);
			if(this.otherEntity.isVisible() && !TextUtils.isEmpty(inputText) && (msgRef2.intValue() & 4) == 0 && (msgRef2.intValue() & 8) == 0) {
				SyncManager.getInstance().setState(this.otherEntity.getKey(), this.otherEntity.getType(), this.otherEntity.getDisplayTitle());
			}
		}
	}
	
	/**
	 * The keyboard is shown only if the editor actually took focus.
	 */
	private void showKeyboard(View inputView) {
		if(inputView.requestFocus()) {
			((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputView, 0);
		}
	}
	
	/**
	 * Writes an empty note; originalText and the editor text are left as they are.
	 */
	private void clearNote() {
		if(this.bookEntity != null) {
			SyncManager.getInstance().setNote(this.bookEntity.getDisplayName(), this.bookEntity.getType().getEntityClass(), this.bookEntity.getTitle(), "");
		} else {
			SyncManager.getInstance().setNote(this.otherEntity.getKey(), this.otherEntity.getType(), this.otherEntity.getTitle(), "");
		}
	}
	
	private void hideKeyboard(View inputView) {
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputView.getWindowToken(), 0);
	}
	
	@Override
	public Dialog onCreateDialog(int dialogId, final Bundle args) {
		if(dialogId == 28) {
			return AlertDialogs.createAlertFromIds(getActivity(), R.string.note_delete_message, R.string.note_delete_title, R.string.dialog_button_yes_num, R.string.dialog_button_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					dismissRequest();
					clearNote();
					hideKeyboard(noteEditor);
					listener.refreshScreen();
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					dismissRequest();
				}
			});
		} else if(dialogId == 29) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.note_save_title);
			builder.setMessage(R.string.note_save_message);
			builder.setPositiveButton(R.string.note_save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					saveNote();
					dismissRequest();
					if(args != null && args.getString("saveChangesDialogAfterSave", "").equals("navigationup")) {
						// Calls the base refreshPage directly, because this class's override would
						// see unsaved text and open the dialog again.
						NoteEditFragment.super.refreshPage();
					} else {
						listener.refreshScreen();
					}
				}
			});
			builder.setNegativeButton(R.string.note_discard, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					dismissRequest();
					if(args != null && args.getString("saveChangesDialogAfterSave", "").equals("navigationup")) {
						NoteEditFragment.super.refreshPage();
					} else {
						listener.refreshScreen();
					}
				}
			});
			// Close only dismisses the dialog, so the user keeps editing.
			builder.setNeutralButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					dismissRequest();
				}
			});
			return builder.create();
		} else {
			return super.onCreateDialog(dialogId, args);
		}
	}
	
	@Override
	public int getLayoutResId() {
		return R.menu.menu_note_edit;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_delete) {
			requestDialog(DIALOG_DELETE_NOTE);
			return true;
		} else if(item.getItemId() == R.id.action_save) {
			// originalText is not updated here; the refresh moves away from the screen.
			saveNote();
			listener.refreshScreen();
			hideKeyboard(this.noteEditor);
			return true;
		} else if(item.getItemId() == R.id.action_cancel) {
			hideKeyboard(this.noteEditor);
			listener.refreshScreen();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_note_edit, parent, false);
		// The id comes from the deep link path, and the type parameter selects which lookup runs
		// below.
		this.entityId = DeepLinkRouter.getItemId(this.uri);
		this.entityType = this.uri.getQueryParameter("type");
		this.noteEditor = (EditText)view.findViewById(R.id.note_edit_text);
		this.hintView = (TextView)view.findViewById(R.id.note_edit_hint);
		this.hintView.setVisibility(View.GONE);
		// If the type matches none of these constants, both entity fields stay null.
		if(EyeGuideCFApp.getInstance().typeExhibit.equals(this.entityType)) {
			this.bookEntity = DatabaseHolder.INSTANCE.findExhibit(this.entityId);
		} else if(EyeGuideCFApp.getInstance().typeAssignment.equals(this.entityType)) {
			this.otherEntity = AssignmentRepository.findById(this.entityId);
		} else if(EyeGuideCFApp.getInstance().typeAssignmentCode.equals(this.entityType)) {
			this.otherEntity = AssignmentRepository.findByCode(this.entityId);
		} else if(EyeGuideCFApp.getInstance().typeAssignmentName.equals(this.entityType)) {
			this.otherEntity = AssignmentRepository.findByName(this.entityId);
		} else if(EyeGuideCFApp.getInstance().typeExhibitor.equals(this.entityType)) {
			this.bookEntity = DatabaseHolder.INSTANCE.findExhibitor(this.entityId);
		} else if(EyeGuideCFApp.getInstance().typeExhibitorKey.equals(this.entityType)) {
			this.bookEntity = DatabaseHolder.INSTANCE.findExhibitorByKey(this.entityId);
		} else if(EyeGuideCFApp.getInstance().typeAssignmentKey.equals(this.entityType)) {
			this.otherEntity = AssignmentRepository.findByKey(this.entityId);
		} else if(EyeGuideCFApp.getInstance().typeArticle.equals(this.entityType)) {
			this.bookEntity = DatabaseHolder.INSTANCE.findArticle(this.entityId);
		} else if(EyeGuideCFApp.getInstance().typeProduct.equals(this.entityType)) {
			this.bookEntity = DatabaseHolder.INSTANCE.findProduct(this.entityId);
		}
		if(this.bookEntity != null) {
			this.originalText = SyncManager.getInstance().getNote(this.bookEntity.getId(), this.bookEntity.getType().getEntityClass());
		} else {
			this.originalText = SyncManager.getInstance().getNote(this.otherEntity.getId(), this.otherEntity.getType());
		}
		String cachedNote = this.originalText;
		// On recreation, text the user typed but did not save wins over the stored note.
		if(savedInstanceState != null && savedInstanceState.containsKey("inputNoteText")) {
			cachedNote = savedInstanceState.getString("inputNoteText");
		}
		this.noteEditor.setText(cachedNote);
		if(this.bookEntity != null) {
			// The title is the note prefix string plus the entity title, for example "Note" + " "
			// + "Catalog" gives "Note Catalog".
			this.title = getString(R.string.note_title_prefix) + " " + this.bookEntity.getTitle();
		} else {
			this.title = getString(R.string.note_title_prefix) + " " + this.otherEntity.getTitle();
		}
		updateTitle(this.title);
		return view;
	}
	
	/**
	 * Preloading is switched off, since createWebView reads everything it needs directly.
	 */
	@Override
	protected boolean shouldPreload() {
		return false;
	}
	
	@Override
	protected boolean isPreloadNeeded() {
		return false;
	}
	
	@Override
	protected void onPreload() {
	}
	
	@Override
	protected void refreshPage() {
		String inputText = this.noteEditor.getText().toString();
		// For example, originalText "Buy" with editor text "Buy more" opens dialog 29. The
		// navigationup marker makes Save or Discard finish through the base refreshPage; equal
		// texts go straight there.
		if((TextUtils.isEmpty(this.originalText) && !TextUtils.isEmpty(inputText)) || !this.originalText.equals(inputText)) {
			Bundle extras = new Bundle();
			extras.putString("saveChangesDialogAfterSave", "navigationup");
			requestDialog(DIALOG_SAVE_CHANGES, extras);
		} else {
			super.refreshPage();
		}
	}
	
	@Override
	protected void preloadData() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showKeyboard(this.noteEditor);
	}
	
	@Override
	public void configureMenu(Menu menu) {
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in createWebView.
		outState.putString("inputNoteText", this.noteEditor.getText().toString());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		// Key code 4 is KeyEvent.KEYCODE_BACK. When the text has changed, returning true consumes
		// the key, and the dialog opens without args, so Save or Discard ends with
		// listener.refreshScreen.
		if(keyCode == 4) {
			String inputText = this.noteEditor.getText().toString();
			if((TextUtils.isEmpty(this.originalText) && !TextUtils.isEmpty(inputText)) || !this.originalText.equals(inputText)) {
				requestDialog(DIALOG_SAVE_CHANGES);
				return true;
			}
		}
		return false;
	}
	
}
