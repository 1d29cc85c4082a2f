/*
 * Shows a checkbox list of the transport agencies for one timetable and returns the user's choice
 * as an include or exclude list. The intent carries the timetable id and the earlier selection.
 * The agencies are either restored from saved state or fetched by the TASK_GET_AGENCIES task,
 * whose result onTaskCompleted wraps with an all entry at index 0 and an [OTHERS] marker at the
 * end. populateList builds one row and one checkbox per entry, so checkBoxes and agencies share
 * indices. confirmSelection relies on that when it turns the checks into the activity result.
 */
package cz.aldetor.cpsk.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.cpp.CppAgencies.CppGetTtAgenciesParam;
import cz.aldetor.cpsk.cpp.CppAgencies.CppGetTtAgenciesResult;
import cz.aldetor.cpsk.cpp.CppAgencies;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import app.log.ParcelableResult;

import java.util.ArrayList;
import com.google.common.collect.ImmutableList;

public class AgenciesActivity extends BaseActivity implements TaskCompletionListener {
	/**
	 * Default result set in onCreate, so leaving without confirming reports a cancel.
	 */
	public final static int RESULT_NONE = RESULT_CANCELED;

	public ScrollView scrollView;
	public ViewGroup contentRoot;

	/**
	 * Row checkboxes in the same order as agencies; cleared and refilled by populateList.
	 */
	public final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

	public AgenciesActivityParam param;
	/**
	 * Display list: index 0 is the all entry, the last is the [OTHERS] marker, and the agencies
	 * sit in between; null until loaded or restored.
	 */
	public ImmutableList agencies;

	public AppSession settings;

	/**
	 * Shared by all rows; each row's tag holds its index.
	 */
	public final AgenciesClickListener itemClickListener = new AgenciesClickListener(this, 2);

	/**
	 * Takes the activity as an argument instead of being an instance method. With nothing loaded
	 * there is nothing to confirm, so it only cancels and closes.
	 */
	public static void confirmSelection(AgenciesActivity activity) {
		if (activity.agencies != null && !activity.agencies.isEmpty()) {
			ImmutableList.Builder checkedBuilder = ImmutableList.builder();
			ImmutableList.Builder uncheckedBuilder = ImmutableList.builder();
			boolean anyChecked = false;
			// item 0 is the "all" entry
			for (int i = 1; i < activity.agencies.size(); i++) {
				String agency = (String) activity.agencies.get(i);
				if (activity.checkBoxes.get(i).isChecked()) {
					checkedBuilder.add(agency);
					anyChecked = true;
				} else {
					uncheckedBuilder.add(agency);
				}
			}

			// Example with [all, A, B, [OTHERS]]: checking only A stores [A] with true, checking A
			// and [OTHERS] stores [B] with false, and checking nothing shows the error below.
			if (anyChecked) {
				activity.settings.analyticsTracker.logAction("Operators", "Operators", "OnTap:Action", "SetCarriers");
				ImmutableList checked = checkedBuilder.build();
				ImmutableList unchecked = uncheckedBuilder.build();
				if (checked.contains("[OTHERS]")) {
					// with "others" checked, the excluded agencies are stored instead
					ParcelableResult.setParcelableResult(activity,
							new AgenciesActivityResult(new FjParamsDb.Agencies(unchecked, false)));
				} else {
					ParcelableResult.setParcelableResult(activity,
							new AgenciesActivityResult(new FjParamsDb.Agencies(checked, true)));
				}
				activity.finish();
				return;
			}

			// At least one agency must be chosen; the activity stays open so the choice can be
			// corrected.
			activity.getDialogsFragment().showErrorMsg(activity.getString(R.string.agencies_must_check_at_least_one),
					CustomApplication.getDialogBackgroundColor(), CustomApplication.getTextPrimaryColor(),
					CustomApplication.getDialogAccentColor(), CustomApplication.getDialogDividerColor());
			return;
		}

		activity.setResult(RESULT_NONE);
		activity.finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = BaseTaskHost.instance;

		setTheme(settings.getThemeResId(true));
		setContentView(R.layout.agencies_activity);
		applyTopInsetToSpacer(findViewById(R.id.status_bar_spacer));
		applyPaddingInsets(findViewById(R.id.dialog_button_panel));

		setTitle(getResources().getString(R.string.agencies_title));

		scrollView = (ScrollView)findViewById(R.id.scroll_view);
		contentRoot = (ViewGroup)findViewById(R.id.root_content);

		View cancelButton = findViewById(R.id.btn_cancel);
		View okButton = findViewById(R.id.btn_ok);

		// Missing parameters end the activity at once, before the listeners or the task are set
		// up.
		param = getIntent().getParcelableExtra(
				AgenciesActivity.class.getName());
		if (param == null) {
			finish();
			return;
		}

		cancelButton.setOnClickListener(new AgenciesClickListener(this, 0));
		okButton.setOnClickListener(new AgenciesClickListener(this, 1));

		// After recreation the loaded list and each checkbox state come back together; the scroll
		// offset is applied by a posted runnable that runs on the UI thread after this method
		// returns.
		if (savedInstanceState != null) {
			SavedState savedState = savedInstanceState.getParcelable(
					AgenciesActivity.class.getName());

			agencies = savedState.agenciesList;
			populateList(savedState.agenciesCheckState);
			scrollView.post(new AgenciesScrollRestoreRunnable(this, savedState));
		}

		// Fetches only when nothing was restored and the task fragment is not already running this
		// task, for example after a rotation mid-load; a saved state with a null list also ends up
		// here.
		if (agencies == null
				&& !getTaskFragment().containsTask("TASK_GET_AGENCIES", null)) {
			getTaskFragment().cancelTask("TASK_GET_AGENCIES", null);
			// The timetable id from the intent selects which agencies the task loads.
			CppAgencies.CppGetTtAgenciesParam taskParam = new CppAgencies.CppGetTtAgenciesParam(param.ttId);
			getTaskFragment().executeTask("TASK_GET_AGENCIES", taskParam, null, true, null);
		}

		setResult(RESULT_NONE);
	}

