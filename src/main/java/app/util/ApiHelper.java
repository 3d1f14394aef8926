/*
 * Static helpers for server responses and the user profile. They detect an "error" object in JSON
 * replies and show it as a dialog or toast. They run the OAuth and vCard registration requests,
 * decode a square, EXIF-rotated bitmap from a content Uri, and turn user JSON into vCards and
 * contact lists. Error detection rests on getErrorCode and getErrorMessage, which showErrorIfAny
 * and ErrorCallback both use. The registration methods open the fragment's request dialog before
 * calling UserApi and close it on every response, error and HTTP-error path.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import api.ApiBase;
import api.UserApi;
import app.contacts.Contact;
import app.contacts.UserProfile;
import app.featureconfig.AppLog;
import app.net.ResponseCallback;
import app.oauth.SyncManager;
import app.web.BaseWebFragment;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import matchmaking.MatchmakingManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiHelper {

    /**
     * Only detects an error; no context is passed, so nothing is shown.
     */
    public static boolean hasError(JSONObject jsonObject) {
        return showErrorIfAny(jsonObject, false, null);
    }

    /**
     * Same check as hasError, but also shows the server message, or the default text, in a dialog
     * on the given context.
     */
    public static boolean handleErrorWithDialog(JSONObject jsonObject, Context context) {
        return showErrorIfAny(jsonObject, true, context);
    }

    /**
     * Returns true whenever the response has an error object with a code of zero or more, even
     * when nothing is shown because showDialog is false or context is null.
     */
    public static boolean showErrorIfAny(JSONObject jsonObject, boolean showDialog, Context context) {
        if (getErrorCode(jsonObject) >= 0) {
            String errorMessage = getErrorMessage(jsonObject);

            if (showDialog && context != null) {
                if (errorMessage != null) {
                    showErrorMessage(context, errorMessage);
                } else {
                    showDefaultError(context);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A missing "code" inside the error object gives 0 through optInt, so it still counts as an
     * error. -1 stands for a null response, no "error" key, or an "error" value that is not an
     * object.
     */
    public static int getErrorCode(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.has("error")) {
            try {
                JSONObject errorObject = jsonObject.getJSONObject("error");
                return errorObject.optInt("code");
            } catch (JSONException e) {
                // ignore
            }
        }
        return -1;
    }

    /**
     * Returns null only when there is no usable error object; optString yields an empty string,
     * not null, when "message" is absent.
     */
    public static String getErrorMessage(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.has("error")) {
            try {
                JSONObject errorObject = jsonObject.getJSONObject("error");
                return errorObject.optString("message");
            } catch (JSONException e) {
                // ignore
            }
        }
        return null;
    }

    public static void showDefaultError(Context context) {
        showErrorFromResource(context, R.string.app_error_default);
    }

    /** The server refused the request (HTTP 403). */
    public static void showAccessDenied() {
        Toast.makeText(EyeGuideCFApp.getInstance(), R.string.title_permission_denied, Toast.LENGTH_LONG).show();
    }

    /**
     * The text is resolved through the application instance, so context only hosts the dialog; a
     * null context ends in a logged warning inside showErrorDialog.
     */
    public static void showErrorFromResource(Context context, int resId) {
        String message = EyeGuideCFApp.getInstance().getApplicationContext().getString(resId);
        showErrorMessage(context, message);
    }

    public static void showErrorMessage(Context context, String message) {
        // A null message falls back to the default error text rather than an empty dialog.
        if (message == null) {
            showDefaultError(context);
        } else {
            showErrorDialog(context, message, null);
        }
    }

    /**
     * When errorMessage is null, the text is looked up by resourceName, or left empty if that is
     * null too.
     */
    public static void showErrorDialog(Context context, String errorMessage, String resourceName) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (errorMessage == null) {
                errorMessage = resourceName != null ? EyeGuideCFApp.getInstance().getResourceString(resourceName) : "";
            }
            builder.setTitle(R.string.error_dialog_headline);
            builder.setMessage(errorMessage);
            // The handler is empty because the dialog's positive button dismisses the dialog by
            // itself.
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // dismiss
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            AppLog.logWarning("trying to show matchmaking error dialog without context");
        }
    }

    /**
     * Shows the fixed unexpected-error message; the caller's listener runs when OK is pressed.
     */
    public static void showOkDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error_dialog_headline);
        builder.setMessage(R.string.create_meeting_unexpected_error);
        builder.setPositiveButton(R.string.create_meeting_dialog_ok, listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as showOkDialog but with the meeting confirmation text as its message.
     */
    public static void showDialogWithListener(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error_dialog_headline);
        builder.setMessage(R.string.create_meeting_confirm);
        builder.setPositiveButton(R.string.create_meeting_dialog_ok, listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    //region feature specific handlers

    ///----------------- Registration -----------------------///
    public static void sendRegisterOAuthRequest(final BaseWebFragment webFragment,
                                                String oauthProvider,
                                                String oauthToken,
                                                String eMail,
                                                final ResponseCallback callback) {
        AppLog.logInfo("sendRegisterOAuthRequest");
        final Context applicationContext = EyeGuideCFApp.getInstance().getApplicationContext();
        // The current profile is read once before the request and reused when the reply arrives;
        // if none is stored, a new UserProfile is created later.
        UserProfile currentUser = ApiBase.getCurrentUser(applicationContext);

        // Opens the fragment's request dialog; each callback path below closes it with
        // dismissRequest.
        webFragment.requestDefaultDialog();

        UserApi.oauthLogin(applicationContext, oauthProvider, oauthToken, eMail, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                AppLog.logInfo("onFinished " + response);
                try {
                    JSONObject jsonResult = new JSONObject(response);

                    // A reply with an error object is passed to the caller as an HTTP error with
                    // the server's code and message, not as a success.
                    if (jsonResult.has("error")) {
                        JSONObject errorObject = jsonResult.getJSONObject("error");
                        int code = errorObject.optInt("code");
                        String message = errorObject.optString("message");
                        callback.onHttpError(code, message);
                    } else {
                        // getJSONObject throws when "user" is missing, which lands in the catch
                        // and reports onError to the caller.
                        JSONObject user = jsonResult.getJSONObject("user");

                        final UserProfile userProfile = currentUser != null ? currentUser : new UserProfile();

                        // The profile is filled from the user JSON and its photo.
                        // finishRegistration runs only from loadPhotoAndApply's completion
                        // callback, so saving and the caller's onResponse wait for it.
                        userProfile.loadPhotoAndApply(webFragment.requireContext(), user, () -> finishRegistration(userProfile, callback, response));
                    }
                } catch (JSONException e) {
                    AppLog.logUnknownThrowable(e);
                    callback.onError(e);
                } finally {
                    // Runs on every onResponse path, so the request dialog closes as soon as
                    // loadPhotoAndApply has been started, not after finishRegistration.
                    webFragment.dismissRequest();
                }
            }

            // Saves the profile before refreshing matchmaking, then hands the raw response to the
            // caller.
            private void finishRegistration(UserProfile userProfile, ResponseCallback callback, String response) {
                UserApi.saveProfile(userProfile);

                MatchmakingManager.getInstance().refreshAll();
                callback.onResponse(response);
            }

            @Override
            public void onError(Exception e) {
                AppLog.logThrowable(ApiHelper.class, e);
                callback.onError(e);
                webFragment.dismissRequest();
            }

            @Override
            public void onHttpError(int statusCode, String message) {
                AppLog.logInfo(message);

                callback.onHttpError(statusCode, message);
                webFragment.dismissRequest();
            }
        });
    }

    /**
     * Ordinary registration: the same as sendRegistration without forcing an update.
     */
    public static void registerUser(final BaseWebFragment webFragment, VCard vCard, final ResponseCallback callback) {
        sendRegistration(webFragment, vCard, callback, false);
    }

    /**
     * Adapts a raw string callback to a ResponseListener that gets the parsed JSON only on
     * success. Every failure is shown as an error dialog on the stored context, and the listener
     * is not called.
     */
    public static class ErrorCallback implements ResponseCallback {

        private ResponseListener listener;
        private Context context;

        public ErrorCallback(Context context, ResponseListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onResponse(String response) {
            try {
                // An empty or null body is parsed as an empty object, which has no error and so
                // reaches the listener as {}.
                JSONObject jsonObject = new JSONObject(TextUtils.isEmpty(response) ? "{}" : response);
                if (ApiHelper.hasError(jsonObject)) {
                    // Server-side errors go through onHttpError, so they get the same message
                    // handling as transport HTTP errors.
                    onHttpError(ApiHelper.getErrorCode(jsonObject), ApiHelper.getErrorMessage(jsonObject));
                } else {
                    listener.onResponse(jsonObject);
                }
            } catch (JSONException e) {
                // A body that is not valid JSON ends in the default error dialog.
                onError(e);
            }
        }

        @Override
        public void onError(Exception e) {
            ApiHelper.showDefaultError(context);
        }

        @Override
        public void onHttpError(int statusCode, String message) {
            if (TextUtils.isEmpty(message)) {
                // Without a message, the text is built from the status code. For example, a 500
                // with no message shows the general error text formatted with 500.
                message = context.getString(R.string.app_error_general_with_code, statusCode);
            }
            ApiHelper.showErrorMessage(context, message);
        }
    }

    public static void sendRegistration(final BaseWebFragment webFragment,
                                        final VCard vCard,
                                        final ResponseCallback callback,
                                        boolean forceUpdate) {
        final Context applicationContext = EyeGuideCFApp.getInstance().getApplicationContext();
        // currentUser is sent with the request; the stored profile is read again when the reply
        // comes.
        final UserProfile currentUser = ApiBase.getCurrentUser(applicationContext);

        webFragment.requestDefaultDialog();

        UserApi.registerUser(applicationContext, false, currentUser, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResult = new JSONObject(response);

                    if (jsonResult.has("error")) {
                        JSONObject errorObject = jsonResult.getJSONObject("error");
                        int code = errorObject.optInt("code");
                        String message = errorObject.optString("message");

                        callback.onHttpError(code, message);
                        webFragment.dismissRequest();
                    } else {
                        // At reply time the stored profile is re-read, or created when none is
                        // stored. It is filled from the vCard and the id in the reply, then saved,
                        // and the caller is told only after saving.
                        UserProfile storedUser = ApiBase.getCurrentUser(applicationContext);
                        final UserProfile userProfile = storedUser != null ? storedUser : new UserProfile();
                        userProfile.applyVCard(vCard);
                        userProfile.readId(jsonResult);
                        UserApi.saveProfile(userProfile);

                        callback.onResponse(response);
                        webFragment.dismissRequest();
                    }
                } catch (JSONException e) {
                    AppLog.logUnknownThrowable(e);
                    callback.onError(e);
                    webFragment.dismissRequest();
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
                webFragment.dismissRequest();
            }

            @Override
            public void onHttpError(int statusCode, String message) {
                callback.onHttpError(statusCode, message);
                webFragment.dismissRequest();
            }
        }, vCard, forceUpdate);
    }

    /**
     * Short toast with the general error text.
     */
    public static void showGenericToast(Context context) {
        Toast.makeText(context, R.string.app_error_general, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the API session and informs the user with the generic toast on the application
     * context.
     */
    public static void clearSession() {
        ApiBase.clearSession();

        showGenericToast(EyeGuideCFApp.getInstance().getApplicationContext());
    }

    /**
     * loads a (cropped) square bitmap from uri. If width < height then the image gets cropped at the top and bottom,
     * if width > height then the image gets cropped on the left and right.
     *
     * @param context A context to get the contentResolver to open the image
     * @param uri     to the image
     * @return the cropped Bitmap
     */
    public static Bitmap loadSquareBitmap(Context context, Uri uri) throws FileNotFoundException {
        // Three passes over the same Uri, each opening its own stream: bounds only for the sample
        // size, EXIF for the rotation, then the real decode.
        int sampleSize = calculateSampleSize(context, uri);
        final Matrix matrix = getRotationMatrix(context, uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        InputStream input = context.getContentResolver().openInputStream(uri);
        Bitmap original = BitmapFactory.decodeStream(input, null, options);
        if (original != null) {
            // Crops a centred square, and the matrix then rotates that square with filtering on.
            // For example, a decoded 200x300 image gives a y offset of (300-200)/2 = 50 and a
            // 200x200 region; a 300x200 image gives an x offset of 50 instead.
            if (original.getWidth() == original.getHeight()) {
                return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            } else if (original != null && original.getWidth() < original.getHeight()) {
                return Bitmap.createBitmap(original, 0, (original.getHeight() - original.getWidth()) / 2,
                        original.getWidth(), original.getWidth(), matrix, true);
            } else {
                return Bitmap.createBitmap(original, (original.getWidth() - original.getHeight()) / 2, 0,
                        original.getHeight(), original.getHeight(), matrix, true);
            }
        } else {
            // null when the stream cannot be decoded to an image.
            return null;
        }
    }

    /**
     * Finds the power-of-two inSampleSize that leaves both sides below 2 x 240. For example,
     * 1000x800 halves to 500x400 (2), then 250x200 (4); the next halves, 125 and 100, are both
     * under 240, so the result is 4.
     */
    private static int calculateSampleSize(Context context, Uri uri) throws FileNotFoundException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        int wantWidth = 240;
        int wantHeight = 240;
        int sampleSize = 1;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions; no pixels are decoded.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(input, null, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        while ((originalWidth / 2 >= wantWidth ||
                originalHeight / 2 >= wantHeight)
        ) {
            originalWidth /= 2;
            originalHeight /= 2;
            sampleSize *= 2;
        }

        return sampleSize;
    }

    /**
     * Builds a rotation for EXIF orientations 90, 180 and 270; any other value, including a
     * missing tag read as 0, gives an identity matrix. Returns null when the resolver gives no
     * stream or the EXIF data cannot be read.
     */
    private static Matrix getRotationMatrix(Context context, Uri uri) throws FileNotFoundException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            AppLog.logInfo("inputStream is null in getRotationMatrix for Uri: " + (uri != null ? uri.toString() : "null"));
            return null;
        }

        ExifInterface exif;
        int orientation;

        try {
            exif = new ExifInterface(inputStream);
        } catch (IOException e) {
            AppLog.logUnknownThrowable(e);
            return null;
        }

        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
        }

        return matrix;
    }
    //endregion

    public static VCard toVCard(JSONObject userObject) {
        // Unwraps up to two envelope levels, "data" first and then "user" inside the current
        // object. So {data:{user:{...}}}, {user:{...}}, {data:{...}} and a bare user object are
        // all accepted.
        JSONObject jsonObject = userObject;
        JSONObject dataObject = jsonObject.optJSONObject("data");

        if (dataObject != null) {
            jsonObject = dataObject;
        }

        JSONObject userObject2 = jsonObject.optJSONObject("user");

        if (userObject2 != null) {
            jsonObject = userObject2;
        }

        VCard vCard = new VCard();
        StructuredName structuredName = new StructuredName();

        String title = AppUtils.optJsonString(jsonObject, "academic_title");

        if (!TextUtils.isEmpty(title)) {
            // With German as the language, the known title values gain periods, e.g. "Prof Dr"
            // becomes "Prof. Dr."; other titles and other languages keep the raw value.
            if ("de".equals(FileStorage.INSTANCE.getLanguageCode())) {
                switch (title) {
                    case "Dr":
                        title = "Dr.";
                        break;
                    case "Prof":
                        title = "Prof.";
                        break;
                    case "Prof Dr":
                        title = "Prof. Dr.";
                        break;
                }
            }
            structuredName.getPrefixes().add(title);
        }

        structuredName.setGiven(AppUtils.optJsonString(jsonObject, "prename"));
        structuredName.setFamily(AppUtils.optJsonString(jsonObject, "surname"));
        structuredName.getParameters().setCharset("UTF-8");
        vCard.setStructuredName(structuredName);

        // The display name is the given name, a space and the family name; the academic title is
        // not part of it.
        FormattedName formattedName = new FormattedName(structuredName.getGiven() + " " + structuredName.getFamily());
        formattedName.getParameters().setCharset("UTF-8");
        vCard.setFormattedName(formattedName);

        // Write additional information into the vCard
        vCard.setOrganization(AppUtils.optJsonStringOrDefault(jsonObject, "company", ""));
        // Like company above, a missing email is added as an empty string rather than left out.
        vCard.addEmail(AppUtils.optJsonStringOrDefault(jsonObject, "email", ""));

        return vCard;
    }

    //region ParseUtils
    public interface ResponseListener {
        /**
         * ErrorCallback calls this with the parsed body only when the body has no error.
         */
        void onResponse(JSONObject jsonObject);
    }

    /**
     * A null array returns an empty list and skips the sync step. Otherwise each element must be
     * an object, or getJSONObject throws. All parsed contacts are passed to SyncManager before the
     * list is returned.
     */
    public static List<Contact> toUserList(JSONArray usersArray) throws JSONException {
        List<Contact> users = new ArrayList<>();
        if (usersArray == null) return users;
        for (int i = 0; i < usersArray.length(); i++) {
            JSONObject userObject = usersArray.getJSONObject(i);
            Contact user = Contact.fromJson(userObject);
            users.add(user);
        }
        SyncManager.getInstance().applyServerItems(users);
        return users;
    }

    public static List<Contact> getRecommendations(JSONObject jsonObject) throws JSONException {
        // optJSONArray gives null for a missing key, so a response without recommendations yields
        // an empty list.
        JSONArray array = jsonObject.optJSONArray("recommendations");
        return toUserList(array);
    }

    public static List<Contact> getUsers(JSONObject usersObject) throws JSONException {
        // Unlike getRecommendations, a missing "users" key throws JSONException.
        return toUserList(usersObject.getJSONArray("users"));
    }
    //endregion
}
