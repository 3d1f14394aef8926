// Stand-in for the zxing Android app's com.google.zxing.client.android.encode.QRCodeEncoder (an app class, not in zxing
// core, not served): reads what to encode from an ENCODE intent (ENCODE_TYPE "TEXT_TYPE" with a string ENCODE_DATA, or
// "CONTACT_TYPE" with a Bundle of contact fields) and encodes it as a QR code bitmap with zxing core's QRCodeWriter. A
// contact becomes a vCard 3.0 (useVCard) or a MECARD.
package com.google.zxing.client.android.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class QRCodeEncoder {
    private final int dimension;
    private final boolean useVCard;
    private String contents;
    private String displayContents;

    /**
     * This stub reads only TEXT_TYPE and CONTACT_TYPE and ignores context and any ENCODE_FORMAT.
     * The zxing app's class also encodes the email, phone, SMS and location types, and it honours
     * a requested barcode format. Here the output is always a QR code.
     */
    public QRCodeEncoder(Context context, Intent intent, int dimension, boolean useVCard) {
        this.dimension = dimension;
        this.useVCard = useVCard;
        String type = intent.getStringExtra("ENCODE_TYPE");
        if ("TEXT_TYPE".equals(type)) {
            String data = intent.getStringExtra("ENCODE_DATA");
            if (!TextUtils.isEmpty(data)) {
                contents = data;
                displayContents = data;
            }
        } else if ("CONTACT_TYPE".equals(type)) {
            Bundle bundle = intent.getBundleExtra("ENCODE_DATA");
            if (bundle != null) {
                encodeContact(bundle);
            }
        }
    }

    private void encodeContact(Bundle bundle) {
        String first = trim(bundle.getString("FIRST_NAME_KEY"));
        String last = trim(bundle.getString("LAST_NAME_KEY"));
        String company = trim(bundle.getString(ContactsContract.Intents.Insert.COMPANY));
        String title = trim(bundle.getString(ContactsContract.Intents.Insert.JOB_TITLE));
        String phone = trim(bundle.getString(ContactsContract.Intents.Insert.PHONE));
        String email = trim(bundle.getString(ContactsContract.Intents.Insert.EMAIL));
        String url = trim(bundle.getString("URL_KEY"));
        String fullName = join(" ", first, last);

        StringBuilder sb = new StringBuilder();
        if (useVCard) {
            sb.append("BEGIN:VCARD\nVERSION:3.0\n");
            if (first != null || last != null) {
                sb.append("N:").append(escapeVCard(last)).append(';').append(escapeVCard(first)).append(";;;\n");
                sb.append("FN:").append(escapeVCard(fullName)).append('\n');
            }
            appendVCard(sb, "ORG", company);
            appendVCard(sb, "TITLE", title);
            appendVCard(sb, "TEL", phone);
            appendVCard(sb, "EMAIL", email);
            appendVCard(sb, "URL", url);
            sb.append("END:VCARD\n");
        } else {
            sb.append("MECARD:");
            if (first != null || last != null) {
                sb.append("N:").append(escapeMeCard(join(",", last, first))).append(';');
            }
            appendMeCard(sb, "ORG", company);
            appendMeCard(sb, "TEL", phone);
            appendMeCard(sb, "EMAIL", email);
            appendMeCard(sb, "URL", url);
            appendMeCard(sb, "NOTE", title);
            sb.append(';');
        }
        String display = join("\n", fullName, company, title, phone, email, url);
        if (display != null) {
            contents = sb.toString();
            displayContents = display;
        }
    }

    private static String trim(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    private static String join(String separator, String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (part != null) {
                present.add(part);
            }
        }
        return present.isEmpty() ? null : TextUtils.join(separator, present);
    }

    private static void appendVCard(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(name).append(':').append(escapeVCard(value)).append('\n');
        }
    }

    private static String escapeVCard(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\r\n", "\\n").replace("\n", "\\n");
    }

    private static void appendMeCard(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(name).append(':').append(escapeMeCard(value)).append(';');
        }
    }

    private static String escapeMeCard(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(":", "\\:").replace("\"", "\\\"").replace("\n", " ");
    }

    public String getContents() {
        return contents;
    }

    public String getDisplayContents() {
        return displayContents;
    }

    /** The QR code of the contents, dimension pixels square, or null if there is nothing to encode. */
    public Bitmap encodeAsBitmap() throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0x7f) {
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                break;
            }
        }
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
