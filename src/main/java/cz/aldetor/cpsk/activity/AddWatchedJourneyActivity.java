/*
 * Lets the user pick how long before departure and before arrival a watched journey should notify,
 * plus two checkboxes. onCreate reads the journey from the intent extra keyed by the class name.
 * It derives the arrival choices from the longest train leg, fills both pickers with labels, then
 * restores the selection from saved state or from the stored settings. The pickers hold indices
 * into NOTIFY_MINUTES and arrivalMinutes, and onSaveInstanceState stores those indices. From API
 * 31 it also adds a dialog fragment when exact alarms are neither allowed in settings nor
 * schedulable by the system.
 */
package cz.aldetor.cpsk.activity;

import android.app.AlarmManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.circlegate.roboto.RobotoCheckBox;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.dialog.ScheduleExactAlarmsDialog;

import eu.rekisoft.android.numberpicker.NumberPicker;

import java.util.ArrayList;

public class AddWatchedJourneyActivity extends BaseActivity {
	/**
	 * Departure offsets in minutes, indexed by departurePicker's value; multiples of 60 are
	 * labelled in hours, so 120 shows as 2 with the hour string.
	 */
	public final static int[] NOTIFY_MINUTES = new int[] {5, 10, 15, 20, 30, 45, 60, 120, 180, 240};
	/**
	 * Source of the arrival offsets; onCreate keeps only the entries smaller than the longest
	 * train leg measured in minutes.
	 */
	public final static int[] NOTIFY_DAYS = new int[] {0, 1, 2, 3, 5, 7, 10, 15};

	static {
		int[] notifyDaysCopy = new int[NOTIFY_DAYS.length];
	}

	/**
	 * Arrival offsets actually offered, filled in onCreate; arrivalPicker's value indexes this
	 * list, so its length varies from journey to journey.
	 */
	public final ArrayList<Integer> arrivalMinutes = new ArrayList<>();

	public NumberPicker departurePicker;
	public NumberPicker arrivalPicker;
	public RobotoCheckBox showNowCheckBox;
	public RobotoCheckBox forAllDepCheckBox;
	public View cancelButton;
	public View okButton;

	public String[] departureLabels;
	public String[] arrivalLabels;

	public AppSession settings;
	public WatchedJourneysDb.WatchedJourney watchedJourney;

	/**
	 * Bundle keys carry the class name as prefix to keep them apart from other keys in the same
	 * bundle.
	 */
	private final static String instanceStatePrefix = AddWatchedJourneyActivity.class.getName();
	private static final String instanceStateDeparture = instanceStatePrefix + "departure";
	private static final String instanceStateArrival = instanceStatePrefix + "arrival";
	private static final String instanceStateShowNow = instanceStatePrefix + "showNow";
	private static final String instanceStateForAllDep = instanceStatePrefix + "forAllDep";

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = BaseTaskHost.instance;

		setTheme(settings.getThemeResId(true));
		setContentView(R.layout.add_watched_journey_activity);
		setTitle(getResources().getString(R.string.add_watched_journey_title));

		cancelButton = findViewById(R.id.btn_cancel);
		okButton = findViewById(R.id.btn_ok);
		departurePicker = (NumberPicker)findViewById(R.id.np_departure);
		arrivalPicker = (NumberPicker)findViewById(R.id.np_arrival);
		showNowCheckBox = (RobotoCheckBox)findViewById(R.id.chb_show_now);
		forAllDepCheckBox = (RobotoCheckBox)findViewById(R.id.chb_for_all_dep);

		applyPaddingInsets(findViewById(R.id.dialog_button_panel));

		// Without a journey there is nothing to configure, so the activity closes before any view
		// is filled.
		watchedJourney = getIntent().getParcelableExtra(AddWatchedJourneyActivity.class.getName());
		if (watchedJourney == null) {
			finish();
			return;
		}

		// Longest single train leg in whole minutes, from its two timestamps; with no trains it
		// stays 0.
		long maxTrainTimeMinutes = 0;
		for (CrwsConnections.CrwsConnectionTrainInfo trainInfo : watchedJourney.getInfo().getTrains()) {
			long trainTimeMinutes = (trainInfo.getDateTime2().getMillis() - trainInfo.getDateTime1().getMillis()) / 1000 / 60;
			if (trainTimeMinutes > maxTrainTimeMinutes) maxTrainTimeMinutes = trainTimeMinutes;
		}

		// Example: a longest leg of 12 minutes keeps 0, 1, 2, 3, 5, 7 and 10, while a leg of 0
		// minutes keeps nothing.
		for (int i = 0; i < NOTIFY_DAYS.length; i++) {
			int dayMinutes = NOTIFY_DAYS[i];
			if (dayMinutes < maxTrainTimeMinutes) arrivalMinutes.add(dayMinutes);
		}
		// Guarantees at least one entry, so setMaxValue below never receives -1.
		if (arrivalMinutes.isEmpty()) arrivalMinutes.add(0);

