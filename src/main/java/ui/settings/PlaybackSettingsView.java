/*
 * Builds the favourites settings page, where each entity type that has entries gets a radio group
 * choosing its sort order, stored by SyncManager. Types without entries have their group hidden.
 * Each group carries its entity class as a tag, and each radio button carries an integer tag that
 * parseOption maps to a LoadFlag through integer resources. When lectures exist, a switch turns
 * talk reminders on or off, and a button reports action 1 to the SettingsActionHandler. The
 * button's text is refreshed in onFinish while the view is registered as a SyncManager listener.
 */
package ui.settings;

import app.sorting.LoadFlag;

import app.oauth.RequestCallback;

import app.company.Company;

import app.agenda.Lecture;

import app.featureconfig.FeatureConfig;

import app.favourites.ReminderType;

import app.vehicle.Vehicle;

import app.entity.Theme;

import app.brand.BrandEntity;

import app.news.NewsItem;

import contacts.Person;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import app.oauth.SyncManager;

import app.product.ProductEntity;

final class PlaybackSettingsView extends ScrollView implements RadioGroup.OnCheckedChangeListener, SettingsActionListener, RequestCallback {
	SettingsActionHandler actionHandler;
	private Button startButton;
	private CompoundButton toggle;
	/**
	 * Pairs each entity class with the id of the container holding its radio group; setupLayout
	 * walks these pairs in order.
	 */
	private static final Object[][] pageGroups = new Object[][]{new Object[]{Company.class, R.id.companyGroup},
																													 new Object[]{Lecture.class, R.id.lectureGroup},
																													 new Object[]{ProductEntity.class, R.id.productGroup},
																													 new Object[]{Vehicle.class, R.id.vehicleGroup},
																													 new Object[]{BrandEntity.class, R.id.brandGroup},
																													 new Object[]{NewsItem.class, R.id.newsGroup},
																													 new Object[]{Theme.class, R.id.themeGroup},
																													 new Object[]{Person.class, R.id.contactGroup}};

	public PlaybackSettingsView(Context context) {
		super(context);
		setupLayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with removal on detach, so onFinish arrives only while the view is in a window.
		SyncManager.getInstance().addListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The tag is the class set in setupLayout; for example, a button tagged with the
		// on_manual_tag value stores LoadFlag.MANUAL for that class.
		Class clazz = (Class) group.getTag();
		View view = group.findViewById(checkedId);
		LoadFlag flag = parseOption(view.getTag());
		SyncManager.getInstance().setFavSort(clazz, flag);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SyncManager.getInstance().removeListener(this);
	}

	private void selectCurrentOption(Class clazz, RadioGroup radioGroup) {
		// Checks the first child whose tag maps to the stored flag and stops; if none matches,
		// nothing changes.
		LoadFlag flag = SyncManager.getInstance().getFavSort(clazz);
		for (int index = 0; index < radioGroup.getChildCount(); index++) {
			View child = radioGroup.getChildAt(index);
			if (flag == parseOption(child.getTag())) {
				radioGroup.check(child.getId());
				break;
			}
		}
	}

	private RadioGroup findRadioGroup(int id) {
		// Only direct children are searched, and null is returned when none of them is a
		// RadioGroup.
		ViewGroup child = (ViewGroup) findViewById(id);
		for (int i = 0; i < child.getChildCount(); i++) {
			View groupChild = child.getChildAt(i);
			if (groupChild instanceof  RadioGroup) {
				return (RadioGroup) groupChild;
			}
		}
		return null;
	}

