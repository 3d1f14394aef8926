/*
 * Static helpers that look up a child view by id under a parent and cast it to a widget type, some
 * also attaching a listener or text watcher before returning it. Every typed lookup goes through
 * findView. A missing id yields null, so the listener variants then throw NullPointerException,
 * and a view of another class fails the cast with ClassCastException.
 */
package app.help;

import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.views.CircleImageView;

/**
 * Declared abstract so it is not instantiated; all members are static.
 */
public abstract class ViewFinder {

	/**
	 * Searches parentView and its descendants and returns null when no view has the id.
	 */
	public static View findView(View parentView, int idResId) {

		return parentView.findViewById(idResId);

	}

	public static EditText findEditText(View parentView, int idResId) {
		return (EditText) findView(parentView, idResId);
	}

	/**
	 * The watcher is added beside any earlier ones, so calling this twice on the same field
	 * registers it twice.
	 */
	public static EditText findEditTextWithWatcher(View parentView, int idResId, TextWatcher watcher) {
		EditText editText = (EditText) findView(parentView, idResId);
		editText.addTextChangedListener(watcher);
		return editText;
	}

	public static ImageView findImageView(View parentView, int idResId) {
		return (ImageView) findView(parentView, idResId);
	}

	public static TextView findTextView(View parentView, int idResId) {
		return (TextView) findView(parentView, idResId);
	}

	public static CircleImageView findCircleImageView(View parentView, int idResId) {
		return (CircleImageView) findView(parentView, idResId);
	}

	public static CheckBox findCheckBox(View parentView, int idResId) {
		return (CheckBox) findView(parentView, idResId);
	}

	/**
	 * setOnCheckedChangeListener replaces any earlier listener, unlike the text watcher helpers.
	 */
	public static CheckBox findCheckBoxWithListener(View parentView, int idResId, CompoundButton.OnCheckedChangeListener listener) {
		CheckBox checkBox = findCheckBox(parentView, idResId);
		checkBox.setOnCheckedChangeListener(listener);
		return checkBox;
	}

	/**
	 * Adds the watcher the same way as findEditTextWithWatcher; this helper always takes a
	 * watcher.
	 */
	public static AutoCompleteTextView findAutoCompleteTextView(View parentView, int idResId, TextWatcher watcher) {
		AutoCompleteTextView textView = (AutoCompleteTextView) findView(parentView, idResId);
		textView.addTextChangedListener(watcher);
		return textView;
	}
	
	public static LinearLayout findLinearLayout(View view, int idResId) {
		return (LinearLayout) findView(view,idResId);
	}

	public static Button findButton(View parentView, int idResId) {
		return (Button) findView(parentView, idResId);
	}

	/**
	 * setOnClickListener also makes the button clickable and replaces any earlier click listener.
	 */
	public static Button findButtonWithClickListener(View parentView, int idResId, View.OnClickListener listener) {
		Button button = findButton(parentView, idResId);
		button.setOnClickListener(listener);
		return button;
	}
}
