/*
 * Builds Android intents for the app's own screens and for system apps: the contacts editor, the
 * calendar, the camera, file viewers and the share sheet. The contact-insert builders share one
 * pattern. Simple fields go into Insert extras, while postal, website and photo rows are collected
 * as ContentValues in a list attached under Insert.DATA. The vCard builder parses text and maps
 * the first entry's properties onto those same extras. Calendar helpers either build an edit
 * intent from lecture dates or query the Calendars provider for a calendar to use, and launch
 * helpers hand intents to fragments or activities with fixed request codes.
 */
package app.util;

import static android.provider.CalendarContract.EXTRA_EVENT_ALL_DAY;
import static android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME;
import static android.provider.CalendarContract.EXTRA_EVENT_END_TIME;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import app.agenda.Lecture;
import app.agenda.PrivateTalk;
import app.contacts.Contact;
import app.exhibit.Brand;
import app.exhibit.Company;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.web.BaseWebFragment;
import app.web.SafeIntentFragment;
import contacts.LookupPerson;
import contacts.Person;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.InterstitialActivity;
import de.teldatix.android.eyeguidecf.activities.SplashActivity;
import matchmaking.MatchmakingManager;

import vcardparam.VCardParameters;
import vcarddata.VCardEntry;
import vcarddata.VCardHandler;
import vcarddata.VCardProperty;
import vcardparser.VCardException;
import vcardparser.VCardReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Holds only static members and is declared abstract, so callers use it without creating an
 * instance.
 */
public abstract class IntentFactory {

	/**
	 * Starts the splash screen for a result only when a picture id is given, that id is not "-1",
	 * and the display is at least 320 pixels wide. Otherwise nothing starts and no result arrives.
	 * The picture id travels under "id" and the content id under "specId".
	 */
	public static void startSplashActivity(String contentId, String pictureId, Activity activity) {
		if (!TextUtils.isEmpty(pictureId) && EyeGuideCFApp.getInstance().getDisplayMetrics().widthPixels >= 320 && !"-1".equals(pictureId)) {
			Intent i = new Intent(activity, SplashActivity.class);
			i.putExtra("id", pictureId);
			i.putExtra("specId", contentId);
			activity.startActivityForResult(i, 5);
		}
	}

