/*
 * Lets the user enter contact details, turns them into a contact QR code with ZXing's
 * QRCodeEncoder, and keeps the details in string preferences. createWebView inflates the layout
 * and binds the views. It then loads the saved values into cached strings and the inputs, and
 * draws the code onto the encode button when a first or last name exists. Tapping that button
 * shows the form. "Show" copies the inputs into the cached strings, rebuilds the code and saves
 * it, and "reset" reloads the preferences and rebuilds without saving. A scan card asks for camera
 * permission and, once it is granted, opens the map URI.
 */
package app.web;

import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.util.CardViewBuilder;
import app.util.PermissionHelper;

import app.util.StringUtils;
import app.featureconfig.AppLog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

public class ContactQrFragment extends BaseWebFragment implements View.OnClickListener {
  protected EditText emailField;
  protected EditText urlField;
  protected EditText firstNameField;
  protected View rootView;
  protected EditText lastNameField;
  protected EditText companyField;
  protected EditText jobTitleField;
  protected EditText phoneField;
  protected EditText titleField;
  protected EditText extraField;
  private String titleValue;
  private String firstName;
  private String lastName;
  private String jobTitle;
  private String company;
  private String phone;
  private String url;
  private String email;
  private RelativeLayout formLayout;
  private TextView qrText;
  private Button encodeButton;
  private TextView helpText;
  private String pageUrl;

  /**
   * Passes saveFields=true, so a successful build also tracks analytics and writes the
   * preferences. The url only reaches the analytics call, and the one caller passes null.
   */
  private void generateAndSave(final String url) {
    generateQrCode(true, url);
  }

