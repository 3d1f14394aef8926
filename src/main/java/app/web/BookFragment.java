/*
 * Scans codes with the camera and hands each one on according to the mode. Once camera permission
 * is granted, CameraX binds a preview and a still-capture use case to the back camera. A
 * main-thread handler then takes a picture every SCAN_INTERVAL milliseconds and decodes it with
 * ZXing on the app's thread pool, using the formats built from the "mode" and "decodeFormat"
 * arguments. Each result comes back to the main thread through onDecoded; a found code pauses the
 * loop, and dialogs, toasts and activity results restart it through retryLookup. The shared flags
 * capturing and paused keep one capture in flight and stop automatic captures while a result is
 * handled.
 */
package app.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.book.BookInfo;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.oauth.DownloadsManager;
import app.oauth.SyncManager;
import app.ticket.TicketStore;
import app.util.AnalyticsTracker;
import app.util.BitmapUtils;
import app.util.PermissionBase;
import app.util.PermissionHelper;
import app.util.QrCodeDecoder;
import contacts.LookupPerson;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * The QR and barcode scanner. It takes pictures from the back camera (or a picked image) and decodes them with ZXing;
 * the mode says what a code is: qrcode (a tagged link, handled by the activity), ticket (stored in the TicketStore),
 * badge (a vCard, kept as a private contact) or isbn (a book, looked up with the IsbnLookupTask).
 */
public class BookFragment extends BaseWebFragment implements View.OnClickListener {

    /**
     * Delay in milliseconds before every automatic capture, also after errors, closed dialogs and
     * cancelled pickers.
     */
    private static final long SCAN_INTERVAL = 1500;
    /**
     * Request code of the image chooser; onActivityResult tells it apart from REQUEST_COVER_PHOTO
     * and passes any other code to the superclass.
     */
    private static final int REQUEST_PICK_IMAGE = 0x51;
    private static final int REQUEST_COVER_PHOTO = 99;

    /**
     * Target of a pending cover photo, read when REQUEST_COVER_PHOTO returns and kept across
     * recreation by onSaveInstanceState; both fields are cleared after that result, whatever its
     * outcome.
     */
    File coverFile;
    String coverIsbn;