	/**
	 * Appends one profile-type website row to the list when the URL is non-empty. Null or empty
	 * URLs add nothing, so callers can pass optional social links without checking them first.
	 */
	private static void addWebsiteData(ArrayList<ContentValues> result, String url) {
		if (!TextUtils.isEmpty(url)) {
			ContentValues contactData = new ContentValues();
			contactData.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			contactData.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_PROFILE);
			contactData.put(ContactsContract.CommonDataKinds.Website.URL, url);
			result.add(contactData);
		}
	}

	/**
	 * Returns the package manager's answer for the camera feature flag, unchanged.
	 */
	public static boolean hasCamera(Context context) {
		PackageManager pm = context.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Exchanges the entries at indices 3 and 5 of a split ADR value, in place, when the app's
	 * language code equals the German locale's language code. For any other language the array is
	 * left untouched. The array needs at least six elements; the only caller passes exactly seven.
	 */
	private static void swapGermanAddressFields(String[] adr) {
		Locale locale = Locale.GERMANY;
		String lang = locale.getLanguage();
		if (lang.equals(FileStorage.INSTANCE.getLanguageCode())) {
			String temp = adr[3];
			adr[3] = adr[5];
			adr[5] = temp;
		}
	}

	/**
	 * Builds a plain-text ACTION_SEND intent with body as EXTRA_TEXT and subject as EXTRA_SUBJECT.
	 * Callers may override the type afterwards.
	 */
	private static Intent createShareIntent(String body, String subject) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		return intent;
	}

	/**
	 * Targets the calendar provider's events URI. Start and end go in twice, as the DTSTART/DTEND
	 * columns and as the begin/end time extras, so a receiver reading either set sees the same
	 * millisecond values.
	 */
	public static Intent createInsertEventIntent(String title, String description, String location, long beginMillis, long endMillis, long allDay) {

		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(Events.CONTENT_URI);
		intent.putExtra(Events.TITLE, title);
		intent.putExtra(Events.DTSTART, beginMillis);
		intent.putExtra(Events.DTEND, endMillis);
		intent.putExtra(EXTRA_EVENT_BEGIN_TIME, beginMillis);
		intent.putExtra(EXTRA_EVENT_END_TIME, endMillis);
		intent.putExtra(Events.DESCRIPTION, description);
		intent.putExtra(Events.EVENT_LOCATION, location);

		return intent;
	}

	/**
	 * Types the intent as a calendar event item and appends "/" plus the category when one is
	 * given. For example, category "talk" yields "vnd.android.cursor.item/event/talk"; a null or
	 * empty category gives the plain event type.
	 */
	public static Intent createEditEventIntent(String title, String description, String location, Date beginDate, Date endDate, String category, boolean allDay) {

		Intent intent = new Intent(Intent.ACTION_EDIT);

		if (!TextUtils.isEmpty(category)) {
			intent.setType("vnd.android.cursor.item/event/" + category);
		} else {
			intent.setType("vnd.android.cursor.item/event");
		}
		intent.putExtra(Events.TITLE, title);
		intent.putExtra(Events.DESCRIPTION, description);
		intent.putExtra(Events.EVENT_LOCATION, location);

		// Begin and end pass through AppUtils.toUtcTime, and a null result leaves that time extra
		// out. The time zone id from the feature config is set in every case.
		TimeZone eventTimeZone = FeatureConfig.getEventTimeZone();
		Date utcBeginDate = AppUtils.toUtcTime(beginDate);
		Date utcEndDate = AppUtils.toUtcTime(endDate);
		if (utcBeginDate != null) {
			intent.putExtra(EXTRA_EVENT_BEGIN_TIME, utcBeginDate.getTime());
		}
		if (utcEndDate != null) {
			intent.putExtra(EXTRA_EVENT_END_TIME, utcEndDate.getTime());
		}
		intent.putExtra(Events.EVENT_TIMEZONE, eventTimeZone.getID());

		// The all-day extra is added only when true, so a timed event carries no such key at all.
		if (allDay) {
			intent.putExtra(EXTRA_EVENT_ALL_DAY, true);
		}
		return intent;
	}

	/**
	 * Delegates with a null category, so the plain event MIME type is used.
	 */
	public static Intent createEditEventIntentSimple(String title, String description, String location, Date beginDate, Date endDate,
		boolean allDay) {
		return createEditEventIntent(title, description, location, beginDate, endDate, null, allDay);
	}

	public static Intent createContactInsertIntent(Person person) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		// Email and phone numbers are included only when hiding contact data is off or matchmaking
		// is available. Name, organization, job title, address, web, social links, photo and note
		// are not gated by this flag.
		boolean insertContactData = !FeatureConfig.isPersonHideContactDataEnabled() || MatchmakingManager.isMatchmakingAvailable();

		// An empty display name falls back to first and last name joined by one space.
		if (!TextUtils.isEmpty(person.getDisplayName())) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, person.getDisplayName());
		} else {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, person.getFirstName() + " " + person.getLastName());
		}

		if (!TextUtils.isEmpty(person.getOrganization())) {
			intent.putExtra(ContactsContract.Intents.Insert.COMPANY, person.getOrganization());
		}

		if (!TextUtils.isEmpty(person.getJobTitle())) {
			intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, person.getJobTitle());
		}
		ArrayList<ContentValues> contactData = new ArrayList<>();

		if (!TextUtils.isEmpty(person.getEmail()) && insertContactData) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		}
		if (!TextUtils.isEmpty(person.getPhone()) && insertContactData) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, person.getPhone());
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		}
		// Phone slots shift. A mobile number takes the secondary slot and moves the fax to the
		// tertiary slot; with no mobile, the fax takes the secondary slot. Example: mobile and fax
		// both set give secondary=mobile and tertiary=fax, while only a fax gives secondary=fax.
		String phoneKey = ContactsContract.Intents.Insert.SECONDARY_PHONE;
		String phoneTypeKey = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
		if (!TextUtils.isEmpty(person.getMobilePhone()) && insertContactData) {
			intent.putExtra(phoneKey, person.getMobilePhone());
			intent.putExtra(phoneTypeKey, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
			// switch to tertiary phone keys
			phoneKey = ContactsContract.Intents.Insert.TERTIARY_PHONE;
			phoneTypeKey = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
		}
		if (!TextUtils.isEmpty(person.getFax()) && insertContactData) {
			intent.putExtra(phoneKey, person.getFax());
			intent.putExtra(phoneTypeKey, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
		}

		// The postal row is added only when the share text is non-empty. That text becomes the
		// formatted address, next to the separate street, city, postcode and country values.
		if (!TextUtils.isEmpty(person.getShareText())) {

			ContentValues c1 = new ContentValues();
			c1.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			c1.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			c1.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, person.getCountry());
			c1.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, person.getPostalCode());
			c1.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, person.getCity());
			c1.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, person.getStreet());
			c1.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, person.getShareText());
			contactData.add(c1);

			intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		}
		if (!TextUtils.isEmpty(person.getWeb())) {
			ContentValues c2 = new ContentValues();
			c2.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			c2.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
			c2.put(ContactsContract.CommonDataKinds.Website.URL, person.getWeb());

			contactData.add(c2);
		}

		// Social profile links are read only from Contact instances, so a plain Person gets no
		// extra website rows.
		if (person instanceof Contact) {
			Contact c = (Contact) person;
			addWebsiteData(contactData, c.getLinkedin());
			addWebsiteData(contactData, c.getTwitter());
			addWebsiteData(contactData, c.getInstagram());
			addWebsiteData(contactData, c.getFacebook());
		}
		intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);

		// The image file is read into bytes for a photo row. A missing file skips the photo, and a
		// read failure is logged while the contact is still built without it.
		if (!TextUtils.isEmpty(person.getImage())) {
			File file = FileStorage.INSTANCE.getPersonFile(person.getImage());
			if (file != null) {
				try {
					byte[] bytes = FileStorage.INSTANCE.readBytes(file);
					ContentValues c3 = new ContentValues();
					c3.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
					c3.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
					contactData.add(c3);
				} catch (Exception e) {
					AppLog.logUnknownThrowable(e);
				}
			}
		}
		// DATA is set again after the photo row may have been appended, so the final extra
		// includes that row.
		intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);

		// The note holds the source label on its first line and the current formatted time on its
		// second, under a plain "notes" key.
		String timestamp = AppUtils.formatDateTimeSimple(new Date());
		String note = String.format("%s\n%s", EyeGuideCFApp.getInstance().getString(R.string.contact_state_source), timestamp);
		intent.putExtra("notes", note);

		// Passed to the receiving contacts editor under a plain string key rather than a
		// ContactsContract constant.
		intent.putExtra("finishActivityOnSaveCompleted", true);
		return intent;
	}

	/**
	 * Uses the lecture's room as the contact name. A postal row built from the lecture's address
	 * fields, with the full description as the formatted address, is attached only when the
	 * lecture summary is non-empty. DATA is set even when the list is empty.
	 */
	public static Intent createContactInsertIntentFromEvent(Lecture lecture) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, lecture.getRoom());

		ArrayList<ContentValues> contactData = new ArrayList<>();

		if (!TextUtils.isEmpty(lecture.buildSummary())) {

			ContentValues a = new ContentValues();
			a.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			a.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			a.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, lecture.getCountry());
			a.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, lecture.getPostcode());
			a.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, lecture.getCity());
			a.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, lecture.getAddress());
			a.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, lecture.getFullDescription());
			contactData.add(a);

			intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		}
		intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);

		return intent;
	}

	/**
	 * Erzeugt aus der uebergebenen VCard einen Intent zum Anlegen eines Kontakts.
	 * 
	 * @param vCard
	 */
	public static Intent createContactIntentFromVCard(String vCard) {
		// Returns null when parsing fails, when no entry is produced, or when any exception occurs
		// while mapping. Only the first parsed entry is used; any later entries are ignored.
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		try {
			VCardReader vCardReader = new VCardReader(); // Klasse, die vCards parsen kann
			VCardHandler vCardDataHandler = new VCardHandler(); // Klasse, mit der vCards gelesen werden koennen
			if (!vCardReader.parse(vCard, "UTF-8", vCardDataHandler)) {
				throw new VCardException("Could not parse vCard");
			}

			List<VCardEntry> result = vCardDataHandler.entries; // Wirft je Kontakt einen neuen Eintrag in die Liste
			if (result.size() < 1) { // Wenn keine neuen Eintraege in der Liste vorhanden sind
				return null; // funktion abbrechen
			}
			Iterator<VCardProperty> iterator = result.get(0).properties.iterator(); // Liste der bekannten Vcard-Felder
			int phoneYCount = 0;

			// Properties are handled in order, so a repeated FN or EMAIL overwrites the same extra
			// key and the last one wins.
			while (iterator.hasNext()) { // solange noch listeneintraege vorhanden sind
				VCardProperty vCardProperty = iterator.next(); // naechste Eigenschaft holen
				VCardParameters vCardParameters = vCardProperty.parameters;
				List<String> values = vCardProperty.values;

				if ("FN".equals(vCardProperty.name)) { // check ob der uebergebene vCardProperty gleich FN als String ist
					String fullName = vCardProperty.value; // wenn ja, setze property in fullName
					intent.putExtra(ContactsContract.Intents.Insert.NAME, fullName); // dann setze putExtra
				}

				if ("N".equals(vCardProperty.name)) { // check ob der uebergebene vCardProperty gleich N als String ist
					// N needs at least two components. With fewer, get(1) throws and the outer
					// catch turns the whole call into a null result.
					String familyName = values.get(0); // Nachname steht auf Index 0
					String givenName = values.get(1); // Vorname steht auf Index 1

					if (!TextUtils.isEmpty(familyName)) {
						intent.putExtra(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName); // setze neue Daten um Intent zu erzeugen
					}

					if (!TextUtils.isEmpty(givenName)) {
						intent.putExtra(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName); // setze neue Daten um Intent zu erzeugen

					}
				}

				if ("TEL".equals(vCardProperty.name)) {
					if (!TextUtils.isEmpty(vCardProperty.value)) { // Wenn TELeffon im Feld vorhanden ist
						String key = ContactsContract.Intents.Insert.PHONE;
						String typeKey = ContactsContract.Intents.Insert.PHONE_TYPE;
						Integer vCardType = getPhoneType(vCardProperty);

						switch (phoneYCount) { // Schluessel je nach Anzahl bisher gelesener Telefonnummern waehlen
							case 0:
								break;
							case 1:
								key = ContactsContract.Intents.Insert.SECONDARY_PHONE;
								typeKey = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
								vCardType = getPhoneType(vCardProperty);
								break;
							default:
								key = ContactsContract.Intents.Insert.TERTIARY_PHONE;
								typeKey = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
								vCardType = getPhoneType(vCardProperty);
								break;
						}

						// Only non-empty numbers advance the counter, so an empty TEL does not use
						// up a slot. Three numbers fill the primary, secondary and tertiary slots;
						// a fourth and any later one overwrite the tertiary number and type.
						phoneYCount++;
						intent.putExtra(typeKey, vCardType); // ContactsContract.CommonDataKinds.Phone Typ
						intent.putExtra(key, vCardProperty.value); // Telefonnummer
					}
				}

				if ("EMAIL".equals(vCardProperty.name)) {
					String email = vCardProperty.value;
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email); //setze neue Daten um Intent zu erzeugen

				}

				if ("ADR".equals(vCardProperty.name)) {

					String addressFormatted = vCardProperty.value;
					// The limit of -1 keeps trailing empty fields. So ";;Main St 1;Town;;12345;"
					// splits into seven parts, the last one empty, and passes the length-7 check;
					// without the limit the empty country would be dropped, leaving six parts.
					String[] addressParts = addressFormatted.split(";", -1);

					StringBuffer composedAddress = new StringBuffer();
					ArrayList<ContentValues> contactData = new ArrayList<>();

					ContentValues a = new ContentValues();
					if (addressParts != null && addressParts.length > 0) {

						if (addressParts.length == 7) { // 2=Strasse, 3=Ort, 5=PLZ, 6=Land
							// Structured street, city, postcode and country are filled only for
							// exactly seven parts. Any other count gets only the formatted
							// address.
							swapGermanAddressFields(addressParts);
							a.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
							a.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
							a.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addressParts[6]);
							a.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addressParts[5]);
							a.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addressParts[3]);
							a.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addressParts[2]);
						}

						// Appends each non-empty part followed by a space, in the array's current
						// order after any swap. For example, the six-part value "x;;y;;;z" yields
						// "x y z " with a trailing space.
						for (String part : addressParts)
							if (!TextUtils.isEmpty(part)) {
								composedAddress.append(part);
								composedAddress.append(" ");
							}
					}


					// If every part is empty, the raw property value is used as the formatted
					// address instead.
					String addressValue = composedAddress.length() > 0 ? composedAddress.toString() : addressFormatted;
					a.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, addressValue);
					contactData.add(a);

					String addressType = vCardParameters.get("TYPE"); // Adresstyp aus den Parametern lesen
					// A TYPE parameter of "work" in any letter case, or a lowercase "work" in the
					// types set, marks the address as work. Anything else becomes TYPE_OTHER.
					if (!"work".equalsIgnoreCase(addressType) && vCardProperty.types.contains("work")) {
						addressType = "work";
					}

					if ("work".equalsIgnoreCase(addressType)) {
						intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
					} else {
						intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
					}

					// A new list is built for each ADR property, so a later ADR replaces the
					// earlier DATA extra instead of adding to it.
					intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);

				}
			}
		} catch (Exception e) {
			AppLog.logUnknownThrowable(e);
			return null;
		}

		return intent;
	}

	/**
	 * Maps an exhibitor brand onto a contact: the title becomes the name, with the same phone-slot
	 * shifting as for persons. The address row is added only when the formatted address is
	 * non-empty, and the web address becomes a work website. Unlike the person builder, no field
	 * here is gated by feature flags.
	 */
	public static Intent createContactIntentFromItem(Brand exhibitorTeaser) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, exhibitorTeaser.getTitle());

		ArrayList<ContentValues> contactData = new ArrayList<>();
		if (!TextUtils.isEmpty(exhibitorTeaser.getEmail())) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, exhibitorTeaser.getEmail());
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		}
		if (!TextUtils.isEmpty(exhibitorTeaser.getPhone())) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, exhibitorTeaser.getPhone());
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		}
		String phoneKey = ContactsContract.Intents.Insert.SECONDARY_PHONE;
		String phoneTypeKey = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
		if (!TextUtils.isEmpty(exhibitorTeaser.getMobilePhone())) {
			intent.putExtra(phoneKey, exhibitorTeaser.getMobilePhone());
			intent.putExtra(phoneTypeKey, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
			// switch to tertiary phone keys
			phoneKey = ContactsContract.Intents.Insert.TERTIARY_PHONE;
			phoneTypeKey = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
		}
		if (!TextUtils.isEmpty(exhibitorTeaser.getFax())) {
			intent.putExtra(phoneKey, exhibitorTeaser.getFax());
			intent.putExtra(phoneTypeKey, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
		}

		if (!TextUtils.isEmpty(exhibitorTeaser.getFormattedAddress())) {
			ContentValues c = new ContentValues();
			c.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, exhibitorTeaser.getCountry());
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, exhibitorTeaser.getPostcode());
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, exhibitorTeaser.getCity());
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, exhibitorTeaser.getStreet());
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, exhibitorTeaser.getFormattedAddress());
			contactData.add(c);

			intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		}

		if (!TextUtils.isEmpty(exhibitorTeaser.getWeb())) {
			ContentValues c = new ContentValues();
			c.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			c.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
			c.put(ContactsContract.CommonDataKinds.Website.URL, exhibitorTeaser.getWeb());
			contactData.add(c);
		}
		intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);

		return intent;
	}

	/**
	 * Uses the title as both name and company. Adds the same fields as the brand builder, plus a
	 * logo photo read from exhibitor storage; a missing logo file is skipped and a read failure is
	 * logged.
	 */
	public static Intent createContactIntentFromRecord(Company record) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, record.getTitle());
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, record.getTitle());

		ArrayList<ContentValues> contactData = new ArrayList<>();
		if (!TextUtils.isEmpty(record.getEmail())) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, record.getEmail());
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		}

		if (!TextUtils.isEmpty(record.getPhone())) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, record.getPhone());
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		}

		String phoneKey = ContactsContract.Intents.Insert.SECONDARY_PHONE;
		String phoneTypeKey = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
		if (!TextUtils.isEmpty(record.getMobile())) {
			intent.putExtra(phoneKey, record.getMobile());
			intent.putExtra(phoneTypeKey, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
			// switch to tertiary phone keys
			phoneKey = ContactsContract.Intents.Insert.TERTIARY_PHONE;
			phoneTypeKey = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
		}
		if (!TextUtils.isEmpty(record.getFax())) {
			intent.putExtra(phoneKey, record.getFax());
			intent.putExtra(phoneTypeKey, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
		}

		if (!TextUtils.isEmpty(record.getFullAddress())) {
			ContentValues c = new ContentValues();
			c.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, record.getCountry());
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, record.getZip());
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, record.getCity());
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, record.getAddress());
			c.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, record.getFullAddress());
			contactData.add(c);

			intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		}

		if (!TextUtils.isEmpty(record.getWeb())) {
			ContentValues c = new ContentValues();
			c.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			c.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
			c.put(ContactsContract.CommonDataKinds.Website.URL, record.getWeb());
			contactData.add(c);
		}

		if (!TextUtils.isEmpty(record.getLogo())) {
			File file = FileStorage.INSTANCE.getExhibitorFile(record.getLogo());
			if (file != null) {
				try {
					byte[] bytes = FileStorage.INSTANCE.readBytes(file);
					ContentValues c = new ContentValues();
					c.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
					c.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
					contactData.add(c);
				} catch (Exception e) {
					AppLog.logUnknownThrowable(e);
				}
			}
		}

		// A failure while attaching the data rows is logged, and the intent is returned anyway.
		try {
			intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);
		} catch (Exception e) {
			AppLog.logSourceError(IntentFactory.class, e);
		}

		return intent;
	}

	/**
	 * Appends the contact's lookup id as a path segment to the contacts lookup URI and wraps it in
	 * a view intent.
	 */
	public static Intent createViewContactIntent(LookupPerson contact) {
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.getLookupId());
		return new Intent(Intent.ACTION_VIEW)
			.setData(uri);
	}

	/**
	 * Resolves a contact lookup key from the intent returned after adding a contact. Returns null
	 * for a null intent, a missing data URI, a null cursor or an empty result.
	 */
	public static String extractContactLookupKey(Context context, Intent data) {
		String lookupId = null;

		AppLog.logInfo("intent: " + (data != null ? data.toString() : "-"));

		if (data == null) {
			AppLog.logError("no intent received after adding contact");
			return lookupId;
		}

		// Logs every extra for diagnosis; this has no effect on the result.
		BaseBundle extras = data.getExtras();
		if (extras != null) {
			Set<String> keys = extras.keySet();
			for (String key : keys) {
				AppLog.logInfo("extras(" + key + "): " + extras.get(key));
			}
		}

		Uri dataUri = data.getData();
		if (dataUri == null) {
			AppLog.logError("no intent data received after adding contact");
			return lookupId;
		}

		ContentResolver cr = context.getContentResolver();
		Uri queryUri = dataUri;
		// A raw-contact URI is first converted to the aggregate contact's lookup URI, so the query
		// runs against a contact URI that exposes LOOKUP_KEY.
		if (dataUri.toString().contains("raw_contacts")) {
			queryUri = ContactsContract.RawContacts.getContactLookupUri(cr, dataUri);
		}
		Cursor cursor = cr.query(queryUri, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
		if (cursor != null) {
			// Only the first row is read, and the cursor is closed whether or not a row was found.
			if (cursor.moveToNext()) {
				lookupId = cursor.getString(0);
				AppLog.logInfo("lookupKey = " + lookupId);
			}
			cursor.close();
		}
		return lookupId;
	}

	/**
	 * Maps a TEL property to a ContactsContract phone type, checking work first, then home, then
	 * cell, and falling back to TYPE_MAIN. Fax is detected only through the types set. Examples:
	 * TYPE=HOME with types {"fax"} gives TYPE_FAX_HOME; types {"cell","work"} gives TYPE_WORK
	 * because work is checked first. The TYPE parameter is compared ignoring case, but types-set
	 * entries must match in lowercase.
	 */
	private static Integer getPhoneType(VCardProperty property) {
		VCardParameters parameters = property.parameters;
		String type = null;
		if (parameters != null) {
			type = parameters.get("TYPE");
		}
		Set<String> types = property.types;
		if ("work".equalsIgnoreCase(type) || types != null && types.contains("work")) {
			return (types != null && types.contains("fax")) ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK : ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		} else if ("home".equalsIgnoreCase(type) || types != null && types.contains("home")) {
			return (types != null && types.contains("fax")) ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME : ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		} else if ("cell".equalsIgnoreCase(type) || types != null && types.contains("cell")) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		}
		return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
	}

	/**
	 * Holds one calendar row chosen by findPrimaryCalendar. Only the id has an accessor.
	 */
	public static class CalendarInfo {

		private String id;
		private String accountName;
		private String displayName;
		private String timeZone;

		public CalendarInfo(String id, String accountName, String displayName, String timeZone) {
			this.id = id;
			this.accountName = accountName;
			this.displayName = displayName;
			this.timeZone = timeZone;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Check if kiosk timeout is set and show a toast informing the user that the starting of the new action is restricted
	 * 
	 * @return if showing the toast was necessary
	 */
	public static boolean showRestrictedToast() {
		// exportEventToCalendar treats true as "do not start". The toast uses the application
		// context, so no activity is needed.
		if (FeatureConfig.isKioskTimeoutSet()) {
			Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.kiosk_restricted, Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	/**
	 * The PrivateTalk id is parsed into a long and appended to the events URI as the provider row
	 * id. The view intent is started through the fragment's startIntentForResultSafely.
	 */
	public static void viewCalendarEvent(SafeIntentFragment fragment, PrivateTalk event) {
		Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(event.getId()));
		Intent intent = new Intent(Intent.ACTION_VIEW)
			.setData(uri);
		fragment.startIntentForResultSafely(intent, 155);
	}

	/**
	 * Queries every calendar. The first row with a non-null id is kept as a fallback, and the
	 * first row marked both primary and visible is returned at once. Example: rows A (not
	 * primary), B (primary, hidden) and C (primary, visible) return C; without C the result is A.
	 * Returns null when no cursor comes back, no row has an id, or anything throws.
	 */
	public static CalendarInfo findPrimaryCalendar(Context context) {
		try {
			ContentResolver cr = context.getContentResolver();
			List<String> projectionList = new ArrayList<>();
			projectionList.add(CalendarContract.Calendars._ID);
			projectionList.add(CalendarContract.Calendars.ACCOUNT_NAME);
			projectionList.add(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
			projectionList.add(CalendarContract.Calendars.CALENDAR_LOCATION);
			projectionList.add(CalendarContract.Calendars.CALENDAR_TIME_ZONE);
			projectionList.add(CalendarContract.Calendars.IS_PRIMARY);
			projectionList.add(CalendarContract.Calendars.VISIBLE);

			String[] projection = projectionList.toArray(new String[projectionList.size()]);

			Uri uri = CalendarContract.Calendars.CONTENT_URI;

			Cursor cursor = cr.query(uri, projection, null, null, null);

			if (cursor != null) {

				CalendarInfo candidate = null;
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToNext();
					String name = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
					String accountName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
					String id = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars._ID));
					String tz_name = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_TIME_ZONE));

					String isPrimary;
					int columnIsPrimary = cursor.getColumnIndex(CalendarContract.Calendars.IS_PRIMARY);
					// When the IS_PRIMARY column is absent, every row counts as primary, so
					// visibility alone decides.
					if (columnIsPrimary >= 0) {
						isPrimary = cursor.getString(columnIsPrimary);
					} else {
						isPrimary = "1";
					}

					String isVisible = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.VISIBLE));

					/*
					 * Prepare best matching calendar
					 */
					if (id != null && (candidate == null || ("1".equals(isPrimary) && "1".equals(isVisible)))) {

						candidate = new CalendarInfo(id, accountName, name, tz_name);
						if ("1".equals(isPrimary) && "1".equals(isVisible)) {
							return candidate;
						}
					}
				}
				return candidate;
			}
		} catch (Exception e) {
			AppLog.logUnknownThrowable(e);
		}
		return null;
	}

	/**
	 * Returns true only when the edit intent was started without an exception. Returns false when
	 * kiosk mode restricts the action or when building or launching throws.
	 */
	public static boolean exportEventToCalendar(Context context, Lecture lecture) {
		if (!showRestrictedToast()) {
			try {
				String title = lecture.getTitle();
				String desc = lecture.getInfo();
				// A missing room becomes an empty location string.
				String location = !TextUtils.isEmpty(lecture.getRoom()) ? lecture.getRoom() : "";
				// The description is converted from HTML to plain text; an empty description is
				// replaced by the source label string.
				Intent intent = createEditEventIntentSimple(
					title,
					!TextUtils.isEmpty(desc) ? Html.fromHtml(desc).toString() : context.getString(R.string.contact_state_source),
					location,
					lecture.getBeginDate(),
					lecture.getEndDate(),
					lecture.isAllDay()
				);

				if (intent != null) {
					// Tracking runs before startActivity, so an export is recorded even if the
					// launch then throws.
					AnalyticsTracker.getInstance().trackExport(lecture);
					context.startActivity(intent);
				}
			} catch (Exception e) {
				// A missing calendar app surfaces as ActivityNotFoundException and returns false.
				// Any other exception is logged as a source error and also returns false.
				if (e instanceof ActivityNotFoundException) {
					// The listed manufacturer and model pairs return false without logging. Every
					// other device logs an info line first, so both paths return false.
					if (/*phone is in exception list*/
						("360".equals(Build.MANUFACTURER) && "1801-A01".equals(Build.MODEL)) ||
						("BlackBerry".equals(Build.MANUFACTURER) && "BBB100-2".equals(Build.MODEL)) ||
						("BullittGroupLimited".equals(Build.MANUFACTURER) && "S60".equals(Build.MODEL)) ||
						("Fairphone".equals(Build.MANUFACTURER) && "FP5".equals(Build.MODEL)) ||
						("HMD Global".equals(Build.MANUFACTURER) && ("Nokia 5.1".equals(Build.MODEL) || "Nokia 7.1".equals(Build.MODEL))) ||
						("HTC".equals(Build.MANUFACTURER) && "HTC U11".equals(Build.MODEL)) ||
						("HUAWEI".equals(Build.MANUFACTURER) && "BLL-L21".equals(Build.MODEL)) ||
						("Khadas".equals(Build.MANUFACTURER) && "VIM2".equals(Build.MODEL)) ||
						("LENOVO".equals(Build.MANUFACTURER) && "Lenovo P780_ROW".equals(Build.MODEL)) ||
						("LGE".equals(Build.MANUFACTURER) && "LG-H650".equals(Build.MODEL)) ||
						("motorola".equals(Build.MANUFACTURER) && (" Moto G (5) Plus".equals(Build.MODEL) || "moto g(6)".equals(Build.MODEL))) ||
						("samsung".equals(Build.MANUFACTURER) && ("SM-A320FL".equals(Build.MODEL) || "SM-A530F".equals(Build.MODEL) || "SM-A600FN".equals(Build.MODEL) || "SM-J530F".equals(Build.MODEL) || "SM-N950F".equals(Build.MODEL))) ||
						("SHARP".equals(Build.MANUFACTURER) && "603SH".equals(Build.MODEL)) ||
						("Sony".equals(Build.MANUFACTURER) && ("E5823".equals(Build.MODEL) || "F3111".equals(Build.MODEL) || "F5321".equals(Build.MODEL) || "H3113".equals(Build.MODEL))) ||
						("TCL".equals(Build.MANUFACTURER) && ("5085Y".equals(Build.MODEL) || "T612B".equals(Build.MODEL))) ||
						("vivo".equals(Build.MANUFACTURER) && ("vivo 1611".equals(Build.MODEL) || "vivo 1713".equals(Build.MODEL) || "vivo V3Max A".equals(Build.MODEL) || "vivo X20Plus A".equals(Build.MODEL) || "vivo X21A".equals(Build.MODEL) || "vivo X7".equals(Build.MODEL) || "vivo X9".equals(Build.MODEL)))
					) {
						return false;
					}
					AppLog.logInfo("device does not support calendar export: " + e.toString());
					return false;
				}
				AppLog.logSourceError(IntentFactory.class, e);
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Exposes the target file under EXTRA_OUTPUT through FileIntentUtils with read and write grant
	 * flags, so the camera app can write the captured image into it.
	 */
	public static void capturePhotoTo(SafeIntentFragment f, File file) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		FileIntentUtils.putFileExtra(intent, f.getContext(), MediaStore.EXTRA_OUTPUT, file, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		f.startIntentForResultSafely(intent, 99);
	}

	/**
	 * Opens the contact's lookup URI through the fragment's startIntentForResultSafely.
	 */
	public static void viewContact(SafeIntentFragment f, LookupPerson contact) {
		f.startIntentForResultSafely(createViewContactIntent(contact), 755);
	}

	/**
	 * Opens the file as MP4 with a read grant. When no activity can handle it, the fragment is
	 * asked for dialog 24.
	 */
	public static void openVideo(BaseWebFragment f, File file) {
		String mime = "video/mp4";
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			FileIntentUtils.setFileDataAndType(intent, f.getContext(), mime, file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			f.startIntentSafely(intent);
		} catch (ActivityNotFoundException e) {
			f.requestDialog(24);
		}
	}

	/**
	 * Adds read, write and persistable grant flags before FileIntentUtils attaches the file; the
	 * data type is left to that helper.
	 */
	public static void viewFile(BaseWebFragment f, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		FileIntentUtils.attachFile(intent, f.getContext(), file);
		try {
			f.startIntentSafely(intent);
		} catch (ActivityNotFoundException e) {
			f.requestDialog(24);
		}
	}

	/**
	 * Same flow as openVideo but with the PDF MIME type; a missing viewer also leads to dialog 24.
	 */
	public static void openPdf(BaseWebFragment f, File file) {
		String mime = "application/pdf";
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			FileIntentUtils.setFileDataAndType(intent, f.getContext(), mime, file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			f.startIntentSafely(intent);
		} catch (ActivityNotFoundException e) {
			f.requestDialog(24);
		}
	}

	/**
	 * The title goes into EXTRA_TEXT and the text into EXTRA_SUBJECT, following
	 * createShareIntent's parameter order. The later setType replaces text/plain with the ZIP
	 * type, and the intent is shown through a chooser.
	 */
	public static void shareZip(BaseWebFragment f, File file, String title, String text) {
		Intent intent = IntentFactory.createShareIntent(title, text);
		FileIntentUtils.putFileExtra(intent, EyeGuideCFApp.getInstance().getApplicationContext(), Intent.EXTRA_STREAM, file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("application/zip");
		f.startIntentSafely(Intent.createChooser(intent, EyeGuideCFApp.getInstance().getString(R.string.share_music)));
	}

	/**
	 * Starts the interstitial for a result, passing the content id under "id" and the link under
	 * "link".
	 */
	public static void startInterstitial(Activity a, String contentId, String link) {
		Intent i = new Intent(a, InterstitialActivity.class);
		i.putExtra("id", contentId);
		i.putExtra("link", link);
		a.startActivityForResult(i, 6);
	}
}
