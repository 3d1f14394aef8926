/*
 * Builds a form for creating, editing or deleting the signed-in user's profile, filled from the
 * cached current user. On accept, the input is checked and turned into a vCard, and the profile is
 * saved locally and uploaded with registerUser. The server's reply picks the dialog shown and
 * whether the screen is refreshed. Photo state is shared between the picker result, the permission
 * callback, the remove dialog and the save path through photoUri and photoRemoved. Change
 * detection compares the fields with the stored current user, and it decides whether back, accept
 * and the save-anyway button save, refresh or ask to discard.
 */
package matchmaking;

import app.util.AnalyticsTracker;
import app.util.ApiHelper;
import app.util.AppUris;
import app.util.PermissionHelper;

import app.mapview.AppUtils;

import app.contacts.UserProfile;

import api.ApiBase;
import api.UserApi;

import app.net.ResponseCallback;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.web.ContactQrFragment;
import app.web.KeyDownListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import com.google.android.material.textfield.TextInputLayout;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements KeyDownListener so the back key can be routed to onKeyDown. It is also the click
 * listener for the accept and cancel items registered in createWebView. Text fields such as
 * firstNameField, extraField and titleField, and rootView, uri, title and listener, are inherited
 * and not declared here.
 */
public class ProfileEditFragment extends ContactQrFragment implements KeyDownListener {

    /**
     * Shows the current, picked or placeholder photo, and its clicks go to onPhotoClick.
     */
    private ImageView photoView;
    /**
     * URI of a newly picked image. It is null when no image was picked, after removal, or when
     * loading the picked image failed.
     */
    private Uri photoUri;
    /**
     * Set in createWebView when no stored profile with a non-empty id exists. After a successful
     * upload it selects the new-profile dialog, login tracking and refreshAll.
     */
    private boolean isNewProfile;
    /**
     * Snapshot of the current user taken when the view is created. It is read for the existing
     * image, deletion and the opt-in prompt in onResume.
     */
    private UserProfile currentProfile;
    /**
     * Set when the user confirms removing the photo. It makes hasUnsavedChanges report a change
     * and makes validateAndSave clear the stored image.
     */
    private boolean photoRemoved;
    /**
     * Query parameter from the screen URI, or "manual" when absent. It is passed to analytics
     * after a new profile is uploaded.
     */
    private String loginType;
    /**
     * Video chat opt-in. It is shown and compared only when that feature flag is on.
     */
    private CheckBox optInCheckBox;
    /**
     * Checked means notifications are enabled. The profile stores the inverse as "email
     * notifications disabled".
     */
    private CheckBox emailNotificationCheckBox;

    /**
     * Social profile inputs bound in createWebView. They are written into the vCard as
     * X-SOCIALPROFILE properties and compared against the saved profile.
     */
    protected EditText linkedInField;
    protected EditText twitterField;
    protected EditText instagramField;
    protected EditText facebookField;

