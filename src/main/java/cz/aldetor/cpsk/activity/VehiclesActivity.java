/*
 * Lets the user choose which means of transport apply to a timetable. onCreate reads a
 * VehiclesActivityParam extra and either restores a SavedState or starts the TASK_GET_VEHICLES
 * task, whose result onTaskCompleted passes to populateVehicles. The list always starts with an
 * "All" row at check box index 0, followed by one row per vehicle, so vehicle i owns check box i +
 * 1 in every method that reads checkBoxes. confirmSelection turns the check boxes into a
 * VehiclesActivityResult for the caller.
 */
package cz.aldetor.cpsk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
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
import app.log.ParcelableResult;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.cpp.CppVehicles;
import cz.aldetor.cpsk.cpp.CppVehicles.CppGetTtVehiclesParam;
import cz.aldetor.cpsk.cpp.CppVehicles.CppGetTtVehiclesResult;
import cz.aldetor.cpsk.cpp.CppVehicles.CppVehicle;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;

import java.util.ArrayList;
import java.util.function.Predicate;
import com.google.common.collect.ImmutableList;

public class VehiclesActivity extends BaseActivity implements TaskCompletionListener {
    public static final int DEFAULT_RESULT = Activity.RESULT_CANCELED;

    /**
     * Shared application host, used here for the theme, analytics and task error dialogs.
     */
    public AppSession settings;

    public VehiclesActivityParam params;
    public ScrollView scrollView;
    public ViewGroup container;
    /**
     * Null until the task finishes or SavedState supplies it; confirmSelection and
     * populateVehicles treat null as nothing loaded.
     */
    public CppVehicles.CppGetTtVehiclesResult vehiclesResult;

    /**
     * Index 0 is the All row; index i + 1 belongs to vehicle i of vehiclesResult.
     */
    public final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    /**
     * Builds one FjParamsDb.Vehicle per loaded vehicle, holding its check state and a type. Type 3
     * marks a subcategory, 1 a category whose following subcategories all share its state, 2 a
     * category with mixed subcategories, and 0 a vehicle without subcategories.
     */
    public static void confirmSelection(VehiclesActivity activity) {
        ArrayList<CheckBox> checkBoxes = activity.checkBoxes;
        CppVehicles.CppGetTtVehiclesResult vehiclesResult = activity.vehiclesResult;
        // With nothing loaded there is nothing to confirm, so the screen closes with the cancelled
        // result.
        if (vehiclesResult == null || vehiclesResult.getVehicles().isEmpty()) {
            activity.setResult(DEFAULT_RESULT);
            activity.finish();
            return;
        }

        ImmutableList.Builder<FjParamsDb.Vehicle> builder = ImmutableList.builder();
        boolean anyChecked = false;
        boolean anyUnchecked = false;
        int i = 0;
        while (i < activity.vehiclesResult.getVehicles().size()) {
            CppVehicles.CppVehicle vehicle = activity.vehiclesResult.getVehicles().get(i);
            // Incrementing first means i now indexes both the check box of the current vehicle and
            // the next vehicle in the list.
            i += 1;
            // Check box 0 is the "All" option, so vehicle i-1 owns check box i
            boolean checked = checkBoxes.get(i).isChecked();
            int type;
            if (vehicle.getIsSubcategory()) {
                type = 3;
            } else if (i < activity.vehiclesResult.getVehicles().size()
                    && activity.vehiclesResult.getVehicles().get(i).getIsSubcategory()) {
                // Parent category: find out whether all its subcategories share its state
                int j = i;
                boolean allSame = true;
                while (j < activity.vehiclesResult.getVehicles().size()
                        && activity.vehiclesResult.getVehicles().get(j).getIsSubcategory()) {
                    j += 1;
                    // After j is incremented, check box j belongs to vehicle j - 1, the
                    // subcategory just tested in the loop condition.
                    allSame &= checkBoxes.get(j).isChecked() == checked;
                }
                type = allSame ? 1 : 2;
            } else {
                type = 0;
            }
            FjParamsDb.Vehicle selected = new FjParamsDb.Vehicle(vehicle.getId(), vehicle.getName(), checked, type);
            builder.add(selected);
            // Subcategories are left out, so only top-level rows count toward the
            // at-least-one-checked rule and toward deciding whether anything is unchecked.
            if (selected.getType() != 3) {
                anyChecked |= selected.isEnabled();
                anyUnchecked |= !selected.isEnabled();
            }
        }

        // Returning here keeps the activity open so the user can change the selection after
        // reading the message.
        if (!anyChecked) {
            activity.getDialogsFragment().showMessage(activity.getString(R.string.vehicles_must_check_at_least_one),
                CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(),
                CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
            return;
        }

        activity.settings.analyticsTracker.logAction("MeansOfTransport", "MeansOfTransport", "OnTap:Action", "SetTransportTypes");
        // When every top-level row is checked, an empty list is returned instead of the full
        // selection.
        ImmutableList vehicles = anyUnchecked ? builder.build() : ImmutableList.of();
        ParcelableResult.setParcelableResult(activity, new VehiclesActivityResult(vehicles));
        activity.finish();
    }

    @Override
    public final String getScreenName() {
        return "MeansOfTransport";
    }

    @Override
    public final boolean hasTopInset() {
        return false;
    }

    @Override
    public final boolean hasBottomInset() {
        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = BaseTaskHost.instance;
        // The theme is applied before setContentView so the inflated layout picks it up.
        setTheme(settings.getThemeResId(true));

        setContentView(R.layout.vehicles_activity);
        applyTopInsetToSpacer(findViewById(R.id.status_bar_spacer));
        applyPaddingInsets(findViewById(R.id.dialog_button_panel));

        setTitle(getResources().getString(R.string.vehicles_title));

        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        container = (ViewGroup)findViewById(R.id.root_content);

        View btnOk = findViewById(R.id.btn_ok),
            btnCancel = findViewById(R.id.btn_cancel);

        // Without the param there is no timetable id and no earlier selection, so the activity
        // closes at once.
        params= getIntent().getParcelableExtra("cz.aldetor.cpsk.activity.VehiclesActivity");
        if (params == null) {
            finish();
            return;
        }

        btnCancel.setOnClickListener(new VehiclesClickListener(this, 0));
        btnOk.setOnClickListener(new VehiclesClickListener(this, 1));

        // On recreation the loaded vehicles, the per-vehicle check states and the scroll offset
        // come back from SavedState; the scroll restore is posted so it runs after the rebuilt
        // rows have been added.
        if (savedInstanceState != null) {
            SavedState state = savedInstanceState.getParcelable("cz.aldetor.cpsk.activity.VehiclesActivity");

            vehiclesResult = state.vehiclesResult;
            populateVehicles(state.vehiclesCheckState);

            scrollView.post(new VehiclesScrollRestoreRunnable(this, state));
        }

        // The fetch starts only when no data was restored and no task with this tag is already
        // tracked, so a task still running across recreation is not started twice.
        if (vehiclesResult == null && !getTaskFragment().containsTask("TASK_GET_VEHICLES", null)) {
            getTaskFragment().cancelTask("TASK_GET_VEHICLES", null);
            // Start task  'get vehicles'
            CppVehicles.CppGetTtVehiclesParam param = new CppVehicles.CppGetTtVehiclesParam(params.ttId);
            getTaskFragment().executeTask("TASK_GET_VEHICLES", param, null, true, null);
        }

        // Sets the cancelled result up front, so leaving without confirming reports a
        // cancellation.
        setResult(DEFAULT_RESULT);
    }

    public final com.google.android.material.datepicker.ViewClickListener itemClickListener =
        new com.google.android.material.datepicker.ViewClickListener(this, 7);

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ImmutableList.Builder<Boolean> builder = ImmutableList.builder();
        // Starts at 1 to skip the All row, so the saved list holds one entry per vehicle in
        // vehiclesResult order, the same indexing populateVehicles reads back.
        for (int i = 1; i < checkBoxes.size(); i += 1) {
            builder.add(checkBoxes.get(i).isChecked());
        }
        outState.putParcelable("cz.aldetor.cpsk.activity.VehiclesActivity", new SavedState(vehiclesResult, builder.build(), scrollView.getScrollY()));
    }