  /**
   * If both name parts are empty, nothing is built or saved. Either way, the form is hidden and
   * the code button and help text come back, which undoes the qr_encoder branch of onClick.
   */
  private void generateQrCode(final boolean saveFields, final String pageUrl) {
    if (!isNameEmpty()) {
      try {
        buildQrCode(saveFields, pageUrl);
      } catch (Exception e) {
        Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(),
            R.string.gdpr_permission_contacts_toast,
            Toast.LENGTH_LONG).show();
      }
    }
    formLayout.setVisibility(View.GONE);
    helpText.setVisibility(View.VISIBLE);
    encodeButton.setVisibility(View.VISIBLE);
  }

  /**
   * Appends a card labelled with the scan text to the layout container. The card gets the id
   * R.id.layout and this fragment as its listener, so onClick routes its taps to the camera
   * permission request.
   */
  private void addActionButton(final LayoutInflater inflater) {
    LinearLayout parent = rootView.findViewById(R.id.layout);
    CardViewBuilder card = new CardViewBuilder(inflater, parent, getResources()
        , false);
    card.setTexts(getString(R.string.text_scan));
    card.getRootView().setId(R.id.layout);
    card.getRootView().setOnClickListener(this);
    parent.addView(card.getRootView());
  }

  @Override
  public int getLayoutResId() {
    // No layout resource id is supplied here; the view tree is inflated in createWebView instead.
    return -1;
  }

  @Override
  protected View createWebView(final LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
    // attachToRoot is false, so the returned view is not yet attached to the container.
    rootView = inflater.inflate(R.layout.fragment_contact_qr_layout, container, false);
    addActionButton(inflater);
    // Views must be bound, and encodeButton looked up, before fillFields and buildQrCode touch
    // them.
    bindViews();
    encodeButton = rootView.findViewById(R.id.qr_encoder);
    encodeButton.setOnClickListener(this);
    // Each value defaults to "", so the cached strings are never null. The job title is kept under
    // "prefQrPosition".
    titleValue = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrTitle", "");
    firstName = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrFirstName", "");
    lastName = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrLastName", "");
    jobTitle = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrPosition", "");
    company = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrCompany", "");
    email = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrEmail", "");
    phone = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrPhone", "");
    url = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrUrl", "");
    fillFields();
    // The first draw passes saveFields=false, so opening the screen neither tracks analytics nor
    // rewrites preferences.
    if (!isNameEmpty()) {
      buildQrCode(false, null);
    }
    // pageUrl is read from the inherited uri only after the views are built; shouldPreload depends
    // on it.
    pageUrl = uri.getQueryParameter("url");
    return rootView;
  }

  @Override
  protected boolean shouldPreload() {
    // Preloads only when the opening uri carried a "url" query parameter.
    return pageUrl != null;
  }

  /**
   * Builds a ZXing ENCODE intent of CONTACT_TYPE whose data bundle holds only the non-empty
   * fields. The title value is never put in the bundle.
   */
  private void buildQrCode(boolean saveFields, final String pageUrl) {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setAction("com.google.zxing.client.android.ENCODE");
    // Empty values are skipped so the encoder gets no blank entries. The name and URL use literal
    // keys, and the rest use ContactsContract insert keys.
    if (!StringUtils.isEmpty(firstName)) {
      bundle.putString("FIRST_NAME_KEY", firstName);
    }
    if (!StringUtils.isEmpty(lastName)) {
      bundle.putString("LAST_NAME_KEY", lastName);
    }
    if (!StringUtils.isEmpty(company)) {
      bundle.putString(ContactsContract.Intents.Insert.COMPANY, company);
    }
    if (!StringUtils.isEmpty(phone)) {
      bundle.putString(ContactsContract.Intents.Insert.PHONE, phone);
    }
    if (!StringUtils.isEmpty(email)) {
      bundle.putString(ContactsContract.Intents.Insert.EMAIL, email);
    }
    if (!StringUtils.isEmpty(jobTitle)) {
      bundle.putString(ContactsContract.Intents.Insert.JOB_TITLE, jobTitle);
    }
    if (!StringUtils.isEmpty(url)) {
      bundle.putString("URL_KEY", url);
    }
    intent.putExtra("ENCODE_TYPE", "CONTACT_TYPE");
    intent.putExtra("ENCODE_DATA", bundle);
    // Without an attached activity no bitmap is drawn, but the save step below still runs.
    if (getActivity() != null) {
      // 350 is the bitmap dimension passed to the encoder; qrText shows the encoder's readable
      // text form of the contact.
      QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(getActivity(), intent, 350, true);
      qrText.setText(qrCodeEncoder.getDisplayContents());
      try {
        Bitmap qrCode = qrCodeEncoder.encodeAsBitmap();
        // The code becomes the button's background and the label is cleared, so the code image
        // itself is what the user taps to edit.
        encodeButton.setBackgroundDrawable(
            new BitmapDrawable(
                getActivity().getResources(), qrCode));
        encodeButton.setText("");
      } catch (WriterException e) {
        AppLog.logUnknownThrowable(e);
      }
    }
    if (saveFields) {
      // The stored first name is read before saveFields overwrites it. An empty stored name counts
      // as a first share, and anything else counts as an edit. Running saveFields first would
      // report every share after the first save as an edit.
      if (EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrFirstName", "").equals("")) {
        AnalyticsTracker.getInstance().trackQrShare(0, pageUrl);
      } else {
        AnalyticsTracker.getInstance().trackQrShareEdit(0, pageUrl);
      }
      // saveFields reads the EditTexts rather than the cached strings; the show_qr branch has just
      // copied those same texts.
      saveFields();
    }
  }

  @Override
  public void configureMenu(Menu menu) {}

  /**
   * Pushes the cached strings into the inputs; extraField is left untouched.
   */
  private void fillFields() {
    titleField.setText(titleValue);
    firstNameField.setText(firstName);
    lastNameField.setText(lastName);
    companyField.setText(company);
    phoneField.setText(phone);
    emailField.setText(email);
    jobTitleField.setText(jobTitle);
    urlField.setText(url);
  }

  /**
   * True only when both parts are empty. A last name of "Doe" with an empty first name still lets
   * a code be built.
   */
  private boolean isNameEmpty() {
    return StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.qr_encoder) {
      formLayout.setVisibility(View.VISIBLE);
      encodeButton.setVisibility(View.GONE);
      helpText.setVisibility(View.GONE);
    } else if (v.getId() == R.id.show_qr) {
      // Inputs are copied into the cached strings first, because buildQrCode reads the strings,
      // not the views.
      titleValue = titleField.getText().toString();
      firstName = firstNameField.getText().toString();
      lastName = lastNameField.getText().toString();
      jobTitle = jobTitleField.getText().toString();
      company = companyField.getText().toString();
      email = emailField.getText().toString();
      phone = phoneField.getText().toString();
      url = urlField.getText().toString();
      generateAndSave(null);
    } else if (v.getId() == R.id.reset_qr) {
      // Reset discards unsaved edits by reloading every value from preferences, then rebuilds the
      // code without saving.
      titleValue = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrTitle", "");
      firstName = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrFirstName", "");
      lastName = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrLastName", "");
      jobTitle = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrPosition", "");
      company = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrCompany", "");
      email = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrEmail", "");
      phone = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrPhone", "");
      url = EyeGuideCFApp.getInstance().getStringPrefOrDefault("prefQrUrl", "");
      fillFields();
      regenerateQrCode();
    } else if (v.getId() == R.id.layout) {
      // Uses request code -1; the grant callback ignores the code.
      PermissionHelper.requestCameraPermission(this, -1);
    }
  }

  @Override
  public void onPermissionGranted(int requestCode) {
    // Every grant opens the map URI through the listener.
    listener.openUri(AppUris.mapUri());
  }

  @Override
  protected boolean isPreloadNeeded() {
    return true;
  }

  /**
   * Requires rootView to be inflated first. It also registers this fragment as click listener for
   * the show and reset buttons.
   */
  protected void bindViews() {
    formLayout = rootView.findViewById(R.id.contact_fields);
    titleField = rootView.findViewById(R.id.field_title);
    firstNameField = rootView.findViewById(R.id.field_firstname);
    lastNameField = rootView.findViewById(R.id.field_lastname);
    companyField = rootView.findViewById(R.id.field_company);
    jobTitleField = rootView.findViewById(R.id.field_position);
    urlField = rootView.findViewById(R.id.field_url);
    phoneField = rootView.findViewById(R.id.field_phone);
    emailField = rootView.findViewById(R.id.field_email);
    qrText = rootView.findViewById(R.id.field_qr);
    helpText = rootView.findViewById(R.id.field_qr_info);
    extraField = rootView.findViewById(R.id.extra);
    Button showQr = rootView.findViewById(R.id.show_qr);
    Button resetQr = rootView.findViewById(R.id.reset_qr);
    showQr.setOnClickListener(this);
    resetQr.setOnClickListener(this);
  }

  /**
   * Stores the input's current text verbatim, so an empty input overwrites a saved value with "".
   */
  private void savePref(EditText editText, String name) {
    EyeGuideCFApp.getInstance().setStringPref(name, editText.getText().toString());
  }

  /**
   * Writes seven keys; prefQrTitle is not among them, so it keeps whatever it already held.
   */
  private void saveFields() {
    savePref(firstNameField, "prefQrFirstName");
    savePref(lastNameField, "prefQrLastName");
    savePref(jobTitleField, "prefQrPosition");
    savePref(companyField, "prefQrCompany");
    savePref(phoneField, "prefQrPhone");
    savePref(urlField, "prefQrUrl");
    savePref(emailField, "prefQrEmail");
  }

  /**
   * Rebuilds the code from the cached strings with saveFields=false.
   */
  private void regenerateQrCode() {
    generateQrCode(false, null);
  }
}
