/*
 * Wraps a ticket's JSON object and reads named fields from it. Fields read through getValue give
 * null when they are missing, while the barcode, QR code and header getters give an empty string.
 * createQrBitmap encodes the QR code value as a PNG image and returns it Base64-encoded. Equality
 * rests on the QR code value alone.
 */
package app.ticket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;

import app.featureconfig.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket {

	public final String qrCodeKey = "qrcodeValue";
	public final String firstNameKey = "firstName";
	public final String lastNameKey = "lastName";
	public final String emailKey = "email";
	public final String organizationKey = "organization";
	public final String barcodeKey = "barcodeDisplayString";
	public final String headerKey = "ticketHeader";


	private final JSONObject json;

	public Ticket(String info) throws JSONException
	{
		this(new JSONObject(info));
	}
	public Ticket(JSONObject json) {
		this.json = json;
	}

	public Ticket(JSONObject json, String qrCodeValue) throws JSONException {
		this(json);
		// Writes into the caller's JSON object, and only when it lacks a non-empty QR code value,
		// so a value that is already present wins.
		if(TextUtils.isEmpty(getQrCodeValue()) && qrCodeValue!=null)
		{
			json.put(qrCodeKey,qrCodeValue);
		}
	}

	public String getOrganization(){
		return getValue(organizationKey);
	}

	public String getEmail(){
		return getValue(emailKey);
	}

	public String getLastName(){
		return getValue(lastNameKey);
	}

	public String getFirstName(){
		return getValue(firstNameKey);
	}

	public String getBarcodeDisplayString(){
		return json.optString(barcodeKey);
	}

	public String getQrCodeValue() {
		return json.optString(qrCodeKey);
	}

	public String getTicketHeader() {
		return json.optString(headerKey);
	}

	public String getPlaceholder()
	{
		return "";
	}

	public String getValue(String key)
	{
		// Returns null when the object is null or lacks the key.
		if(json!=null && json.has(key))
		{
			try {
				return json.getString(key);
			} catch (Exception e) {
				// unreadable values are returned as null
			}
		}
		return null;
	}

	public JSONObject getJson()
	{
		return json;
	}

	/**
	 * The size is passed to the encoder as its dimension. Any null, encoding or stream failure is
	 * logged, and null is returned.
	 */
	public String createQrBitmap(int qrSize) {
		final int WIDTH=qrSize;
		String base64value=null;
		try {
			Intent intent = new Intent();
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setAction("com.google.zxing.client.android.ENCODE");
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			intent.putExtra("ENCODE_DATA", getQrCodeValue());

			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(EyeGuideCFApp.getInstance().getApplicationContext(), intent, WIDTH,false);

			Bitmap qrCodeBitmap = qrCodeEncoder.encodeAsBitmap();

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect.
			qrCodeBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte bitmapInBytes[] = stream.toByteArray();

			stream.close();
			// NO_WRAP keeps the Base64 text on a single line.
			base64value = Base64.encodeToString(bitmapInBytes, Base64.NO_WRAP);

		} catch(NullPointerException | WriterException | IOException e) {
			AppLog.logUnknownThrowable(e);
		}
		return base64value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Ticket ticket = (Ticket) o;

		//null Safe comparison of Json objects
		if(json == null && ticket.json == null)
		{
			return true;
		}
		// If exactly one side is null, the tickets are unequal.
		if(json == null || ticket.json == null)
		{
			return false;
		}
		// Compares values read with optString, so two tickets that both lack a QR code value count
		// as equal.
		return this.getQrCodeValue().equals(ticket.getQrCodeValue());
	}
}