    @Override
    public final void onTaskCompleted(String taskTag, TaskResult result, Bundle taskState) {
        // Any tag other than TASK_GET_VEHICLES is treated as an error and throws.
        switch (taskTag) {
            case "TASK_GET_VEHICLES":
                if (result.isValidResult()) {
                    vehiclesResult = (CppVehicles.CppGetTtVehiclesResult)result;

                    // A null check state makes the starting states come from params.oldVehicles.
                    populateVehicles(null);

                } else {
                    getDialogsFragment().showTaskError(settings, result, true, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(),
                        CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
                }
                break;

            default:
                throw new Exceptions.NotImplementedException();
        }
    }

    /**
     * Rebuilds every row from scratch, clearing checkBoxes first so its indexes stay aligned with
     * the inflated rows. With a null vehiclesCheckState, All is checked only when oldVehicles has
     * no disabled entry. Otherwise All is checked only when every saved entry is true, which also
     * holds for an empty list.
     */
    public final void populateVehicles(ImmutableList<Boolean> vehiclesCheckState) {
        container.removeAllViews();
        checkBoxes.clear();

        if (vehiclesResult == null) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();

        SparseBooleanArray idVsChecked = new SparseBooleanArray();
        ImmutableList<FjParamsDb.Vehicle> oldVehicles = params.oldVehicles;

        for (FjParamsDb.Vehicle vehicle : oldVehicles) {
            if (!vehicle.isEnabled()) {
                idVsChecked.put(vehicle.getId(), false);
            }
        }

        View child;
        TextView tv;
        CheckBox cb;

        // Add an All option
        child = inflater.inflate(R.layout.vehicles_item, container, false);
        tv = (TextView)child.findViewById(R.id.text);
        cb = (CheckBox)child.findViewById(R.id.checkbox);
        // The tag equals the row's index in checkBoxes, so the shared itemClickListener can find
        // the matching check box from the clicked view.
        child.setTag(0);
        child.setOnClickListener(itemClickListener);
        tv.setText(getResources().getString(R.string.vehicles_all));
        cb.setChecked(vehiclesCheckState == null ? idVsChecked.size() <= 0 :
            vehiclesCheckState.stream().allMatch(Predicate.isEqual(true)));
        container.addView(child);
        checkBoxes.add(cb);

        boolean isChecked;

        for (int i = 0; i < vehiclesResult.getVehicles().size(); i += 1) {
            CppVehicles.CppVehicle vehicle = vehiclesResult.getVehicles().get(i);
            child = inflater.inflate(R.layout.vehicles_item, container, false);
            tv = (TextView)child.findViewById(R.id.text);
            cb = (CheckBox)child.findViewById(R.id.checkbox);
            child.setTag(i + 1);
            child.setOnClickListener(itemClickListener);
            tv.setText(FjParamsDb.Vehicle.localizeName(vehicle.getName(), getBaseContext()));
            // A vehicle missing from oldVehicles, or listed there as enabled, starts checked
            // because get falls back to true.
            isChecked = vehiclesCheckState == null ? idVsChecked.get(vehicle.getId(), true) : vehiclesCheckState.get(i);
            cb.setChecked(isChecked);

            // Subcategories get twice the large horizontal margin, which indents them under their
            // category.
            if (vehicle.getIsSubcategory()) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)cb.getLayoutParams();
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.margin_hor_large) * 2;

            } else {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)cb.getLayoutParams();
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.margin_hor_large);
            }

            container.addView(child);
            checkBoxes.add(cb);
        }
    }

    /**
     * Written by onSaveInstanceState and read back in onCreate.
     */
    public static class SavedState extends ApiBase.ApiParcelable {

        public final CppVehicles.CppGetTtVehiclesResult vehiclesResult;
        public final ImmutableList<Boolean> vehiclesCheckState;
        public final int scrollPosition;

        public SavedState(CppVehicles.CppGetTtVehiclesResult vehiclesResult, ImmutableList<Boolean> vehiclesCheckState, int scrollPosition) {
            this.vehiclesResult = vehiclesResult;
            this.vehiclesCheckState = vehiclesCheckState;
            this.scrollPosition = scrollPosition;
        }

        //<editor-fold desc="Parcelable">
        @Override
        public void save(ApiDataOutput output, int flags) {
            // The write order here must match the read order in the ParcelReader constructor;
            // vehiclesResult is written as optional because it stays null until loading finishes.
            output.writeOpt(vehiclesResult, flags);
            output.writeBooleans(vehiclesCheckState);
            output.write(scrollPosition);
        }

        public static final ApiCreator<SavedState> CREATOR = new VehiclesSavedStateCreator();

        public SavedState(ParcelReader input) {
            vehiclesResult = (CppVehicles.CppGetTtVehiclesResult)input.readOptObject(CppVehicles.CppGetTtVehiclesResult.CREATOR);
            vehiclesCheckState = input.readBooleans();
            scrollPosition = input.readInt();
        }
        //</editor-fold>
    }

    // Result returned by VehiclesActivity to its caller
    public static class VehiclesActivityResult extends ApiBase.ApiParcelable {
        /**
         * Empty when every top-level vehicle was left checked.
         */
        public final ImmutableList<FjParamsDb.Vehicle> vehicles;

        public VehiclesActivityResult(ImmutableList<FjParamsDb.Vehicle> vehicles) {
            this.vehicles = vehicles;
        }

        //<editor-fold desc="Parcelable">
        @Override
        public void save(ApiDataOutput output, int flags) {
            output.write(vehicles, flags);
        }

        public static final ApiCreator<VehiclesActivityResult> CREATOR = new VehiclesActivityResultCreator();

        public VehiclesActivityResult(ParcelReader input) {
            vehicles = input.readImmutableList(FjParamsDb.Vehicle.CREATOR);
        }
        //</editor-fold>
    }

    public static class VehiclesActivityParam extends ApiBase.ApiParcelable {

        public final String ttId;
        /**
         * The earlier selection; entries whose isEnabled is false start unchecked in
         * populateVehicles.
         */
        public final ImmutableList<FjParamsDb.Vehicle> oldVehicles;

        public VehiclesActivityParam(String ttId, ImmutableList<FjParamsDb.Vehicle> oldVehicles) {
            this.ttId = ttId;
            this.oldVehicles = oldVehicles;
        }

        //<editor-fold desc="Parcelable">
        @Override
        public void save(ApiDataOutput output, int flags) {
            // Same order as the ParcelReader constructor reads: ttId first, then oldVehicles.
            output.write(ttId);
            output.write(oldVehicles, flags);
        }

        public static final ApiCreator<VehiclesActivityParam> CREATOR = new VehiclesParamCreator();

        public VehiclesActivityParam(ParcelReader input) {
            ttId = input.readString();
            oldVehicles = input.readImmutableList(FjParamsDb.Vehicle.CREATOR);
        }
        //</editor-fold>
    }
}