		departureLabels = new String[NOTIFY_MINUTES.length];
		// Each offset gets a label: 0 the never string, a value that is not a whole hour the
		// minute string with ^s^ replaced by the number (45 shows 45), and a multiple of 60 the
		// hour string with the hour count (180 shows 3).
		for (int minutes = 0; minutes < NOTIFY_MINUTES.length; minutes++) {
			int dur = NOTIFY_MINUTES[minutes];

			if (dur == 0) {
				departureLabels[minutes] = getString(R.string.add_watched_journey_never);
			} else if (dur % 60 != 0) {
				departureLabels[minutes] = getString(R.string.add_watched_journey_min).replace("^s^", String.valueOf(dur));
			} else {
				departureLabels[minutes] = getString(R.string.add_watched_journey_hour).replace("^s^", String.valueOf(dur / 60));
			}
		}
		departurePicker.setMinValue(0);
		departurePicker.setMaxValue(NOTIFY_MINUTES.length - 1);
		departurePicker.setDisplayedValues(departureLabels);
		departurePicker.setWrapSelectorWheel(false);

		// Same labelling rule as the departure list, applied to the filtered arrival offsets.
		arrivalLabels = new String[arrivalMinutes.size()] ;
		for (int i = 0; i < arrivalMinutes.size(); i++) {
			int dur = arrivalMinutes.get(i);

			if (dur == 0) {
				arrivalLabels[i] = getString(R.string.add_watched_journey_never);
			} else if (dur % 60 != 0) {
				arrivalLabels[i] = getString(R.string.add_watched_journey_min).replace("^s^", String.valueOf(dur));
			} else {
				arrivalLabels[i] = getString(R.string.add_watched_journey_hour).replace("^s^", String.valueOf(dur / 60));
			}
		}
		arrivalPicker.setMinValue(0);
		arrivalPicker.setMaxValue(arrivalMinutes.size() - 1);
		arrivalPicker.setDisplayedValues(arrivalLabels);
		arrivalPicker.setWrapSelectorWheel(false);

		// Saved indices are clamped to the current maximum because the arrival list length depends
		// on the journey.
		if (savedInstanceState != null) {
			departurePicker.setValue(Math.min(savedInstanceState.getInt(instanceStateDeparture),
					departurePicker.getMaxValue()));
			arrivalPicker.setValue(Math.min(savedInstanceState.getInt(instanceStateArrival),
					arrivalPicker.getMaxValue()));
			showNowCheckBox.setChecked(savedInstanceState.getBoolean(instanceStateShowNow));
			forAllDepCheckBox.setChecked(savedInstanceState.getBoolean(instanceStateForAllDep));
		} else {
			// -1 in the stored settings means no earlier choice; the fallback index 3 is clamped,
			// so a short list lands on its last entry.
			if (settings.getSettings().notifyDepartureIndex != -1) {
				departurePicker.setValue(Math.min(settings.getSettings().notifyDepartureIndex, departurePicker.getMaxValue()));
			} else {
				departurePicker.setValue(Math.min(3, departurePicker.getMaxValue()));
			}

			if (settings.getSettings().notifyArrivalIndex != -1 ) {
				// A remembered arrival index beyond this journey's list selects the last entry
				// instead.
				if (arrivalPicker.getMaxValue() >= settings.getSettings().notifyArrivalIndex) {
					arrivalPicker.setValue(settings.getSettings().notifyArrivalIndex);
				} else {
					arrivalPicker.setValue(arrivalPicker.getMaxValue());
				}
			} else {
				arrivalPicker.setValue(Math.min(3, arrivalPicker.getMaxValue()));
			}

			if (settings.getSettings().notifyShowNow != -1) {
				showNowCheckBox.setChecked(settings.getSettings().notifyShowNow == 1);
			} else {
				showNowCheckBox.setChecked(false);
			}
		}

		// The listener receives 0 for cancel and 1 for OK, so one class serves both buttons.
		cancelButton.setOnClickListener(new AddWatchedJourneyClickListener(this, 0) );
		okButton.setOnClickListener(new AddWatchedJourneyClickListener(this, 1));

		// The exact alarm check runs only on API 31 and above; the dialog is added only when
		// settings do not record alarms as allowed and the system also refuses exact alarms.
		if (Build.VERSION.SDK_INT >= 31
				&& !settings.getSettings().isAlarmAllowed()) {
				AlarmManager alarmManager = ContextCompat.getSystemService(this, AlarmManager.class);

				if(alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
					ScheduleExactAlarmsDialog fragment = new ScheduleExactAlarmsDialog();

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.add(fragment, "ScheduleExactAlarmsDialog");
					// commitAllowingStateLoss lets the transaction go through even after state has
					// been saved, at the cost of the dialog not being kept in that state.
					transaction.commitAllowingStateLoss();
				}
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores picker indices, not minute values; onCreate clamps them again on restore.
		outState.putInt(instanceStateDeparture, departurePicker.getValue());
		outState.putInt(instanceStateArrival, arrivalPicker.getValue());
		outState.putBoolean(instanceStateShowNow, showNowCheckBox.isChecked());
		outState.putBoolean(instanceStateForAllDep, forAllDepCheckBox.isChecked());
	}

	@Override
	public final String getScreenName() {
		return "NotificationSetUp";
	}

}