    /**
     * Shows a validation message, and on OK moves focus to the offending field so the user can
     * correct it. A null field just closes the dialog.
     */
    private void showRequiredFieldError(int msgId, @Nullable final EditText field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(msgId);
        builder.setTitle(R.string.profile_required_field_error_dialog_title);
        builder.setPositiveButton(R.string.list_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (field != null) {
                    field.requestFocus();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Warns that the extra field is empty. OK sends the user back to it, while the neutral save
     * button continues without that check.
     */
    private void showEmptyEmailWarning(int msgId, @Nullable final EditText field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(msgId);
        builder.setTitle(R.string.profile_required_field_error_dialog_title);
        builder.setPositiveButton(R.string.list_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (field != null) {
                    field.requestFocus();
                }
            }
        });
        // Save anyway: with changes pending it reruns validation with the extra-field check turned
        // off. Otherwise there is nothing to upload, so it just leaves the screen.
        builder.setNeutralButton(R.string.list_dialog_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(hasUnsavedChanges())
                    validateAndSave(true);
                else
                    listener.refreshScreen();
            }
        });
        builder.create().show();
    }

    /**
     * Shown on back when there are unsaved changes. Discard refreshes the screen without saving,
     * and cancel keeps the user on the form.
     */
    private void confirmDiscardChanges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.profile_confirm_discard_message);
        builder.setPositiveButton(R.string.profile_confirm_discard_discard, this::onDiscardPositive);
        builder.setNegativeButton(R.string.dialog_cancel, this::onDiscardNegative);

        builder.create().show();
    }

    /**
     * A null field never counts as changed. Otherwise the text is compared exactly, so a saved
     * null value differs even from an empty field because "".equals(null) is false.
     */
    private boolean isFieldChanged(EditText field, String value) {
        if(field == null)
            return false;
        return !getFieldText(field).equals(value);
    }

    /**
     * Returns true when there is no stored profile with an id, because everything is new then.
     * Otherwise it compares every text field, both checkboxes and the photo state against the
     * stored current user.
     */
    private boolean hasUnsavedChanges()
    {
        UserProfile savedProfile = ApiBase.getCurrentUser(getActivity());

        if(savedProfile == null || TextUtils.isEmpty(savedProfile.getId()))
            return true; // no profile exists

        final boolean extraChanged = isFieldChanged(extraField, savedProfile.getHeadline());
        final boolean titleChanged = isFieldChanged(titleField, savedProfile.getSalutation());
        final boolean firstNameChanged = isFieldChanged(firstNameField, savedProfile.getFirstName());
        final boolean lastNameChanged = isFieldChanged(lastNameField, savedProfile.getLastName());
        final boolean positionChanged = isFieldChanged(jobTitleField, savedProfile.getJobTitle());
        final boolean companyChanged = isFieldChanged(companyField, savedProfile.getOrganization());
        final boolean phoneChanged = isFieldChanged(phoneField, savedProfile.getPhone());
        final boolean emailChanged = isFieldChanged(emailField,savedProfile.getEmail());
        final boolean urlChanged = isFieldChanged(urlField, savedProfile.getWeb());
        final boolean linkedinChanged = isFieldChanged(linkedInField, savedProfile.getLinkedin());
        final boolean twitterChanged = isFieldChanged(twitterField, savedProfile.getTwitter());
        final boolean instagramChanged = isFieldChanged(instagramField, savedProfile.getInstagram());
        final boolean facebookChanged = isFieldChanged(facebookField, savedProfile.getFacebook());
        // Counts only when the opt-in feature is on. A saved null value always counts as changed,
        // so a profile that never answered the opt-in question is treated as modified.
        final boolean videoChatChanged = FeatureConfig.isVideoChatOptInEnabled() && (savedProfile.videoChatEnabled == null || savedProfile.videoChatEnabled != optInCheckBox.isChecked());
        // The checkbox means enabled while the profile stores disabled, so equal values mean a
        // change. For example, saved disabled=false with the box checked gives false==true, which
        // is no change. Unchecking it gives false==false, which is a change.
        final boolean emailNotificationChanged = savedProfile.isEmailNotificationsDisabled() == emailNotificationCheckBox.isChecked();

        // compare images
        final String savedImageUriStr = savedProfile.getImage();
        // Compared as strings with the stored image value. When no photo was picked this is null.
        final String currentImageUriStr = this.photoUri != null ? this.photoUri.toString() : null;

        // an image was removed
        boolean photoChanged = photoRemoved;

        // no image changes if it is still the same uri
        if(!photoChanged && savedImageUriStr!=null && currentImageUriStr!=null)
            photoChanged = !savedImageUriStr.equals(currentImageUriStr);

        // no saved image, so an image was added
        else if(currentImageUriStr != null)
            photoChanged = true;

        // Photo rule: a removal always counts. With both a saved and a current value they are
        // compared. When only a current URI exists, a new image was added.
        return titleChanged ||
               emailChanged ||
               positionChanged ||
               firstNameChanged ||
               extraChanged ||
               companyChanged ||
               lastNameChanged ||
               urlChanged ||
               linkedinChanged ||
               twitterChanged ||
               instagramChanged ||
               facebookChanged ||
               phoneChanged ||
               photoChanged ||
               videoChatChanged ||
               emailNotificationChanged;
    }

    /**
     * Asks for confirmation and then sends the first delete request with flags false and true. The
     * status and success flag it returns go to showDeleteResultDialog, which may offer further
     * delete choices.
     */
    private void showDeleteProfileDialog(final UserProfile profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.profile_delete_message).setPositiveButton(R.string.list_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserApi.deleteUser(getActivity(), profile.getId(), false, true, new ApiBase.ResultCallback() {
                    @Override
                    public void onResult(int statusCode, boolean successIndicator) {
                        showDeleteResultDialog(statusCode, successIndicator);
                    }
                });
            }
        })
               .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                   }
               });
        builder.create().show();
    }

    /**
     * Assembles the vCard from the live field text: name, organization, title, URL, social
     * profiles, phone, email, note and a JPEG photo. getFieldText turns missing fields into empty
     * strings, so the optional properties are skipped rather than written empty.
     */
    private VCard buildVCard() {
        VCard vCard = new VCard();

        // structured name
        final StructuredName sn = new StructuredName();
        // charset parameter set to UTF-8
        sn.getParameters().setCharset("UTF-8");
        // The title field becomes a name prefix only when non-empty, so no blank prefix is
        // emitted.
        if(!TextUtils.isEmpty(getFieldText(titleField)))
            sn.getPrefixes().add(getFieldText(titleField));
        sn.setGiven(getFieldText(firstNameField));
        sn.setFamily(getFieldText(lastNameField));

        // The formatted name joins title, first and last name with spaces and trims the result.
        // For example, "" + " " + "First" + " " + "Last" becomes "First Last".
        vCard.setStructuredName(sn);

        // formatted name
        FormattedName fn = new FormattedName((getFieldText(titleField) + " " + getFieldText(firstNameField) + " " + getFieldText(lastNameField)).trim());
        fn.getParameters().setCharset("UTF-8");
        vCard.setFormattedName(fn);

        // Organization, title and URL are added only when filled in, so absent values leave no
        // property in the card.
        if(!TextUtils.isEmpty(getFieldText(companyField)))
            vCard.setOrganization(getFieldText(companyField));
        if(!TextUtils.isEmpty(getFieldText(jobTitleField)))
            vCard.addTitle(getFieldText(jobTitleField));
        if(!TextUtils.isEmpty(getFieldText(urlField)))
            vCard.addUrl(getFieldText(urlField));

        // Each filled social field becomes its own X-SOCIALPROFILE extended property, and a TYPE
        // parameter tells the four apart.
        if(!TextUtils.isEmpty(getFieldText(linkedInField)))
        {
            RawProperty lnProp =  vCard.addExtendedProperty("X-SOCIALPROFILE", getFieldText(linkedInField));
            lnProp.setParameter("TYPE","linkedin");
        }
        if(!TextUtils.isEmpty(getFieldText(twitterField)))
        {
            RawProperty lnProp =  vCard.addExtendedProperty("X-SOCIALPROFILE", getFieldText(twitterField));
            lnProp.setParameter("TYPE","twitter");
        }
        if(!TextUtils.isEmpty(getFieldText(instagramField)))
        {
            RawProperty lnProp =  vCard.addExtendedProperty("X-SOCIALPROFILE", getFieldText(instagramField));
            lnProp.setParameter("TYPE","instagram");
        }
        if(!TextUtils.isEmpty(getFieldText(facebookField)))
        {
            RawProperty lnProp =  vCard.addExtendedProperty("X-SOCIALPROFILE", getFieldText(facebookField));
            lnProp.setParameter("TYPE","facebook");
        }

        // The phone number is optional, but the email is always added; validateAndSave has already
        // checked the email before building.
        if(!TextUtils.isEmpty(getFieldText(phoneField)))
            vCard.addTelephoneNumber(getFieldText(phoneField));
        vCard.addEmail(getFieldText(emailField));

        // a note is added only if its field is not empty
        if(!TextUtils.isEmpty(getFieldText(extraField)))
        {
            final Note note = vCard.addNote(getFieldText(extraField));
            note.getParameters().setCharset("UTF-8");
        }

        // The picked image is reloaded as a square bitmap and embedded as a JPEG at quality 100. A
        // read failure is only logged, so the card is still returned without a photo.
        if(photoUri != null) {
            try {
                final Bitmap photo = ApiHelper.loadSquareBitmap(getActivity(), photoUri);
                if(photo != null) {
                    final ByteArrayOutputStream photoByteStream = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, photoByteStream);
                    final byte[] photoBytes = photoByteStream.toByteArray();
                    vCard.addPhoto(new Photo(photoBytes, ImageType.JPEG));
                }
            } catch (IOException e) {
                AppLog.logUnknownThrowable(e);
            }
        }

        // Without a newly picked photo the card has no PHOTO here. validateAndSave may add the
        // stored image afterwards.
        return vCard;
    }

    /**
     * Never returns null: a missing field or missing text yields "" and a log entry, so callers
     * can use equals and isEmpty directly.
     */
    private String getFieldText(EditText field) {
        if(field != null && field.getText() != null && field.getText().toString() != null)
            return field.getText().toString();
        else
            AppLog.logInfo("getEditTextText is null!");
        return "";
    }

    /**
     * A photo counts as present if the stored profile has an image that was not removed, or a new
     * image was picked. In that case the click offers removal; otherwise it opens the picker.
     */
    private void onPhotoClick(){
        if((currentProfile != null && !TextUtils.isEmpty(currentProfile.getImage()) && !photoRemoved) || photoUri != null)
            showRemovePhotoDialog();
        else
            pickImage();
    }

    /**
     * Positive button of the disable-notifications dialog. The checkbox stays unchecked, so the
     * change is kept until the profile is saved.
     */
    private static void noOpClick(DialogInterface dialog, int position){

    }

    /**
     * Cancel in the disable-notifications dialog puts the checkbox back to checked.
     */
    private void onDisableEmailNegative(DialogInterface dialog, int which){
        resetEmailNotificationCheckbox();
    }

    /**
     * Dismissing the dialog without a button, for example with back, also restores the checked
     * state.
     */
    private void onDisableEmailCancel(DialogInterface dialog) {
        AppLog.logDebug("onCancel");
        resetEmailNotificationCheckbox();
    }

    /**
     * Discard confirmed: the screen is refreshed without uploading the edits.
     */
    private void onDiscardPositive(DialogInterface dialog, int which){
        listener.refreshScreen();
    }

    private void onDiscardNegative(DialogInterface dialog, int which){
    }

    /**
     * Only unchecking asks for confirmation; checking the box again needs no dialog.
     */
    private void onEmailNotificationToggled(CompoundButton button, boolean isChecked){
        if(!isChecked)
            showDisableEmailNotificationsDialog();
    }

    /**
     * Re-checks the box after a declined disable. The listener is detached while setChecked runs
     * so the programmatic change does not reach onEmailNotificationToggled, and then it is
     * attached again.
     */
    private void resetEmailNotificationCheckbox(){
        AppLog.logDebug("resetEmailNotificationCheckbox");
        emailNotificationCheckBox.setOnCheckedChangeListener(null);
        emailNotificationCheckBox.setChecked(true);
        emailNotificationCheckBox.setOnCheckedChangeListener((button, isChecked) -> onEmailNotificationToggled(button, isChecked));
    }

    /**
     * Normal save path, with the extra-field warning enabled.
     */
    private void saveProfile() {
        validateAndSave(false);
    }

    /**
     * Checks run in order: first name, last name, company (when required by config), email
     * validity, then the non-empty extra field unless withoutEmailField is set. The first failure
     * shows its dialog and stops the save.
     */
    private void validateAndSave(boolean withoutEmailField){
        final String email = getFieldText(emailField).trim();

        // Both name checks use the same message but focus different fields.
        if(TextUtils.isEmpty(getFieldText(firstNameField))) {
            showRequiredFieldError(R.string.profile_edit_error_name, firstNameField);
            return;
        }
        if(TextUtils.isEmpty(getFieldText(lastNameField))) {
            showRequiredFieldError(R.string.profile_edit_error_name, lastNameField);
            return;
        }
        if(FeatureConfig.isCompanyRequired() && TextUtils.isEmpty(getFieldText(companyField))) {
            showRequiredFieldError(R.string.profile_edit_error_company, companyField);
            return;
        }
        // The email is trimmed before validation, and on success the trimmed value is written back
        // into the field, so the vCard gets the trimmed address.
        if(!app.util.AppUtils.isValidEmail(email)) {
            showRequiredFieldError(R.string.profile_edit_error_email, emailField);
            return;
        } else
            // trim input
            emailField.setText(email);
        // A true withoutEmailField comes only from the save-anyway button in
        // showEmptyEmailWarning, which skips this warning.
        if(!withoutEmailField && TextUtils.isEmpty(getFieldText(extraField))){
            showEmptyEmailWarning(R.string.profile_edit_error_email_hint, extraField);
            return;
        }
        // The card is built only after every check passed, so its email and names are known to be
        // filled.
        VCard vCard = buildVCard();

        // The stored current user is updated in place if present; otherwise a new profile object
        // is used.
        UserProfile existingProfile = ApiBase.getCurrentUser(getActivity());
        UserProfile newProfile = existingProfile == null ? new UserProfile() : existingProfile;
        // A removal clears the stored image first. A freshly picked photo in the card then sets it
        // again below.
        if(photoRemoved)
            newProfile.setImage(null);

        // assign profile picture
        if(vCard.getPhotos() != null && vCard.getPhotos().size() > 0)
            newProfile.setImage(Base64.encodeToString(vCard.getPhotos().get(0).getData(), Base64.DEFAULT));

        else if(newProfile.getImage() != null && !newProfile.getImage().isEmpty())
            vCard.addPhoto(new Photo(Base64.decode(newProfile.getImage(), Base64.DEFAULT), ImageType.JPEG));

        // Only the headline, video chat opt-in and notification flag are set on the local profile
        // here; the other fields go to the server through the vCard.
        newProfile.setHeadline(getFieldText(extraField));
        if(FeatureConfig.isVideoChatOptInEnabled())
            newProfile.videoChatEnabled = optInCheckBox.isChecked();

        // Stored inverted: an unchecked box saves "notifications disabled" as true.
        newProfile.setEmailNotificationsDisabled(!emailNotificationCheckBox.isChecked());
        // The local save happens before the upload, so the cached profile holds these values even
        // if the request later fails.
        UserApi.saveProfile(newProfile);
        uploadVCard(vCard);
    }

    /**
     * Opens a system chooser for any openable image. Request code 2 is the one onActivityResult
     * checks for.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.profile_select_image_dialog_title)), 2);
    }

    /**
     * Sends the vCard through registerUser and handles the reply. A JSON body with reconfirm, a
     * new profile and an existing profile each lead to a different dialog or refresh. Transport
     * and HTTP errors are handled separately.
     */
    private void uploadVCard(VCard vCard) {
        ApiHelper.registerUser(this, vCard, new ResponseCallback() {
            @Override
            public void onResponse(String js) {
                // A body that is not valid JSON is logged and routed to onError, which shows the
                // default error and refreshes.
                JSONObject json = null;
                try {
                    json = new JSONObject(js);
                } catch (JSONException e) {
                    AppLog.logUnknownThrowable(e);
                    onError(e);
                    return;
                }
                // A missing reconfirm key reads as false, which takes the normal path.
                boolean reconfirm = json.optBoolean("reconfirm");
                if(reconfirm) {
                    ApiHelper.showOkDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.refreshScreen();
                        }
                    });
                } else {
                    // new profile: show a dialog, track the login and refresh
                    if(isNewProfile) {
                        // For a first-time profile the screen refreshes only when the dialog is
                        // acknowledged.
                        ApiHelper.showDialogWithListener(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.refreshScreen();
                            }
                        });
                        // loginType defaults to "manual" in createWebView, so the tracking call
                        // normally runs. MatchmakingManager then refreshes all of its data for the
                        // new user.
                        if(!TextUtils.isEmpty(loginType))
                            AnalyticsTracker.getInstance().trackMatchmakingLogin(loginType);
                        MatchmakingManager.getInstance().refreshAll();
                    } else {
                        listener.refreshScreen();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // The screen is refreshed even on failure, leaving the edit form.
                ApiHelper.showDefaultError(getActivity());
                listener.refreshScreen();
            }

            @Override
            public void onHttpError(int code, String message) {
                // 403 marks the cached current user inactive, saves it, shows the deactivated
                // message and refreshes. Other HTTP errors show the server message or a default
                // error and leave the user on the form to retry.
                if(code == 403) {
                    UserProfile currentUser = ApiBase.getCurrentUser(EyeGuideCFApp.getInstance().getApplicationContext());
                    currentUser.active = false;
                    UserApi.saveProfile(currentUser);
                    ApiHelper.showErrorMessage(getActivity(), getString(R.string.deactivated_error_message));
                    listener.refreshScreen();
                } else if(!TextUtils.isEmpty(message)) {
                    ApiHelper.showErrorMessage(getActivity(), message);
                } else {
                    ApiHelper.showDefaultError(getActivity());
                }
            }
        });
    }

    /**
     * Remove puts the placeholder icon back, drops any picked URI and sets photoRemoved. The
     * removal takes effect on the next save; cancel changes nothing.
     */
    private void showRemovePhotoDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.matchmaking_profile_remove_image_dialog_title)
               .setPositiveButton(R.string.matchmaking_profile_remove_image_dialog_remove, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              Glide.with(getActivity()).load(ContextCompat.getDrawable(getActivity(), R.drawable.ic_person_white_24dp)).into(photoView);
                              photoUri = null;
                              photoRemoved = true;
                          }
                      })
               .setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                          }
                      });
        builder.create().show();
    }

    /**
     * Handles each delete result, including those of the follow-up requests it starts itself. A
     * positive status with success offers two further deletions, with flags false,false and
     * true,false, whose results come back here recursively. Any other result ends with a success
     * or failure message.
     */
    private void showDeleteResultDialog(final int statusCode, final boolean successIndicator) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(statusCode > 0 && successIndicator) {
            // The plural quantity is statusCode - 1. For example, statusCode 3 selects the plural
            // form for 2 and inserts 2 into the text.
            builder.setMessage(getResources().getQuantityString(R.plurals.profile_delete_conference, statusCode - 1, statusCode - 1) + " " +getResources().getString(R.string.profile_delete_conference2));
            builder.setPositiveButton(R.string.profile_company_workshop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses currentProfile's id, the same profile passed to the first delete from
                    // the delete button.
                    UserApi.deleteUser(getActivity(), currentProfile.getId(), false, false, new ApiBase.ResultCallback() {
                        @Override
                        public void onResult(int statusCode, boolean successIndicator) {
                            showDeleteResultDialog(statusCode, successIndicator);
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.profile_all_workshops, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserApi.deleteUser(getActivity(), currentProfile.getId(), true, false, new ApiBase.ResultCallback() {
                        @Override
                        public void onResult(int statusCode, boolean successIndicator) {
                            showDeleteResultDialog(statusCode, successIndicator);
                        }
                    });
                }
            });
            builder.setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else {
            // A positive status without the success flag still counts as deleted. A status of 0 or
            // less shows the failure message.
            if(statusCode > 0)
                builder.setMessage(R.string.profile_delete_success);
            else
                builder.setMessage(R.string.profile_delete_fail);
            builder.setPositiveButton(R.string.list_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.refreshScreen();
                }
            });
        }
        Dialog dialog = builder.create();
        // Not cancelable, by back or by touching outside, so the user must pick a button. The
        // final OK is the only way to the refresh.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Built on getContext rather than getActivity like the other dialogs. The yes, cancel and
     * back-dismiss paths are wired to the helper methods above.
     */
    private void showDisableEmailNotificationsDialog(){
        AppLog.logDebug("showDisableEmailNotificationsDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.email_disable_notifications_title);
        builder.setMessage(R.string.email_disable_notifications_message);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> noOpClick(dialog, which));
        builder.setNeutralButton(R.string.dialog_cancel, (dialog, which) -> onDisableEmailNegative(dialog, which));
        builder.setOnCancelListener(dialog -> onDisableEmailCancel(dialog));
        builder.create().show();
    }

    /**
     * Handles the image picker result. It loads a square bitmap from the returned URI and shows
     * it, and on each failure path it clears photoUri so change detection and saving ignore an
     * image that could not be read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 2, the one pickImage uses, is handled.
        if(resultCode == Activity.RESULT_OK &&  requestCode == 2) {
            photoUri = data.getData();
            try {
                // A null bitmap means the image could not be decoded, so the URI is dropped and a
                // short error toast is shown.
                final Bitmap photo = ApiHelper.loadSquareBitmap(getActivity(), photoUri);
                if(photo != null) {
                    photoView.setImageBitmap(photo);
                } else {
                    AppLog.logInfo("Error loading image with URI: " + photoUri);
                    photoUri = null;
                    if (getActivity() != null) Toast.makeText(getActivity(), R.string.error_unknown_error, Toast.LENGTH_SHORT).show();
                }
            } catch(SecurityException e) {
                // A SecurityException is reported with its own dialog instead of a toast.
                AppLog.logInfo("could not open bitmap at " + photoUri);
                AppLog.logInfo("data: " + data.toString());
                AppLog.logInfo("caught exception:");
                AppLog.logUnknownThrowable(e);

                if(getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.profile_image_error_dialog64_title);
                    builder.setMessage(R.string.profile_image_error_dialog64_message);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }

                photoUri = null;
            }catch (FileNotFoundException e) {
                // A "Permission denied" message requests storage permission and keeps photoUri, so
                // onPermissionGranted can load the same image later. Other not-found errors drop
                // the URI. This catch must come before IOException, because FileNotFoundException
                // is a subclass.
                if(e.getMessage() != null && e.getMessage().contains("Permission denied")) {	// workaround: ask for the storage permission
                    PermissionHelper.requestStoragePermission(this, R.string.profile_permission_error_dialog_title);
                } else {
                    AppLog.logInfo("could not open bitmap at " + photoUri);
                    AppLog.logInfo("caught exception:");
                    AppLog.logUnknownThrowable(e);
                    photoUri = null;
                    if(getActivity() != null) Toast.makeText(getActivity(), R.string.error_unknown_error, Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                // Any other read error is logged, the URI is dropped and a toast is shown.
                AppLog.logInfo("could not open bitmap at " + photoUri);
                AppLog.logInfo("caught exception:");
                AppLog.logUnknownThrowable(e);
                photoUri = null;
                if(getActivity() != null) Toast.makeText(getActivity(), R.string.error_unknown_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inflates the form, wires buttons and checkboxes, sets visibility from feature flags, marks
     * required fields and fills everything from the stored current user. The email checkbox
     * listener is attached only after its initial value is set, so filling it does not open the
     * disable dialog.
     */
    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.activity_profile_edit, container, false);

        // bindViews runs first, before any inherited field references are read below.
        bindViews();
        rootView.findViewById(R.id.item_accept).setOnClickListener(this);
        rootView.findViewById(R.id.item_cancel).setOnClickListener(this);

        // The social fields are looked up here rather than inherited, so they belong to this
        // class's layout.
        linkedInField = rootView.findViewById(R.id.matchmaking_profile_linkedin_edit);
        twitterField = rootView.findViewById(R.id.matchmaking_profile_twitter_edit);
        instagramField = rootView.findViewById(R.id.matchmaking_profile_instagram_edit);
        facebookField = rootView.findViewById(R.id.matchmaking_profile_facebook_edit);

        optInCheckBox = rootView.findViewById(R.id.optInCheckBox);
        // The shared label shows when either checkbox feature is on, while each checkbox follows
        // its own flag.
        rootView.findViewById(R.id.optInCheckBoxLabel).setVisibility(FeatureConfig.isVideoChatOptInEnabled() || FeatureConfig.isEmailNotificationOptionEnabled() ? View.VISIBLE : View.GONE);
        optInCheckBox.setVisibility(FeatureConfig.isVideoChatOptInEnabled() ? View.VISIBLE : View.GONE);

        emailNotificationCheckBox = rootView.findViewById(R.id.emailNotificationCheckBox);
        emailNotificationCheckBox.setVisibility(FeatureConfig.isEmailNotificationOptionEnabled() ? View.VISIBLE : View.GONE);

        title = getString(R.string.profile);

        rootView.findViewById(R.id.matchmaking_profile_address_edit).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.matchmaking_profile_address_detail_edit).setVisibility(View.GONE);
        rootView.findViewById(R.id.matchmaking_profile_address_label).setVisibility(View.GONE);
        rootView.findViewById(R.id.matchmaking_profile_address_edit_nondetail).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.matchmaking_profile_phone_edit).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.matchmaking_profile_linkedin_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.matchmaking_profile_position_edit).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.matchmaking_profile_web_edit).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.matchmaking_profile_title_edit).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.matchmaking_profile_instagram_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.matchmaking_profile_facebook_label).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.matchmaking_profile_facebook_layout).setVisibility(View.VISIBLE);

        // First name, last name and email always get the required marker. Company gets it only
        // when FeatureConfig requires it, matching the checks in validateAndSave.
        markFieldRequired(R.id.matchmaking_profile_firstname_edit);
        markFieldRequired(R.id.matchmaking_profile_lastname_edit);
        markFieldRequired(R.id.matchmaking_profile_email_edit);

        // 4 dp converted to pixels for the current screen density, used as top padding on required
        // fields.
        final int paddingInDp = AppUtils.dipToPixels(4, getContext());
        lastNameField.setPadding(0, paddingInDp, 0, 0);
        firstNameField.setPadding(0, paddingInDp, 0, 0);
        emailField.setPadding(0, paddingInDp, 0, 0);


        if(FeatureConfig.isCompanyRequired())
        {
            markFieldRequired(R.id.matchmaking_profile_company_edit);
            companyField.setPadding(0, paddingInDp, 0, 0);
        }

        // The extra field is shown only when enabled in config, but it is still read and saved
        // either way.
        if(FeatureConfig.isExtraFieldEnabled())
            rootView.findViewById(R.id.matchmaking_profile_extra_edit).setVisibility(View.VISIBLE);

        // Clicks on the photo go to onPhotoClick, which picks or offers removal depending on the
        // photo state.
        photoView = (ImageView) rootView.findViewById(R.id.matchmaking_profile_add_edit_image);
        photoView.setVisibility(View.VISIBLE);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoClick();
            }
        });

        if(titleField != null && !TextUtils.isEmpty(""))
        {
            titleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.salutation);

                        final int noTitlePos = 0;
                        final CharSequence[] items = {"-", getString(R.string.title_prefix_mrs), getString(R.string.title_prefix_mr), getString(R.string.title_prefix_dr)};
                        int checkedItem = noTitlePos;

                        if(!TextUtils.isEmpty(titleField.getText()))
                        {
                            checkedItem = -1;
                            for (int i = noTitlePos + 1; i < items.length; i++)
                            {
                                AppLog.logInfo("item: -" + items[i].toString() + "-");
                                AppLog.logInfo("text: -" + titleField.getText() + "-");
                                if (items[i].toString().equals(titleField.getText().toString()))
                                {
                                    checkedItem = i;
                                    break;
                                }
                            }
                        }


                        dialog.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (which >= 0)
                                {
                                    titleField.setText(which == noTitlePos ? "" : items[which]);
                                    dialog.dismiss();
                                }

                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                firstNameField.requestFocus();
                            }
                        });
                        dialog.setNegativeButton(R.string.dialog_cancel, null);
                        dialog.create().show();
                    }
                }
            });
        }

        // With no user, or a user without an id, the form is treated as a new profile.
        currentProfile = ApiBase.getCurrentUser(getActivity());
        if(currentProfile == null || TextUtils.isEmpty(currentProfile.getId())) {
            isNewProfile = true;

            // new profile -> email notifications enabled by default
            emailNotificationCheckBox.setChecked(true);
            // New profiles start with notifications enabled, and the listener is attached after
            // setting that default.
            emailNotificationCheckBox.setOnCheckedChangeListener((button, isChecked) -> onEmailNotificationToggled(button, isChecked));
        }

        // A cached user without an id still fills the fields, so partial data is kept.
        if(currentProfile != null) {
            titleField.setText(currentProfile.getSalutation());
            firstNameField.setText(currentProfile.getFirstName());
            lastNameField.setText(currentProfile.getLastName());
            jobTitleField.setText(currentProfile.getJobTitle());
            companyField.setText(currentProfile.getOrganization());
            phoneField.setText(currentProfile.getPhone());
            emailField.setText(currentProfile.getEmail());
            urlField.setText(currentProfile.getWeb());
            linkedInField.setText(currentProfile.getLinkedin());
            twitterField.setText(currentProfile.getTwitter());
            instagramField.setText(currentProfile.getInstagram());
            facebookField.setText(currentProfile.getFacebook());
            extraField.setText(currentProfile.getHeadline());

            // The stored image is a Base64 string, decoded to bytes for Glide, with the person
            // icon as placeholder. Without an image only the icon is shown.
            if(currentProfile.getImage() != null && !currentProfile.getImage().isEmpty()) {
                Glide.with(getActivity())
                     .load(Base64.decode(currentProfile.getImage(), Base64.DEFAULT))
                     .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_person_white_24dp))
                     .into(photoView);
            } else {
                Glide.with(getActivity())
                     .load(ContextCompat.getDrawable(getActivity(), R.drawable.ic_person_white_24dp))
                     .into(photoView);
            }

            // Delete is offered only for a profile that has a server id.
            if(!TextUtils.isEmpty(currentProfile.getId())) {
                View deleteButton = rootView.findViewById(R.id.delete_button);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteProfileDialog(currentProfile);
                    }
                });
            }

            // A null opt-in shows as unchecked; onResume then asks the user to answer.
            optInCheckBox.setChecked(currentProfile.videoChatEnabled != null ? currentProfile.videoChatEnabled : false);
            emailNotificationCheckBox.setChecked(!currentProfile.isEmailNotificationsDisabled());
            // This replaces any listener set for a new profile, so there is only one active
            // listener at a time.
            emailNotificationCheckBox.setOnCheckedChangeListener((button, isChecked) -> onEmailNotificationToggled(button, isChecked));
        }

        // Only new profiles with an empty extra field get the configured default headline, or ""
        // when the config has none.
        if(isNewProfile && TextUtils.isEmpty(getFieldText(extraField))) {
            final String headlineText = EyeGuideCFApp.getInstance().getWebToursConfig().getString("matchMakingHeadlineText", "");
            extraField.setText(headlineText);
        }

        // login type for tracking purposes
        loginType = uri.getQueryParameter("loginType");
        // The default "manual" makes sure the tracking call in uploadVCard has a value.
        if (TextUtils.isEmpty(loginType))
            loginType = "manual";

        return rootView;
    }

    /**
     * When the opt-in feature is on and currentProfile has never answered, asks on each resume.
     * Yes or no only sets the checkbox, and the choice is stored on the next save.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if(FeatureConfig.isVideoChatOptInEnabled() && currentProfile != null && currentProfile.videoChatEnabled == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.optin_question);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    optInCheckBox.setChecked(true);
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    optInCheckBox.setChecked(false);
                }
            });

            // The neutral button opens the privacy page and leaves the checkbox unchanged.
            builder.setNeutralButton(R.string.privacy_policy_link, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    listener.openUri(AppUris.privacyPageUri());
                }
            });

            builder.create().show();
        }
    }

    /**
     * Accept saves or just closes; cancel always closes without checking for changes, unlike the
     * back key.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.item_accept)
        {
            // With no changes and a filled extra field there is nothing to upload, so the screen
            // just refreshes. An empty extra field goes through saveProfile so its warning can be
            // shown.
            if(!hasUnsavedChanges() && !TextUtils.isEmpty(getFieldText(extraField)))
                listener.refreshScreen();
            else
                saveProfile();
            hideKeyboard();
        }
        else if(v.getId() == R.id.item_cancel)
        {
            // Cancel discards edits without asking.
            hideKeyboard();
            listener.refreshScreen();
        }
    }

    /**
     * Returns true to consume the key; false lets the caller handle it as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only acts while this fragment is visible, so a hidden instance does not block back
        // navigation.
        if(!isHidden() && isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // With pending edits, back opens the discard dialog and the key is consumed;
                // without edits it falls through to false.
                if(hasUnsavedChanges()) {
                    confirmDiscardChanges();
                    return true;
                } else
                    AppLog.logInfo("profile not saved");
            }
        }

        return false;
    }

    /**
     * Reloads the photo whose read failed for lack of permission, but only when messageId is 8 and
     * photoUri still holds that image.
     */
    @Override
    public void onPermissionGranted(int messageId) {
        if(messageId == 8 && photoUri != null) {
            try {
                final Bitmap photo = ApiHelper.loadSquareBitmap(getActivity(), photoUri);
                if(photo != null) {
                    photoView.setImageBitmap(photo);
                    // A successful load cancels an earlier removal, so the new photo is kept on
                    // save.
                    photoRemoved = false;
                } else {
                    AppLog.logInfo("Error loading image with URI: " + photoUri);
                    photoUri = null;
                    Toast.makeText(getActivity(), R.string.error_unknown_error, Toast.LENGTH_SHORT).show();
                }
                AppLog.logError("image read - delete this log after confirmation that work-around is working");
            } catch (IOException e) {
                AppLog.logUnknownThrowable(e);
            }
        }
    }

    /**
     * Appends a superscript asterisk to the TextInputLayout hint via Html.fromHtml. An id that
     * does not resolve to a layout is ignored.
     */
    protected void markFieldRequired(int layoutResId) {
        final TextInputLayout layout = (TextInputLayout) rootView.findViewById(layoutResId);
        if(layout != null)
            layout.setHint(Html.fromHtml(layout.getHint() + "<sup>*</sup>"));
    }
}