	@Override
	public final String getScreenName() {
		return "Operators";
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Check states are saved by row index, matching agencies, together with the current scroll
		// offset.
		ImmutableList.Builder checkStateBuilder = ImmutableList.builder();
		for (CheckBox checkBox : checkBoxes) checkStateBuilder.add(checkBox.isChecked());
		outState.putParcelable(AgenciesActivity.class.getName(), new SavedState(
				agencies, checkStateBuilder.build(), scrollView.getScrollY()));
	}

	/**
	 * Rebuilds every row from agencies. alteredCheckState, when given, wins over the earlier
	 * selection; with neither, checkboxes keep their layout default.
	 */
	public final void populateList(ImmutableList alteredCheckState) {
		contentRoot.removeAllViews();
		checkBoxes.clear();

		LayoutInflater inflater;
		View view;
		TextView text;
		CheckBox checkBox;
		String agency;
		boolean checked;

		if (agencies != null) {
			inflater = getLayoutInflater();
			for (int i = 0; i < agencies.size(); i++) {
				agency = (String) agencies.get(i);
				view = inflater.inflate(R.layout.agencies_item, contentRoot, false);
				text = (TextView)view.findViewById(R.id.text);
				checkBox = (CheckBox)view.findViewById(R.id.checkbox);
				// The tag lets the shared click listener find this row's index.
				view.setTag(i);
				view.setOnClickListener(itemClickListener);

				// The [OTHERS] marker gets a translated label on screen but stays unchanged in
				// agencies, so confirmSelection can still find it.
				text.setText(agency.equals("[OTHERS]") ? getResources().getString(R.string.agencies_others) : agency);

				if (alteredCheckState != null) {
					checkBox.setChecked((Boolean) alteredCheckState.get(i));
				} else if (param.oldAgencies != null) {
					// An empty earlier list checks every row. Otherwise the all row starts
					// unchecked and the rest follow the old list: as an include list a name is
					// checked when present, as an exclude list when absent. Example: exclude list
					// [B] checks A and [OTHERS] and leaves B unchecked.
					if (param.oldAgencies.names.size() > 0) {
						if (i == 0) {
							checked = false;
						} else if (alteredCheckState != null) {
							checked = (Boolean) alteredCheckState.get(i);
						} else if (param.oldAgencies.isChecked()) {
							checked = param.oldAgencies.names.contains(agency);
						} else {
							checked = !param.oldAgencies.names.contains(agency);
						}
					} else {
						checked = true;
					}

					checkBox.setChecked(checked);
				}

				// Every row except the all entry is indented.
				if (i != 0) {
					ViewGroup.MarginLayoutParams cbLayoutParams = (ViewGroup.MarginLayoutParams)checkBox.getLayoutParams();
					cbLayoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.margin_hor_large);
				}

				contentRoot.addView(view);
				checkBoxes.add(checkBox);
			}
		}
	}

	@Override
	public final void onTaskCompleted(String taskId, TaskResult result, Bundle bundle) {
		if (taskId.equals("TASK_GET_AGENCIES")) {
			if (result.isValidResult()) {
				// Replaces the raw server list with the display list: the all label, the agencies,
				// then [OTHERS].
				agencies = ((CppAgencies.CppGetTtAgenciesResult)result).getAgencies();

				ImmutableList.Builder builder = ImmutableList.builder();
				builder.add(getResources().getString(R.string.agencies_all));
				builder.addAll(agencies);
				builder.add("[OTHERS]");

				agencies = builder.build();

				populateList(null);
			} else {
				getDialogsFragment().showTaskError(settings, result, true,
						CustomApplication.getDialogBackgroundColor(), CustomApplication.getTextPrimaryColor(),
						CustomApplication.getDialogAccentColor(), CustomApplication.getDialogDividerColor());
			}
		} else {
			// Only this task id is handled; any other id throws.
			throw new Exceptions.NotImplementedException();
		}

	}

	public static class AgenciesActivityParam extends ApiBase.ApiParcelable {
		public static final ApiCreator CREATOR = new AgenciesParamCreator();

		public final String ttId;
		public final FjParamsDb.Agencies oldAgencies;

		public AgenciesActivityParam(String ttId, FjParamsDb.Agencies oldAgencies) {
			this.ttId = ttId;
			this.oldAgencies = oldAgencies;
		}

		/**
		 * Field order here must match the reading order of the ParcelReader constructor below.
		 */
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(ttId);
			dest.write(oldAgencies, flags);
		}

		public AgenciesActivityParam(ParcelReader source) {
			ttId = source.readString();
			oldAgencies = (FjParamsDb.Agencies) source.readObject(FjParamsDb.Agencies.CREATOR);
		}
	}

	public static class AgenciesActivityResult extends ApiBase.ApiParcelable {
		public static final ApiCreator CREATOR = new AgenciesResultCreator();

		public final FjParamsDb.Agencies agencies;

		public AgenciesActivityResult(FjParamsDb.Agencies agencies) {
			this.agencies = agencies;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(agencies, flags);
		}

		public AgenciesActivityResult(ParcelReader source) {
			agencies = (FjParamsDb.Agencies) source.readObject(FjParamsDb.Agencies.CREATOR);
		}
	}

	/**
	 * Everything needed to rebuild the list after recreation; agenciesList is null when state was
	 * saved before loading finished.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {
		public static final ApiCreator CREATOR = new AgenciesSavedStateCreator();

		public final ImmutableList agenciesList;
		public final ImmutableList agenciesCheckState;
		public final int scrollPosition;

		public SavedState(ImmutableList agenciesList,
						  ImmutableList agenciesCheckState,
						  int scrollPosition) {
			this.agenciesList = agenciesList;
			this.agenciesCheckState = agenciesCheckState;
			this.scrollPosition = scrollPosition;
		}

		/**
		 * Written in the same order that the reading constructor consumes them.
		 */
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeOptStrings(agenciesList);
			dest.writeBooleans(agenciesCheckState);
			dest.write(scrollPosition);
		}

		public SavedState(ParcelReader source) {
			agenciesList = source.readOptStrings();
			agenciesCheckState = source.readBooleans();
			scrollPosition = source.readInt();
		}
	}
}
