/*
 * Shows the settings pages in a ViewPager with a tab strip and handles the actions those pages
 * report. The adapter offers only page 0, the notification page, unless the hosting activity has
 * an HTML favourites tab, in which case it offers pages 0 and 1. Each created page gets this
 * fragment as its handler. Action 1 shows the reminder dialog, id 28. Action 2 starts the
 * POST_NOTIFICATIONS request; granting it enables pushes and starts services, while denying it
 * disables them and shows dialog 29, which can open the app's notification settings.
 */
package ui.settings;

import app.util.FontUtils;
import app.util.ReceiverBridge;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.dialog.ReminderDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.exhibit.HomeEntry;

import app.web.BaseWebFragment;

public final class SettingsFragment extends BaseWebFragment implements SettingsActionHandler  {
	/**
	 * Page types used when the favourites page is available: 0 for notifications and 1 for
	 * favourites.
	 */
	private static final Integer[] pageIds = new Integer[]{0, 1};

	private ViewPager viewPager;
	private PagerTabStrip tabStrip;
	private ActivityResultLauncher permissionLauncher;

	private final class SettingsPagerAdapter extends PagerAdapter {
		ArrayList pageTypes;
		final SettingsFragment owner;

		public SettingsPagerAdapter(SettingsFragment owner) {
			this.owner = owner;
			this.pageTypes = new ArrayList();
			// The owner's activity must be an EgcfFragmentActivity.
			if (!((EgcfFragmentActivity) owner.getActivity()).hasTab(HomeEntry.EntryType.HTML_FAVORITES))
				pageTypes.add(0);
			else
				pageTypes.addAll(Arrays.asList(pageIds));
		}
		
		private View createPage(int pageType) {
			AppLog.logDebug("createPageIndex " + pageType);
			SettingsActionListener listener = null;
			ViewGroup page = null;
			switch (pageType) {
			case 0:
				NotificationSettingsView view = new NotificationSettingsView(owner.getActivity());
				listener = view;
				page = view;
				break;
			case 1:
				PlaybackSettingsView settingsView = new PlaybackSettingsView(owner.getActivity());
				listener = settingsView;
				page = settingsView;
				break;
			}
			// Any type other than 0 or 1 leaves page null and fails here, before a handler is set.
			if (page  == null) {
				throw new RuntimeException("Undefined settings page class " + Integer.toString(pageType));
			}
			listener.setActionHandler(owner);
			return page;
		}

		private String getPageTypeTitle(int pageType) {
			int id = -1;
			switch (pageType) {
			case 0:
				id = R.string.txt_pushNotification;
				break;
			case 1:
				id = R.string.txt_favoritenSettings;
				break;
			}
			// Resource ids are positive, so an unknown type, left at -1, yields an empty title.
			return id > 0 ? EyeGuideCFApp.getInstance().getString(id) : "";
		}
		
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		public int getCount() {
			return this.pageTypes.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return getPageTypeTitle((int) pageTypes.get(position));
		}
		public Object instantiateItem(ViewGroup container, int position) {
			AppLog.logDebug("instantiateItem " + position);
			View view = this.createPage((int) pageTypes.get(position));
			container.addView(view);
			FontUtils.applyFont(view);
			// The page view itself is the key object, which isViewFromObject compares by equality.
			return view;
		}
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}
	}
	
	/**
	 * Ids 28 and 29 match those passed to requestDialog by onSettingsAction and
	 * onNotificationPermissionResult.
	 */
	public Dialog onCreateDialog(int id, Bundle args) {
		if (id == 28) {
			return new ReminderDialog(this.getActivity());
		} else if (id == 29) {
			return createPermissionDialog();
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	public void onSettingsAction(View view, int action) {
		if (action == 1) {
			requestDialog(28);
		} else if (action == 2) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// permissionLauncher exists only when isAlwaysAvailable() holds on Android 13 or
				// later, the same condition that shows the push row and so allows this action.
				permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
	}

	@Override
	public int getLayoutResId() {
		return 0;
	}

	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.viewpager, container, false);
		viewPager = layout.findViewById(R.id.viewPager);
		tabStrip = layout.findViewById(R.id.view_pager_tabs);
		tabStrip.setTextSpacing(60);
		int color = getActivity().getResources().getColor(R.color.loadingBackground);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Scales the HSV value by 0.8 to darken the colour while keeping hue and saturation; for
		// example, a value of 0.5 becomes 0.4.
		hsv[2] = Math.min(1, hsv[2] * 0.8F);
		int darker = Color.HSVToColor(hsv);
		tabStrip.setBackgroundColor(darker);
		tabStrip.setTabIndicatorColor(Color.WHITE);
		tabStrip.setDrawFullUnderline(true);
		viewPager.setAdapter(new SettingsPagerAdapter(this));
		// A settingsPage=fav query parameter opens the favourites page, but only when the adapter
		// lists it.
		if (uri != null && "fav".equals(uri.getQueryParameter("settingsPage")) &&
			(((SettingsPagerAdapter) viewPager.getAdapter()).pageTypes.contains(1))) {
			viewPager.setCurrentItem(1);
		}
		if (this.title == null) {
			this.title = getString(R.string.txt_settings);
		}

		if (FeatureConfig.isAlwaysAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// registerForActivityResult accepts calls only before the fragment is started, so this
			// method must run in that phase.
			permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), (isGranted) -> {
				onNotificationPermissionResult(isGranted);
			});
		}
		
		return layout;
	}
	
	public void configureMenu(Menu menu) {
	}
	
	@Override
	protected boolean isPreloadNeeded() { 
		return false;
	}

	@Override
	public boolean isSplashAllowed() {
		return false;
	}

	@Override
	protected boolean shouldPreload() {
		return false;
	}

	Dialog createPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setTitle(R.string.notification_permission_title)
			.setMessage(R.string.notification_permission_text)
			.setCancelable(false)
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> ignoreDialogClick(dialog, which))
			.setPositiveButton(R.string.permission_button_label, (dialog, which) -> openNotificationSettings(dialog, which));
		AlertDialog dialog = builder.create();
		// Back presses and outside touches are ignored, so only one of the two buttons closes the
		// dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {
	}

	private void openNotificationSettings(DialogInterface dialogInterface, int i) {
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		String packageName = getContext().getPackageName();
		AppLog.logDebug("package name " + packageName);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
		startActivity(intent);
	}

	private void onNotificationPermissionResult(Boolean isGranted) {
		// A null result counts as denied.
		if (Boolean.TRUE.equals(isGranted)) {
			FeatureConfig.setPushNotificationsEnabled(true);
			ReceiverBridge.startServices();
		} else {
			AppLog.logInfo("Settings - missing permission POST_NOTIFICATIONS -> disabling notifications");
			FeatureConfig.setPushNotificationsEnabled(false);
			// After the flag is cleared, dialog 29 offers the system notification settings, where
			// the permission can still be granted.
			requestDialog(29);
		}
	}
}
