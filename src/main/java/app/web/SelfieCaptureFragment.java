/*
 * Runs a camera screen. It asks for camera permission, plus storage permission below API R, then
 * binds a CameraX preview and still capture with an optional guide image drawn over it. The user
 * can then review, save, share or upload the shot. The permission result obtains the camera
 * provider, which checks the available cameras and binds the use cases; later flash and flip taps
 * rebuild those bindings. Capture callbacks run on the app thread pool and build an overlaid
 * bitmap and a plain one, then post back to the main thread to show review mode. The review
 * dialog's actions write the overlaid bitmap to DCIM, and upload sends a 1000x1000 centre crop of
 * the plain bitmap.
 */
package app.web;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.dialog.ActionDialog;
import app.featureconfig.AppLog;
import app.util.BitmapUtils;
import app.util.FileIntentUtils;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.Image;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class SelfieCaptureFragment extends BaseWebFragment {

	private View rootView;
	private PreviewView previewView;
	private ImageView resultImage;
	private ImageView guideImage;
	private ImageCapture imageCapture;
	private ImageButton flashButton;
	private ImageButton captureButton;
	private ImageButton cancelButton;
	private ImageButton useButton;
	private ImageButton flipButton;
	private CameraSelector cameraSelector;
	private ProcessCameraProvider cameraProvider;
	private boolean useFrontCamera;
	private boolean hasFrontCamera;
	/**
	 * Set while the review dialog is open. Each dialog action clears it, and onDestroyView
	 * dismisses it if it is still attached.
	 */
	ActionDialog captureDialog;
	private MediaActionSound shutterSound;
	private MediaScannerConnection mediaScanner;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
	/**
	 * Flash starts on. The mode is fixed when an ImageCapture is built, so a toggle has to rebuild
	 * the use case.
	 */
	private boolean flashOn = true;
	private Handler mainHandler;
	/**
	 * resultBitmap carries the guide overlay and is shown and saved; rawBitmap is built without an
	 * overlay and is what gets uploaded. Both are filled on the capture thread and cleared on
	 * cancel or teardown.
	 */
	private Bitmap resultBitmap;
	private Bitmap rawBitmap;
	/**
	 * Blocks a second capture from the moment takePicture is requested until the user cancels or
	 * uses the shot.
	 */
	private boolean capturePending;
	private OrientationEventListener orientationListener;
	/**
	 * Latest sensor orientation in degrees; -1 means no reading yet, and capture then keeps its
	 * default target rotation.
	 */
	private int orientation = -1;
	/**
	 * Last root size pushed to the preview, so repeated layout passes with the same size do not
	 * schedule another resize.
	 */
	private int lastHeight = 0;
	private int lastWidth = 0;
	private View.OnLayoutChangeListener layoutChangeListener;

	@Override
	public int getLayoutResId() {
		return 0;
	}

	@Override
	public void onDestroyView() {
		// Dismisses an open review dialog first, then releases what createWebView set up: the
		// layout listener, shutter sound, scanner connection, bitmaps and orientation listener.
		if (captureDialog != null && !captureDialog.isDetached()) {
			captureDialog.dismiss();
		}
		super.onDestroyView();
		if (layoutChangeListener != null) {
			rootView.removeOnLayoutChangeListener(layoutChangeListener);
		}
		shutterSound.release();
		mediaScanner.disconnect();
		resultImage.setBackground(null);
		resultBitmap = null;
		rawBitmap = null;
		orientationListener.disable();
	}

	@Override
	protected boolean isPreloadNeeded() {
		return false;
	}

	@Override
	protected boolean shouldPreload() {
		return false;
	}

	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Created first because the layout, capture, dialog and message callbacks all post UI work
		// through it.
		mainHandler = new Handler(Looper.getMainLooper());
		// Restores the flag that onFlipCamera toggles and stores under the same key.
		useFrontCamera = EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("selfieUseFrontCamera", false);

		shutterSound = new MediaActionSound();
		// Loaded here so the sound is ready when playShutter plays it after a capture.
		shutterSound.load(MediaActionSound.SHUTTER_CLICK);
		mediaScanner = new MediaScannerConnection(requireContext(), new MediaScannerConnection.MediaScannerConnectionClient() {

			@Override
			public void onMediaScannerConnected() {
				AppLog.logInfoSource(SelfieCaptureFragment.class, "media scanner connected");
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				AppLog.logInfoSource(SelfieCaptureFragment.class, "media scan complete " + path);
			}
		});
		// The connection stays open until onDestroyView; saveImageToFile uses it to register each
		// saved photo.
		mediaScanner.connect();
		rootView = inflater.inflate(R.layout.camera_capture, container, false);
		previewView = rootView.findViewById(R.id.previewView);
		guideImage = rootView.findViewById(R.id.guideImage);
		resultImage = rootView.findViewById(R.id.resultImage);
		// Camera setup waits for this result, because onPermissionResult obtains the camera
		// provider only when the needed permissions are granted.
		ActivityResultLauncher<String[]> permissionResult = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
		boolean isR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
		// From API R only the camera permission is requested. Before that, the DCIM write also
		// needs WRITE_EXTERNAL_STORAGE.
		if (isR) {
			permissionResult.launch(new String[]{Manifest.permission.CAMERA});
		} else {
			permissionResult.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}
		flashButton = rootView.findViewById(R.id.flashButton);
		flipButton = rootView.findViewById(R.id.flipButton);
		captureButton = rootView.findViewById(R.id.captureButton);
		cancelButton = rootView.findViewById(R.id.cancelButton);
		useButton = rootView.findViewById(R.id.useButton);
		flashButton.setOnClickListener(this::onFlashClick);
		flipButton.setOnClickListener(this::onFlipCamera);
		captureButton.setOnClickListener(this::onCaptureImage);
		cancelButton.setOnClickListener(this::onCancelPreview);
		useButton.setOnClickListener(this::onUsePicture);
		layoutChangeListener = new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
									   int oldRight, int oldBottom) {
				int newHeight = v.getHeight();
				int newWidth = v.getWidth();
				if (newHeight > 0 && newWidth > 0) {
					AppLog.logInfoSource(SelfieCaptureFragment.class, "layout change width " + newWidth + " height " + newHeight);
					// Resizes only when both dimensions differ from the last applied size; a
					// change in just one of them is ignored.
					if (lastHeight != newHeight && lastWidth != newWidth) {
						lastHeight = newHeight;
						lastWidth = newWidth;
						// preview uses a 3:4 aspect ratio
						int previewHeight = Math.round(newWidth * 1.3333334f);
						// For a width of 1080 the preview height is round(1080 * 1.3333334) =
						// 1440.
						AppLog.logInfoSource(SelfieCaptureFragment.class, "view size changed preview height " + previewHeight);
						// Applied in a later main-thread message instead of inside this layout
						// callback.
						mainHandler.post(() -> applySize(newWidth, previewHeight));
					}
				}

			}


			private void applySize(int newWidth, int previewHeight) {
				previewView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, previewHeight));
			}
		};
		rootView.addOnLayoutChangeListener(layoutChangeListener);
		// Keeps the latest sensor reading so onCaptureImage can match the capture's target
		// rotation to how the device is held.
		orientationListener = new OrientationEventListener(requireContext(), SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				AppLog.logDebug("onOrientationChanged " + orientation);
				SelfieCaptureFragment.this.orientation = orientation;
			}
		};
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
			AppLog.logDebug("orientationEventListener enabled");
		} else {
			orientationListener.disable();
			AppLog.logDebug("orientationEventListener disabled");
		}
		return rootView;
	}

	@Override
	public void configureMenu(Menu menu) {
	}

	/**
	 * Maps degrees to a Surface rotation in 90-degree bands centred on the axes. [315, 360) and
	 * [0, 45) give ROTATION_0, [225, 315) gives ROTATION_90, [135, 225) gives ROTATION_180 and
	 * [45, 135) gives ROTATION_270. For example, 100 falls through to ROTATION_270, and 250 gives
	 * ROTATION_90.
	 */
	private int getRotationSurface(int orientation) {
		int surfaceRotation;
		final int horizontalRightFrom = 45;
		final int horizontalRightTo = 360 - horizontalRightFrom;
		final int horizontalLeftFrom = 180 + horizontalRightFrom;
		final int horizontalLeftTo = 180 - horizontalRightFrom;
		if (orientation >= horizontalRightTo || orientation < horizontalRightFrom) {
			surfaceRotation = Surface.ROTATION_0;
		} else if (orientation >= horizontalLeftFrom) {
			surfaceRotation = Surface.ROTATION_90;
		} else if (orientation >= horizontalLeftTo) {
			surfaceRotation = Surface.ROTATION_180;
		} else {
			surfaceRotation = Surface.ROTATION_270;
		}
		return surfaceRotation;
	}

	/**
	 * Runs on the main executor once the provider future completes. The provider is stored before
	 * the availability check and binding, because both use it.
	 */
	private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
		try {
			cameraProvider = cameraProviderFuture.get();
			updateCameraAvailability();
			bindCamera();
		} catch (ExecutionException | InterruptedException e) {
		}
	}

	/**
	 * Picks the selector and builds fresh preview and capture use cases. It binds them to this
	 * fragment's lifecycle as one group that shares the preview's viewport, so the captured frame
	 * is cropped like the preview. Called when the provider first becomes ready and again on each
	 * flip.
	 */
	private void bindCamera() {
		AppLog.logInfoSource(SelfieCaptureFragment.class, "bindCamera");
		if (useFrontCamera) {
			cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
		} else if (hasFrontCamera) {
			cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
		} else {
			cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
		}
		imageCapture = createImageCapture();
		Preview preview = new Preview.Builder().setTargetRotation(Surface.ROTATION_0).build();
		previewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
		int width = previewView.getWidth();
		int height = previewView.getHeight();
		AppLog.logInfoSource(SelfieCaptureFragment.class, "measured width " + width + " measured height " + height);

		UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
				.addUseCase(preview)
				.addUseCase(imageCapture)
				.setViewPort(previewView.getViewPort())
				.build();

		// Everything bound before is removed first, so a flip can switch the selector without the
		// old group staying bound.
		cameraProvider.unbindAll();
		cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup);
		preview.setSurfaceProvider(previewView.getSurfaceProvider());
		File guideImageFile = getGuideImageFile();
		// The guide image is drawn over the preview only while the fragment is attached and the
		// file exists.
		if (getActivity() != null && guideImageFile != null) {
			Glide.with(this).load(guideImageFile).into(guideImage);
		}
	}

	/**
	 * Flash mode is set at build time, which is why onFlashClick goes through rebindImageCapture
	 * instead of changing the existing instance.
	 */
	private ImageCapture createImageCapture() {
		ImageCapture.Builder builder = new ImageCapture.Builder().setCaptureMode(0).setTargetRotation(Surface.ROTATION_0);
		if (flashOn) {
			AppLog.logInfoSource(SelfieCaptureFragment.class, "flash on");
			builder.setFlashMode(ImageCapture.FLASH_MODE_ON);
		} else {
			AppLog.logInfoSource(SelfieCaptureFragment.class, "flash off");
			builder.setFlashMode(ImageCapture.FLASH_MODE_OFF);
		}
		return builder.build();
	}

	/**
	 * Sets hasFrontCamera for bindCamera. The flip button is shown only when both a front and a
	 * back camera exist, and it is hidden when camera info cannot be read.
	 */
	private void updateCameraAvailability() {
		try {
			hasFrontCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
			boolean hasRearCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
			if (hasFrontCamera && hasRearCamera) {
				flipButton.setVisibility(View.VISIBLE);
			} else {
				flipButton.setVisibility(View.GONE);
			}
		} catch (CameraInfoUnavailableException e) {
			AppLog.logWarning("camera info unavailable");
			flipButton.setVisibility(View.GONE);
		}

	}

	@Nullable
	private File getGuideImageFile() {
		File imageFile = FileStorage.INSTANCE.getSelfieFile("1.png");
		if (!imageFile.exists()) {
			imageFile = null;
		}
		return imageFile;
	}

	/**
	 * Toggles the flag, swaps the icon and rebuilds the capture use case. Before the provider is
	 * ready, only the flag and icon change, and the next bindCamera picks up the flag.
	 */
	private void onFlashClick(View v) {
		AppLog.logInfoSource(SelfieCaptureFragment.class, "onFlashButton");
		flashOn = !flashOn;
		if (flashOn) {
			flashButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.baseline_flash_on_24));
		} else {
			flashButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.baseline_flash_off_24));
		}
		rebindImageCapture();
	}

	/**
	 * Ignores taps while a capture is pending or before the camera has been bound.
	 */
	private void onCaptureImage(View v) {
		if (capturePending || imageCapture == null) {
			return;
		}
		AppLog.logInfoSource(SelfieCaptureFragment.class, "onCaptureImage");
		// With no sensor reading yet, the ROTATION_0 set by createImageCapture stays.
		if (orientation >= 0) {
			imageCapture.setTargetRotation(getRotationSurface(orientation));
		}
		requestDefaultDialog();
		// Set before takePicture so a quick second tap is rejected.
		capturePending = true;
		ImageCapture.OnImageCapturedCallback capturedCallback = new ImageCapture.OnImageCapturedCallback() {

			@Override
			public void onCaptureSuccess(ImageProxy image) {
				AppLog.logInfoSource(SelfieCaptureFragment.class, "onCaptureSuccess");
				// takePicture delivers these callbacks on the app thread pool, so sound and view
				// updates are posted to the main thread while the bitmap work stays here.
				mainHandler.post(this::playShutter);
				Image mediaImage = image.getImage();
				if (mediaImage == null) {
					return;
				}
				Bitmap srcBitmap = BitmapUtils.toBitmap(mediaImage);
				// Both bitmaps are built with the rotation the camera reports for this frame; only
				// the first gets the guide image.
				int rotationDegrees = image.getImageInfo().getRotationDegrees();
				Bitmap watermarkBitmap = null;
				File guideImageFile = getGuideImageFile();
				if (guideImageFile != null) {
					watermarkBitmap = BitmapFactory.decodeFile(guideImageFile.getAbsolutePath());
				}
				resultBitmap = BitmapUtils.rotateAndOverlay(srcBitmap, rotationDegrees, watermarkBitmap);
				rawBitmap = BitmapUtils.rotateAndOverlay(srcBitmap, rotationDegrees, null);
				dismissRequest();
				mainHandler.post(this::showResultImage);
				AppLog.logInfoSource(SelfieCaptureFragment.class, "image close");
				// The proxy is closed only after both bitmaps have been built from its image.
				image.close();
			}

			private void playShutter() {
				shutterSound.play(MediaActionSound.SHUTTER_CLICK);
			}

			private void showResultImage() {
				showResult(resultBitmap);
			}

			@Override
			public void onError(ImageCaptureException exception) {
				dismissRequest();
				// The error toast and refresh are skipped when the fragment is being removed.
				if (!isRemoving()) {
					AppLog.logDebug("CameraSelfieFragment - Error capture image - " + exception.getMessage());
					mainHandler.post(this::showCaptureError);
				}

			}

			private void showCaptureError() {
				Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), EyeGuideCFApp.getInstance().getString(R.string.camera_exception), Toast.LENGTH_SHORT).show();
				listener.refreshScreen();
			}
		};
		imageCapture.takePicture(EyeGuideCFApp.getInstance().getThreadPool(), capturedCallback);
	}

	/**
	 * Shows the overlaid capture and switches to review mode.
	 */
	private void showResult(Bitmap resultBitmap) {
		resultImage.setImageDrawable(new BitmapDrawable(getResources(), resultBitmap));
		showPreview(true);
	}

	/**
	 * Each tap turns the button another half-turn and persists the toggled flag. The camera is
	 * rebound only once the provider exists; otherwise the flag takes effect at the first bind.
	 */
	private void onFlipCamera(View v) {
		AppLog.logInfoSource(SelfieCaptureFragment.class, "onFlipCamera");
		float rotation = v.getRotation() - 180.0f;
		v.animate()
				.rotation(rotation)
				.setInterpolator(new AccelerateDecelerateInterpolator());
		useFrontCamera = !useFrontCamera;
		EyeGuideCFApp.getInstance().setBooleanPref("selfieUseFrontCamera", useFrontCamera);
		if (cameraProvider == null) {
			return;
		}
		bindCamera();
	}

	/**
	 * From API R the map has no storage key, so hasStorage is false and the camera grant alone is
	 * enough; below R both must be true. On denial, a message is shown and listener.refreshScreen
	 * runs through closeDialog.
	 */
	private void onPermissionResult(Map<String, Boolean> resultMap) {
		boolean grantedCamera = Boolean.TRUE.equals(resultMap.get(Manifest.permission.CAMERA));
		boolean hasStorage = resultMap.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean grantedStorage = Boolean.TRUE.equals(resultMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		if (grantedCamera && (!hasStorage || grantedStorage)) {
			AppLog.logInfo("onPermissionCameraStorageResult true");
			ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext());
			cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture), ContextCompat.getMainExecutor(requireContext()));
		} else {
			AppLog.logInfo("onPermissionCameraStorageResult camera " + grantedCamera + " storage " + grantedStorage);
			showMessage(R.string.permissions_denied);
			closeDialog();
		}
	}

	/**
	 * Returns to live mode, drops both bitmaps and allows a new capture.
	 */
	private void onCancelPreview(View v) {
		AppLog.logInfoSource(SelfieCaptureFragment.class, "onCancelPreviewButton");
		showPreview(false);
		resultImage.setBackground(null);
		resultBitmap = null;
		rawBitmap = null;
		capturePending = false;
	}


	/**
	 * Opens the save, upload and share dialog and clears capturePending.
	 */
	private void onUsePicture(View v) {
		AppLog.logInfoSource(SelfieCaptureFragment.class, "onUsePictureButton");
		showCaptureImageDialog();
		capturePending = false;
	}


	/**
	 * Only the capture use case is swapped; the preview stays bound with the same selector.
	 */
	private void rebindImageCapture() {
		AppLog.logInfoSource(SelfieCaptureFragment.class, "rebindImageCapture");
		if (cameraProvider == null) {
			return;
		}
		if (cameraProvider.isBound(imageCapture)) {
			cameraProvider.unbind(imageCapture);
		}
		imageCapture = createImageCapture();
		cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture);
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG in the public DCIM folder, named with a timestamp to
	 * the second, and passes it to the media scanner. Returns null when writing fails, which
	 * onUploadFinished reports as an error.
	 */
	private File saveImageToFile(Bitmap bitmap) {

		long start = SystemClock.uptimeMillis();
		AppLog.logInfoSource(SelfieCaptureFragment.class, "saveImageToFile start");
		Bitmap imageWithoutWatermark = BitmapUtils.rotateAndOverlay(bitmap, 0, null);
		String filename = String.format("selfie_result_%s.jpg", dateFormat.format(new Date()));
		File photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), filename);

		try {
			BitmapUtils.saveJpeg(imageWithoutWatermark, photoFile, 100);
			Uri uri = Uri.fromFile(photoFile);
			// Below API 24 the new-picture broadcast is sent as well as the scan.
			if (Build.VERSION.SDK_INT < 24) {
				requireActivity().sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, uri));
			}
			// For a .jpg file this resolves to image/jpeg.
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(fileExtension);
			mediaScanner.scanFile(photoFile.getAbsolutePath(), mimeType);
		} catch (IOException e) {
			photoFile = null;
			AppLog.logSourceException(SelfieCaptureFragment.class, "saving image failed - IO Exception", e);
		}
		long duration = SystemClock.uptimeMillis() - start;
		AppLog.logInfoSource(SelfieCaptureFragment.class, "saveImageToFile end " + duration);

		return photoFile;
	}

	/**
	 * Switches between live mode (preview, guide, flash, flip, capture) and review mode (result
	 * image, cancel, use); each of these views is visible in exactly one mode.
	 */
	private void showPreview(boolean preview) {
		resultImage.setVisibility(preview ? View.VISIBLE : View.GONE);
		cancelButton.setVisibility(preview ? View.VISIBLE : View.GONE);
		useButton.setVisibility(preview ? View.VISIBLE : View.GONE);
		previewView.setVisibility(preview ? View.GONE : View.VISIBLE);
		guideImage.setVisibility(preview ? View.GONE : View.VISIBLE);
		flashButton.setVisibility(preview ? View.GONE : View.VISIBLE);
		flipButton.setVisibility(preview ? View.GONE : View.VISIBLE);
		captureButton.setVisibility(!preview ? View.VISIBLE : View.GONE);
	}

	/**
	 * The third action is made visible only when an upload URL is configured. onFirst saves and
	 * then reports success or failure, onSecond saves and then uploads rawBitmap when a URL
	 * exists, and onThird saves and shares through a chooser; each clears captureDialog once it
	 * has run.
	 */
	private void showCaptureImageDialog() {
		AppLog.logInfoSource(SelfieCaptureFragment.class, "showCaptureImageDialog");
		final String uploadUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("selfie_upload_url");
		captureDialog = new ActionDialog();
		if (uploadUrl != null) {
			captureDialog.setThirdVisible(true);
		}
		captureDialog.setExecutor(EyeGuideCFApp.getInstance().getThreadPool());
		captureDialog.setListener(new ActionDialog.ActionListener() {

			@Override
			public void onFirst() {
				// The result is checked on the main thread, where null means the save failed.
				File imageFile = saveImageToFile(resultBitmap);
				mainHandler.post(() -> onUploadFinished(imageFile));
				captureDialog = null;
			}

			private void onUploadFinished(File file) {
				if (file != null) {
					showMessage(R.string.result_picture_taken_success);
					listener.refreshScreen();
				} else {
					showMessage(R.string.result_picture_taken_error);
				}
			}

			@Override
			public void onSecond() {
				AppLog.logInfoSource(SelfieCaptureFragment.class, "capture image dialog upload");
				saveImageToFile(resultBitmap);
				if (uploadUrl != null) {
					uploadImage(rawBitmap, uploadUrl);
				}
				captureDialog = null;
			}

			@Override
			public void onThird() {
				AppLog.logInfoSource(SelfieCaptureFragment.class, "capture image dialog share");
				File imageFile = saveImageToFile(resultBitmap);
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				// The saved file is attached as the stream extra with read permission granted to
				// the receiving app.
				FileIntentUtils.putFileExtra(shareIntent, getContext(), Intent.EXTRA_STREAM, imageFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				requireContext().startActivity(Intent.createChooser(shareIntent, getString(R.string.action_picture_share)));
				captureDialog = null;
			}

			@Override
			public void onCancel() {
				AppLog.logInfoSource(SelfieCaptureFragment.class, "capture image dialog cancel");
				captureDialog = null;
			}
		});
		captureDialog.show(requireActivity().getSupportFragmentManager(), "capture_image_dialog");
	}

	/**
	 * Callable from worker threads because the toast is posted to the main thread. The args fill
	 * the string's format placeholders, as the response code does for selfie_upload_error.
	 */
	private void showMessage(int resId, Object... args) {
		mainHandler.post(() -> showToast(resId, args));
	}

	private void showToast(int resId, Object[] args) {
		dismissRequest();
		Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(),
				EyeGuideCFApp.getInstance().getString(resId, args),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Centre-crops the bitmap to 1000x1000, sends it as a JPEG POST body and reports the outcome
	 * through toasts. execute() blocks, so this must run off the main thread.
	 */
	private void uploadImage(Bitmap bitmap, String uploadUrl) {
		mainHandler.post(this::showUploadProgress);
		AppLog.logInfoSource(SelfieCaptureFragment.class, "upload file");
		// scale so the image covers 1000x1000, then crop the centre
		float scaleForWidth = 1000f / bitmap.getWidth();
		float scaleForHeight = 1000f / bitmap.getHeight();
		// Taking the larger factor makes both sides at least 1000. A 3000x4000 bitmap scales by
		// 1/3 to 1000x1333, so the else branch crops from y = round(333 * 0.5) = 167.
		float scale = Math.max(scaleForHeight, scaleForWidth);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		Bitmap croppedBitmap;
		// Only the longer side is cropped: extra width is split evenly left and right, otherwise
		// extra height is split top and bottom.
		if (scaledBitmap.getWidth() > 1000) {
			int offset = Math.round((scaledBitmap.getWidth() - 1000) * 0.5f);
			croppedBitmap = Bitmap.createBitmap(scaledBitmap, offset, 0, 1000, 1000, null, false);
		} else {
			int offset = Math.round((scaledBitmap.getHeight() - 1000) * 0.5f);
			croppedBitmap = Bitmap.createBitmap(scaledBitmap, 0, offset, 1000, 1000, null, false);
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		byte[] data = byteArrayOutputStream.toByteArray();
		// An empty compression result is reported as a connection error, and nothing is sent.
		if (data.length == 0) {
			AppLog.logErrorSource(SelfieCaptureFragment.class, "upload failed - compressed image data empty");
			showMessage(R.string.connection_error);
			return;
		}
		// Redirects are not followed, so a 3xx reply counts as a failure. Connecting, reading and
		// writing each time out after 15 seconds.
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(15L, TimeUnit.SECONDS)
				.readTimeout(15L, TimeUnit.SECONDS)
				.writeTimeout(15L, TimeUnit.SECONDS)
				.followRedirects(false)
				.build();


		RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), data);


		Request postRequest = new Request.Builder()
				.url(uploadUrl)
				.post(requestBody)
				.build();
		try {
			Response response = okHttpClient.newCall(postRequest).execute();
			ResponseBody body = response.body();
			// The body is read only for logging.
			String strBody = body != null ? body.string() : null;
			AppLog.logInfoSource(SelfieCaptureFragment.class, "response code " + response.code());
			if (strBody != null) {
				AppLog.logInfoSource(SelfieCaptureFragment.class, "response body " + strBody);
			}
			// Only exactly 200 counts as success; any other code, such as 201, is shown in the
			// error toast.
			if (response.code() == 200) {
				showMessage(R.string.selfie_upload_success);
				mainHandler.post(this::closeDialog);
			} else {
				showMessage(R.string.selfie_upload_error, response.code());
			}
		} catch (Exception e) {
			AppLog.logException(getClass(), "picture upload failed", e);
			showMessage(R.string.connection_error);
		}
	}

	private void showUploadProgress() {
		requestDefaultDialog();

	}

	/**
	 * Delegates to listener.refreshScreen; used after a successful upload and when permissions are
	 * denied.
	 */
	private void closeDialog() {
		listener.refreshScreen();
	}
}