	private LoadFlag parseOption(Object tag) {
		// Tags from layout XML arrive as strings and are parsed, so every tag must be numeric; any
		// value matching none of the four resources maps to LoadFlag.NONE.
		Integer onUpdateTag = tag instanceof Integer ? (Integer) tag : Integer.valueOf(tag.toString());
		if (EyeGuideCFApp.getInstance().getIntegerResource(R.integer.on_update_tag).equals(onUpdateTag)) {
			// The on_update_tag option stands for FeatureConfig.DEFAULT_SORT_ORDER rather than a
			// fixed flag.
			return FeatureConfig.DEFAULT_SORT_ORDER;
		} else if (EyeGuideCFApp.getInstance().getIntegerResource(R.integer.on_manual_tag).equals(onUpdateTag)) {
			return LoadFlag.MANUAL;
		} else if (EyeGuideCFApp.getInstance().getIntegerResource(R.integer.on_hall_tag).equals(onUpdateTag)) {
			return LoadFlag.HALL_AND_BOOTH;
		} else if (EyeGuideCFApp.getInstance().getIntegerResource(R.integer.on_custom_tag).equals(onUpdateTag)) {
			return LoadFlag.CUSTOM;
		} else {
			return LoadFlag.NONE;
		}
	}

	private void setupLayout() {
		View.inflate(getContext(), R.layout.settings_playback, this);

		for (Object[] group : pageGroups) {
			Class clazz = (Class) group[0];
			Integer idRes = (Integer) group[1];
			if (SyncManager.getInstance().hasEntries(clazz)) {
				RadioGroup radioGroup = findRadioGroup(idRes);
				// A container that has entries but no radio group stays visible without a
				// listener.
				if (radioGroup != null) {
					radioGroup.setTag(clazz);
					// Preselecting before the listener is attached keeps check() from writing the
					// same sort order back to SyncManager.
					selectCurrentOption(clazz, radioGroup);
					radioGroup.setOnCheckedChangeListener(this);
				}
			} else {
				findViewById(idRes).setVisibility(View.GONE);
			}
		}

		View group = findViewById(R.id.levelGroup);
		if (group != null) {
			group.setVisibility(EyeGuideCFApp.getInstance().isLevelGroupVisible() ? VISIBLE : GONE);
		}

		if (!SyncManager.getInstance().hasEntries(Lecture.class)) {
			findViewById(R.id.lectureReminderGroup).setVisibility(GONE);
		} else {
			toggle = findViewById(R.id.talkReminderToggle);
			toggle.setChecked(SyncManager.getInstance().isTalkRemindersEnabled());
			// The reminder details are visible only while the switch is on, both at start and
			// after each change.
			findViewById(R.id.talkReminderLayout).setVisibility(toggle.isChecked() ? VISIBLE : GONE);
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					findViewById(R.id.talkReminderLayout).setVisibility(toggle.isChecked() ? VISIBLE : GONE);
					SyncManager.getInstance().setTalkReminders(isChecked);
				}
			});
			// startButton stays null when there are no lectures, which is why onFinish checks it
			// before use.
			startButton = findViewById(R.id.talkReminderStart);
			startButton.setStateListAnimator(null);
			updateStartButtonText();
			startButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// action 1: show the reminder dialog
					actionHandler.onSettingsAction(PlaybackSettingsView.this, 1);
				}
			});
		}
	}

	private void updateStartButtonText() {
		ReminderType type = SyncManager.getInstance().getReminderType();
		int num = SyncManager.getInstance().getReminderAmount();
		// Plural labels are used for amounts above 1, and each array is indexed by the
		// ReminderType ordinal, so both arrays must follow the enum order. For example, an amount
		// of 15 with a type of ordinal 2 shows "15 " followed by the plural array's third entry;
		// AT_START shows its label without a number.
		String[] labels = num > 1? getResources().getStringArray(R.array.settings_before_start_plural) :
			getResources().getStringArray(R.array.settings_before_start);
		if (type != ReminderType.AT_START) {
			startButton.setText(Integer.toString(num) + " " + labels[type.ordinal()]);
		} else {
			startButton.setText(labels[type.ordinal()]);
		}
	}


	@Override
	public void setActionHandler(SettingsActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}

	@Override
	public void onResponse(String url, Class clazz, Integer typeId) {
	}

	@Override
	public void onSortChanged() {
	}

	@Override
	public void onFinish() {
		if (startButton != null) {
			updateStartButtonText();
		}
	}
}