    private String mode;
    /**
     * BarcodeFormat values passed to ZXing as POSSIBLE_FORMATS; buildFormats never leaves this
     * list empty.
     */
    private List formats;
    private PreviewView previewView;
    private ImageCapture imageCapture;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The automatic (non-manual) capture, kept as one instance so removeCallbacks can cancel
     * exactly the pending scan.
     */
    private final Runnable scanRunnable = () -> capture(false);
    /**
     * True from takePicture until onDecoded runs on the main thread; a capture request meanwhile
     * is dropped.
     */
    private boolean capturing;
    /**
     * Set while a result is handled or the image chooser is open; blocks automatic captures but
     * not the capture button, and is cleared only by retryLookup.
     */
    private boolean paused;

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book, container, false);
        Bundle args = getArguments();
        // Missing arguments or a missing "mode" fall back to qrcode.
        mode = args != null && args.getString("mode") != null ? args.getString("mode") : "qrcode";
        String decodeFormat = args != null ? args.getString("decodeFormat") : null;
        // Must run after mode is set, because buildFormats reads it.
        formats = buildFormats(decodeFormat);

        previewView = view.findViewById(R.id.scanner_preview);
        ((TextView) view.findViewById(R.id.scanner_hint)).setText(getHintResId());
        view.findViewById(R.id.scanner_capture).setOnClickListener(this);
        view.findViewById(R.id.scanner_pick).setOnClickListener(this);

        String overlay = args != null ? args.getString("overlay") : null;
        // The overlay image is shown over the preview only when its name resolves to a non-empty
        // picture file path.
        if (!TextUtils.isEmpty(overlay)) {
            String path = FileStorage.INSTANCE.getPictureFilePath(overlay);
            if (!TextUtils.isEmpty(path)) {
                ImageView overlayView = view.findViewById(R.id.scanner_overlay);
                overlayView.setImageBitmap(BitmapFactory.decodeFile(path));
                overlayView.setVisibility(View.VISIBLE);
            }
        }
        // Restores a pending cover photo target so a result delivered after recreation can still
        // be saved.
        if (savedInstanceState != null) {
            coverIsbn = savedInstanceState.getString("coverIsbn");
            String coverPath = savedInstanceState.getString("coverFile");
            coverFile = coverPath != null ? new File(coverPath) : null;
        }
        // The camera is bound only in onPermissionGranted, so nothing is scanned before the
        // permission is granted.
        PermissionHelper.requestCameraPermission(this, -1);
        return view;
    }

    /**
     * isbn gives [EAN_13]; ticket without decodeFormat "qrcode" maps each configured barcode type,
     * trimmed and upper-cased, so " code_128" becomes CODE_128, logging and skipping names ZXing
     * does not know. Any other case, or a ticket list with no known type, falls back to [QR_CODE].
     */
    private List buildFormats(String decodeFormat) {
        List result = new ArrayList();
        if ("isbn".equals(mode)) {
            result.add(BarcodeFormat.EAN_13);
        } else if ("ticket".equals(mode) && !"qrcode".equals(decodeFormat) && FeatureConfig.getBarcodeTypes() != null) {
            for (String type : FeatureConfig.getBarcodeTypes()) {
                try {
                    result.add(BarcodeFormat.valueOf(type.trim().toUpperCase()));
                } catch (IllegalArgumentException e) {
                    AppLog.logInfo("unknown barcode type " + type);
                }
            }
        }
        if (result.isEmpty()) {
            result.add(BarcodeFormat.QR_CODE);
        }
        return result;
    }

    /**
     * Any mode other than ticket, badge or isbn gets the qrcode hint.
     */
    private int getHintResId() {
        if ("ticket".equals(mode)) {
            return R.string.scanner_hint_ticket;
        } else if ("badge".equals(mode)) {
            return R.string.scanner_hint_badge;
        } else if ("isbn".equals(mode)) {
            return R.string.scanner_hint_isbn;
        }
        return R.string.scanner_hint_qrcode;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == PermissionBase.ACTION_PERMISSION_CAMERA) {
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(requireContext());
            // The listener runs on the main executor, so binding and view access happen on the
            // main thread.
            future.addListener(() -> onCameraProviderReady(future), ContextCompat.getMainExecutor(requireContext()));
        } else {
            super.onPermissionGranted(requestCode);
        }
    }

    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> future) {
        // The provider can arrive after the fragment was detached, when requireContext and
        // lifecycle binding would fail.
        if (!isAdded()) {
            return;
        }
        try {
            ProcessCameraProvider cameraProvider = future.get();
            imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
            Preview preview = new Preview.Builder().build();
            // Clears use cases bound earlier to the provider before the new preview and capture
            // pair is bound to this fragment's lifecycle.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture);
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            // Starts the automatic loop now that imageCapture exists.
            retryLookup(SCAN_INTERVAL);
        } catch (Exception e) {
            AppLog.logThrowable(BookFragment.class, e);
            showErrorToast(getString(R.string.camera_exception));
        }
    }

    /** Scans again after the delay (in milliseconds). */
    void retryLookup(long delay) {
        // Removing the pending runnable before posting keeps at most one scan scheduled. Nothing
        // is posted while imageCapture is null or the fragment is not resumed; onResume calls this
        // again.
        paused = false;
        handler.removeCallbacks(scanRunnable);
        if (imageCapture != null && isResumed()) {
            handler.postDelayed(scanRunnable, delay);
        }
    }

    private void capture(final boolean manual) {
        // A manual capture ignores paused, so the button works while a result is shown; a capture
        // in flight still wins.
        if (imageCapture == null || capturing || (paused && !manual)) {
            return;
        }
        capturing = true;
        // The callback runs on the thread pool, so decoding stays off the main thread; results are
        // posted back through the handler because the state flags and the views belong to the main
        // thread.
        imageCapture.takePicture(EyeGuideCFApp.getInstance().getThreadPool(), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                String text = null;
                Image mediaImage = image.getImage();
                if (mediaImage != null) {
                    text = decode(BitmapUtils.toBitmap(mediaImage));
                }
                // The ImageProxy is closed only after decoding, because the media image belongs to
                // it; closing releases the buffer for the next capture.
                image.close();
                final String result = text;
                handler.post(() -> onDecoded(result, manual));
            }

            @Override
            public void onError(ImageCaptureException exception) {
                AppLog.logInfo("scanner capture failed: " + exception.getMessage());
                // A failed capture counts as nothing found, so the loop keeps running.
                handler.post(() -> onDecoded(null, manual));
            }
        });
    }

    /**
     * Copies the ARGB pixels into a luminance source, binarizes it and lets ZXing search the
     * configured formats with TRY_HARDER. Any ReaderException, such as no code found, gives null.
     */
    private String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 1920x1080 picture takes 2,073,600 ints, about 8 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void onDecoded(String text, boolean manual) {
        // Cleared before the isAdded check so a detached fragment cannot leave later captures
        // blocked.
        capturing = false;
        if (!isAdded()) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            // Only a manual scan reports an empty result; automatic scans retry silently.
            if (manual) {
                showErrorToast(getString(R.string.scanner_nothing_found));
            }
            retryLookup(SCAN_INTERVAL);
            return;
        }
        // Pausing and cancelling the pending scan keeps the camera from producing a second result
        // while this one is handled.
        paused = true;
        handler.removeCallbacks(scanRunnable);
        handleResult(text);
    }

    private void handleResult(String text) {
        if ("ticket".equals(mode)) {
            handleTicket(text);
        } else if ("badge".equals(mode)) {
            handleBadge(text);
        } else if ("isbn".equals(mode)) {
            handleIsbn(text);
        } else {
            AnalyticsTracker.getInstance().trackQrScan("QR", text);
            // True means the activity handled the text as a tagged uri; otherwise the raw text is
            // shown.
            boolean handled = getActivity() instanceof EgcfFragmentActivity
                    && ((EgcfFragmentActivity) getActivity()).handleTaggedUri(text, true);
            if (!handled) {
                showResultDialog(getString(R.string.scanner_result_title), text);
            }
        }
    }

    private void handleTicket(String text) {
        JSONObject json;
        try {
            // A text that does not start with "{" after trimming, or is not valid JSON, becomes an
            // empty object; for example "ABC123" gives {} and the raw text is still passed to
            // TicketStore.create.
            json = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            json = new JSONObject();
        }
        AnalyticsTracker.getInstance().trackQrScan("ticket", null);
        // A null result is shown as an already known ticket. On success scanning stays paused and
        // the screen is refreshed.
        if (TicketStore.create(json, text) != null) {
            Toast.makeText(getContext(), R.string.scanner_ticket_saved, Toast.LENGTH_SHORT).show();
            listener.refreshScreen();
        } else {
            showResultDialog(getString(R.string.scanner_result_title), getString(R.string.scanner_ticket_known));
        }
    }

    private void handleBadge(String text) {
        // Only text starting with BEGIN:VCARD is parsed; anything else is shown as plain text.
        VCard card = text.startsWith("BEGIN:VCARD") ? Ezvcard.parse(text).first() : null;
        if (card == null) {
            showResultDialog(getString(R.string.scanner_result_title), text);
            return;
        }
        // The id is a name-based UUID of the scanned text, so the same badge text always yields
        // the same id.
        LookupPerson person = new LookupPerson(UUID.nameUUIDFromBytes(text.getBytes()).toString());
        if (card.getFormattedName() != null) {
            person.setFullName(card.getFormattedName().getValue());
        }
        if (card.getStructuredName() != null) {
            person.setFirstName(card.getStructuredName().getGiven());
            person.setLastName(card.getStructuredName().getFamily());
        }
        // Of multi-valued properties only the first value is kept.
        if (!card.getEmails().isEmpty()) {
            person.setEmail(card.getEmails().get(0).getValue());
        }
        if (!card.getTelephoneNumbers().isEmpty()) {
            person.setPhone(card.getTelephoneNumbers().get(0).getText());
        }
        if (card.getOrganization() != null && !card.getOrganization().getValues().isEmpty()) {
            person.setOrganization(card.getOrganization().getValues().get(0));
        }
        if (!card.getTitles().isEmpty()) {
            person.setPosition(card.getTitles().get(0).getValue());
        }
        if (!card.getUrls().isEmpty()) {
            person.setWeb(card.getUrls().get(0).getValue());
        }
        person.saveToDatabase();
        AnalyticsTracker.getInstance().trackQrScan("badge", person.getDisplayName());
        Toast.makeText(getContext(), R.string.scanner_contact_saved, Toast.LENGTH_SHORT).show();
        listener.refreshScreen();
    }

    private void handleIsbn(String text) {
        // Keeps digits and X only, so "978-3-16-148410-0" becomes "9783161484100", which has 13
        // characters and starts with 978, so it is accepted. ISBN-10 codes and other EAN-13
        // prefixes are rejected, and the toast restarts scanning.
        String isbn = text.replaceAll("[^0-9Xx]", "");
        if (isbn.length() != 13 || !(isbn.startsWith("978") || isbn.startsWith("979"))) {
            showErrorToast(getString(R.string.scanner_no_isbn));
            return;
        }
        // The user cannot cancel the loading dialog; it is handed to the lookup task with this
        // fragment.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setMessage(R.string.loading).setCancelable(false).create();
        dialog.show();
        new IsbnLookupTask(this, dialog, isbn).execute(new String[]{isbn});
    }

    void showErrorToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
        // Reschedules even when there is no context to show the toast.
        retryLookup(SCAN_INTERVAL);
    }

    /** Shows a scan result; a web address can be opened from it. Scanning goes on when it is closed. */
    void showResultDialog(String resultTitle, final String message) {
        // Without a context nothing is shown and scanning is not rescheduled.
        if (getContext() == null) {
            return;
        }
        final Uri link = Uri.parse(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(resultTitle).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        // Only http and https texts get the open button; a plain word parses with no scheme and
        // gets none.
        if ("http".equalsIgnoreCase(link.getScheme()) || "https".equalsIgnoreCase(link.getScheme())) {
            builder.setNeutralButton(R.string.dialog_button_open, (dialog, which) -> listener.onCallRequested(link));
        }
        AlertDialog dialog = builder.create();
        // The dismiss listener covers every button and back, so any way of closing the dialog
        // restarts scanning.
        dialog.setOnDismissListener(d -> retryLookup(SCAN_INTERVAL));
        showDialog(dialog);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scanner_capture) {
            // Cancels the pending automatic scan so it cannot run right after the manual one.
            handler.removeCallbacks(scanRunnable);
            capture(true);
        } else if (v.getId() == R.id.scanner_pick) {
            // Blocks automatic captures while the chooser is open: a pending or onResume scan then
            // returns at once.
            paused = true;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startIntentForResultSafely(Intent.createChooser(intent, getString(R.string.scanner_pick_image)), REQUEST_PICK_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                // The picked image is decoded on the main thread and treated as a manual scan, so
                // a picture without a code shows the nothing-found toast.
                onDecoded(decodePicked(data.getData()), true);
            } else {
                retryLookup(SCAN_INTERVAL);
            }
        } else if (requestCode == REQUEST_COVER_PHOTO) {
            // Saved only when the camera reported success, the file exists and the ISBN is known;
            // the ISBN is used as the entry's first two values and as the favorite id.
            if (resultCode == Activity.RESULT_OK && coverFile != null && coverFile.exists() && coverIsbn != null) {
                DownloadsManager.getInstance().addEntry(new BookInfo(coverIsbn, coverIsbn, "", ""));
                SyncManager.getInstance().setFavorite(coverIsbn, BookInfo.class, coverIsbn, coverFile.getAbsolutePath());
                showResultDialog(getString(R.string.isbn_found_title), getString(R.string.scanner_cover_saved));
            } else {
                retryLookup(SCAN_INTERVAL);
            }
            coverFile = null;
            coverIsbn = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String decodePicked(Uri image) {
        try {
            // A QR-only list goes to QrCodeDecoder; other formats, such as [EAN_13] for isbn, are
            // decoded from the stream's bitmap. Any exception is logged and gives null.
            if (formats.equals(Collections.singletonList(BarcodeFormat.QR_CODE))) {
                return QrCodeDecoder.decodeFromUri(getContext(), image);
            }
            InputStream in = getContext().getContentResolver().openInputStream(image);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return decode(bitmap);
        } catch (Exception e) {
            AppLog.logThrowable(BookFragment.class, e);
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A paused scanner stays paused, so a shown result or an open chooser is not overtaken by
        // a new scan.
        if (!paused) {
            retryLookup(SCAN_INTERVAL);
        }
    }

    @Override
    public void onPause() {
        // Only the scheduled scan is cancelled; a capture in flight still completes, and
        // retryLookup posts nothing while the fragment is not resumed.
        handler.removeCallbacks(scanRunnable);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the cover photo target for a result that arrives after the fragment was recreated.
        outState.putString("coverIsbn", coverIsbn);
        if (coverFile != null) {
            outState.putString("coverFile", coverFile.getAbsolutePath());
        }
    }

    @Override
    public void configureMenu(Menu menu) {
    }

    @Override
    public int getLayoutResId() {
        // Returns 0; this screen inflates its own layout in createWebView.
        return 0;
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }

    @Override
    protected boolean isPreloadNeeded() {
        return false;
    }

    @Override
    public boolean isSplashAllowed() {
        return false;
    }
}
