/*
 * Form view with a user field, a password field, a remember checkbox and a message line, inflated
 * from a layout by both constructors. Callers pre-fill it with fillFields and read it back through
 * getUser, getPass and isRemembered. reset turns it into a single-field form by relabelling the
 * user field and hiding the password field and the checkbox.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.R;

import app.help.ViewFinder;

public final class UserPassInputView extends LinearLayout {

	public UserPassInputView(Context context) {
		super(context);
		this.initViews();
	}

	void initViews() {
		View.inflate(this.getContext(), R.layout.eg_content_view_userpass_input, this);

		this.errorText = ViewFinder.findTextView(this, R.id.password_errorMessage);
		this.userLabel = ViewFinder.findTextView(this, R.id.password_userLabel);
		this.userInput = ViewFinder.findEditText(this, R.id.password_userInput);
		this.passwordLabel = ViewFinder.findTextView(this, R.id.password_passwordLabel);
		this.passwordInput = ViewFinder.findEditText(this, R.id.password_passwordInput);
		this.rememberCheckBox = ViewFinder.findCheckBox(this, R.id.password_rememberCheckBox);
	}

	public boolean isRemembered() {
		return this.rememberCheckBox.isChecked();
	}

	/**
	 * The hidden password field keeps its text, so getPass still returns whatever was filled in
	 * before.
	 */
	public void reset() {
		this.setMessage(R.string.settings_dialog_layout_password_label);
		this.userLabel.setText(this.getContext().getString(R.string.settings_dialog_password_sync_pass));
		this.passwordLabel.setVisibility(View.GONE);
		this.passwordInput.setVisibility(View.GONE);
		this.rememberCheckBox.setVisibility(View.GONE);
	}

	public void fillFields(String user, String password, boolean isRemembered) {
		this.userInput.setText(user);
		this.passwordInput.setText(password);
		this.rememberCheckBox.setChecked(isRemembered);
	}

	public String getPass() {
		return this.passwordInput.getText().toString();
	}

	public String getUser() {
		return this.userInput.getText().toString();
	}

	/**
	 * setMessage does not undo the red color, so a message set after an error stays red.
	 */
	public void setErrorMessage(String message) {
		this.errorText.setText(message);
		this.errorText.setTextColor(0xffff0000);
	}

	public void setMessage(int resId) {
		String message = this.getContext().getString(resId);
		this.errorText.setText(message);
	}

	public UserPassInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews();
	}

	TextView errorText, userLabel, passwordLabel;
	EditText userInput, passwordInput;
	CheckBox rememberCheckBox;

}
