/*
 * Builds a dialog with one check box for each reduction the passenger's type allows, pre-checking
 * those the passenger already holds. Boxes follow the order of the session's master reduction
 * list. The shown boxes and their reductions are kept in two parallel lists, which
 * ReductionClickListener reads by index when OK is pressed. The passenger arrives as a fragment
 * argument under PASSENGER_ARG.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.adapter.DelegatingAdapter;
import app.favorites.SessionPrefs;
import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.db.CommonDb;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

import java.util.ArrayList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

public class PassengerReductionDialog extends b
{
    public static final String REDUCTION_DIALOG_TAG = PassengerReductionDialog.class.getName() + ".REDUCTION_DIALOG";
    /**
     * Argument key under which build expects the CommonDb.Passenger; build needs the arguments and
     * this entry to be present.
     */
    public static final String PASSENGER_ARG = PassengerReductionDialog.class.getName() + ".BUNDLE_PASSENGER";
    public ViewGroup container;
    /**
     * Parallel to reductions: checkBoxes.get(i) shows reductions.get(i).
     */
    public ArrayList<CheckBox> checkBoxes;
    public CommonDb.Passenger passenger;
    public ArrayList<CommonDb.PassengerReduction> reductions;
    /**
     * ReductionClickListener casts its target to ParamsPassengerLine and writes the chosen
     * reductions there.
     */
    public DelegatingAdapter passengerLineHolder;
    public AppSession appState;



    @Override
    public final a_2 build(a_2 paramBuilder, Bundle savedInstanceState)
    {

        // Passes the title and the app's text, background and button colors to the builder.
        paramBuilder.c(R.string.passengers_reductions_dialog_title);
        paramBuilder.t = CustomApplication.getTextPrimaryColor();
        paramBuilder.r = CustomApplication.getDialogBackgroundColor();
        paramBuilder.s = CustomApplication.getDialogButtonColor();

        int mode = AppSession.OFFLINE_FEATURES_MODE;
        // The session from BaseTaskHost.instance is used for the screen-view log.
        appState = BaseTaskHost.instance;
        appState.analyticsTracker.logScreenView(getActivity(), "CardsAndPasses");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.passenger_reduction_dialog, null);

        container = (ViewGroup) contentView.findViewById(R.id.root_checkboxes);

        Bundle arguments = getArguments();
        passenger = (CommonDb.Passenger) arguments.get(PASSENGER_ARG);

        // The passenger's current reductions. They only decide which boxes start checked; the
        // field of the same name is filled separately below.
        ImmutableList reductions = passenger.getReductions();

        this.reductions = new ArrayList<>();

        appState.getSettings();
        // Master list from the session's passenger types; its order fixes the order of the boxes.
        ImmutableList passengerReductions = SessionPrefs.getPassengerTypes().getReductions2();
        checkBoxes = new ArrayList<>();

        // Example: with master ids [1, 2, 3], type allowing [3, 1] and passenger holding [3],
        // boxes appear for 1 (unchecked) and 3 (checked). A duplicate allowed id would add the
        // same reduction twice.
        for (int i = 0; i < passengerReductions.size(); i++)
        {
            CommonDb.PassengerReduction reduction = (CommonDb.PassengerReduction) passengerReductions.get(i);
            UnmodifiableListIterator allowedIds = passenger.getPassengerType().getReductionIds().listIterator(0);
            // One check box for each reduction allowed for the passenger type
            while (allowedIds.hasNext())
            {
                if (((Integer) allowedIds.next()).intValue() == reduction.getReductionId())
                {

                    // Becomes 1 when the passenger already holds this reduction id.
                    int selected = 0;
                    {

                        UnmodifiableListIterator passengerReductionIterator = reductions.listIterator(0);
                        while (passengerReductionIterator.hasNext())
                        {
                            CommonDb.PassengerReduction passengerReduction = (CommonDb.PassengerReduction) passengerReductionIterator.next();
                            if (passengerReduction.getReductionId() == reduction.getReductionId()) selected = 1;
                        }
                    }
                    {

                        ViewGroup container = this.container;
                        // Inflated with the container as parent but attached explicitly, then
                        // recorded in both lists at the same position.
                        CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.settings_checkbox, container, false);
                        checkBox.setText(reduction.getDescription());
                        checkBox.setChecked(selected==1);
                        container.addView(checkBox);
                        checkBoxes.add(checkBox);
                        this.reductions.add(reduction);

                    }

                }

            }

        }

        // OK is wired to ReductionClickListener kind 0 and cancel to kind 1.
        paramBuilder.d(contentView);
        paramBuilder.b(R.string.passengers_dialog_ok, new ReductionClickListener(this, 0));
        paramBuilder.a(R.string.passengers_dialog_cancel, new ReductionClickListener(this, 1));

        return paramBuilder;
    }


}
