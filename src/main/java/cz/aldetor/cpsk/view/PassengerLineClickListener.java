/*
 * Handles taps on the controls of one passenger row, choosing the reaction from the action code
 * given at construction. Codes 0 to 7 remove the row, open the type or reduction dialog, clear
 * reductions, copy one of two checkbox states to the passenger, or clear a name field; any other
 * code scrolls and opens a birthdate picker. Most branches first clear edit focus through the
 * row's listener, and the remove and birthdate branches reach the hosting PassengersActivity
 * through that listener's target, so the listener must be an EventRouter whose target is a
 * PassengersActivity.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.adapter.DelegatingAdapter;
import app.adapter.TaggedAdapter2;
import app.adapter.EventRouter;
import app.adapter.TaggedAdapter;
import com.circlegate.roboto.RobotoCheckBox;
import com.google.android.material.textfield.TextInputLayout;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.ScrollRunnable;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.BirthdatePickerDialog;
import cz.aldetor.cpsk.dialog.PassengerReductionDialog;
import cz.aldetor.cpsk.dialog.PassengerTypeDialog;
import org.joda.time.DateTime;

public final class PassengerLineClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 7 map to fixed actions and every other value opens the
     * birthdate picker.
     */
    public final int action;
    public final ParamsPassengerLine line;

    public PassengerLineClickListener(ParamsPassengerLine paramsPassengerLine, int action) {
        this.action = action;
        this.line = paramsPassengerLine;
    }

    @Override
    public void onClick(View v) {
        Context context;
        switch (action) {
            case 0:
                ParamsPassengerLine viewPassengerLine = line;
                ((EventRouter) viewPassengerLine.listener).clearEditFocus(v);
                EventRouter viewPassengerLineListener = viewPassengerLine.listener;
                ParamsPassengerLine viewPassengerLineItem = viewPassengerLine;
                CommonDb.Passenger passenger = viewPassengerLine.passenger;
                PassengersActivity passengersActivity = (PassengersActivity) ((EventRouter) viewPassengerLineListener).target;
                // At least one passenger must remain: with two or more the passenger leaves both
                // the list and the container, otherwise an error dialog is shown and nothing is
                // removed.
                if (passengersActivity.passengers.size() > 1) {
                    passengersActivity.passengers.remove(passenger);
                    passengersActivity.passengersContainer.removeView(viewPassengerLineItem);
                    // Both button states are refreshed after the removal, once the list already
                    // holds the new count.
                    passengersActivity.updateClearButtons();
                    passengersActivity.updateAddButtonVisibility();
                    if (passengersActivity.passengers != null) {
                        // The counter shows the new size, e.g. removing one of 3 passengers shows
                        // 2.
                        passengersActivity.passengersNumberText.setText(String.valueOf(passengersActivity.passengers.size()));
                    }

                    // Child 0 is read after the removal, so when the removed row was first, the
                    // row that moved up gets the name and surname fields, hints and lines shown.
                    if (passengersActivity.isLeadPassengerRequired()) {
                        ParamsPassengerLine firstPassenger = (ParamsPassengerLine) passengersActivity.passengersContainer.getChildAt(0);
                        firstPassenger.rlName.setVisibility(View.VISIBLE);
                        firstPassenger.rlSurname.setVisibility(View.VISIBLE);
                        ((TextInputLayout) firstPassenger.findViewById(R.id.input_layout_name)).setHint(firstPassenger.getResources().getString(R.string.passengers_name_only_first_passenger));
                        ((TextInputLayout) firstPassenger.findViewById(R.id.input_layout_surname)).setHint(firstPassenger.getResources().getString(R.string.passengers_surname_only_first_passenger));
                        firstPassenger.lineBelowName.setVisibility(View.VISIBLE);
                        firstPassenger.lineBelowSurname.setVisibility(View.VISIBLE);
                    }
                } else {
                    passengersActivity.getDialogsFragment().showError(passengersActivity.getString(R.string.passengers_error_dialog_last_passengers), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
                }
                // Logged on every tap of this control, including when the removal was refused.
                passengersActivity.session.analyticsTracker.logAction("Passengers", "Passengers", "OnTap:Action", "RemovePassenger");
                return;
            case 1:
                ParamsPassengerLine viewPassengerLine1 = line;
                ((EventRouter) viewPassengerLine1.listener).clearEditFocus(v);
                PassengerTypeDialog typeDialog = new PassengerTypeDialog();
                // The chosen type comes back to this row through a TaggedAdapter with tag value
                // 12.
                typeDialog.typeChangedListener = new TaggedAdapter(viewPassengerLine1, 12);
                Bundle bundle = new Bundle();
                // The dialog receives the passenger's current type through its arguments bundle.
                bundle.putParcelable(PassengerTypeDialog.ARG_PASSENGER_TYPE, viewPassengerLine1.passenger.getPassengerType());
                typeDialog.setArguments(bundle);
                typeDialog.show(viewPassengerLine1.fragmentManager, PassengerTypeDialog.TYPE_DIALOG_TAG);
                return;
            case 2:
                ParamsPassengerLine viewPassengerLine2 = line;
                ((EventRouter) viewPassengerLine2.listener).clearEditFocus(v);
                PassengerReductionDialog reductionDialog = new PassengerReductionDialog();
                // Reduction results come back through a DelegatingAdapter wrapping this row with
                // tag value 10, and the whole passenger is passed as the argument.
                reductionDialog.passengerLineHolder = new DelegatingAdapter(viewPassengerLine2, 10);
                Bundle bundle1 = new Bundle();
                bundle1.putParcelable(PassengerReductionDialog.PASSENGER_ARG, viewPassengerLine2.passenger);
                reductionDialog.setArguments(bundle1);
                reductionDialog.show(viewPassengerLine2.fragmentManager, PassengerReductionDialog.REDUCTION_DIALOG_TAG);
                return;
            case 3:
                ParamsPassengerLine viewPassengerLine3 = line;
                ((EventRouter) viewPassengerLine3.listener).clearEditFocus(v);
                // Both the reductions set on the row and its reductionList field are reset to
                // null.
                viewPassengerLine3.setPassengerReductions(null);
                viewPassengerLine3.reductionList = null;
                return;
            case 4:
                ParamsPassengerLine viewPassengerLine4 = line;
                ((EventRouter) viewPassengerLine4.listener).clearEditFocus(v);
                // The clicked view must be the RobotoCheckBox itself, otherwise the cast throws;
                // its state after the click is copied to the passenger's first flag.
                RobotoCheckBox checkBox = (RobotoCheckBox) v;
                viewPassengerLine4.passenger.setFlagOne(checkBox.isChecked());
                return;
            case 5:
                ParamsPassengerLine viewPassengerLine5 = line;
                ((EventRouter) viewPassengerLine5.listener).clearEditFocus(v);
                // Same rule as the case above, copying the state to the passenger's second flag.
                RobotoCheckBox wheelChairCheck = (RobotoCheckBox) v;
                viewPassengerLine5.passenger.setFlagTwo(wheelChairCheck.isChecked());
                return;
            // Unlike the branches above, clearing a name field does not clear edit focus first.
            case 6:
                ParamsPassengerLine viewPassengerLine6 = line;
                viewPassengerLine6.etUserName.setText("");
                return;
            case 7:
                ParamsPassengerLine viewPassengerLine7 = line;
                viewPassengerLine7.etUserSurname.setText("");
                return;
            // Every action code below 0 or above 7 lands here.
            default:
                PassengersActivity activity = (PassengersActivity) ((EventRouter) line.listener).target;
                String TITLE_EXTRA_KEY = PassengersActivity.titleExtraKey;
                // The scroll is posted to the scroll view's message queue, so it runs after this
                // click handler returns.
                activity.scrollView.post(new ScrollRunnable(activity, v, 1));

                context = line.getContext();
                CharSequence title = context.getString(R.string.passengers_birthdate);
                DateTime birthdate = line.passenger.getProfile().getBirthdate();
                Bundle bundle2 = new Bundle();
                bundle2.putCharSequence(BirthdatePickerDialog.titleKey, title);
                // A missing birthdate is sent as 0 ms, the epoch, so the bundle always holds a
                // long value.
                bundle2.putLong(BirthdatePickerDialog.defValueKey, birthdate == null ? 0L : birthdate.getMillis());
                BirthdatePickerDialog birthdatePickerDialog = new BirthdatePickerDialog();
                birthdatePickerDialog.setArguments(bundle2);
                // The picked date comes back to this row through a TaggedAdapter2 with tag value
                // 12.
                birthdatePickerDialog.passengerLine = new TaggedAdapter2(line, 12);
                FragmentTransaction fragmentTransaction = line.fragmentManager.beginTransaction();
                fragmentTransaction.add(birthdatePickerDialog, "cz.aldetor.cpsk.dialog.o");
                // commitAllowingStateLoss lets the dialog be added even after the activity state
                // has been saved, where commit would throw; the added dialog may then be missing
                // after a restore.
                fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
