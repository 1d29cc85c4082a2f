/*
 * Click handler for the passengers screen, with its action fixed at construction. Action 0 submits
 * the passengers, 1 saves the names and closes, and any other value appends a new passenger row.
 * Each branch reads and updates state owned by PassengersActivity, such as the passenger list, the
 * container of rows and the last tap time.
 */
package cz.aldetor.cpsk.activity;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;

import app.adapter.EventRouter;
import app.callback.ListUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.view.ParamsPassengerLine;

public final class PassengersClickListener implements View.OnClickListener {
    public final PassengersActivity activity;
    public final int action;

    public PassengersClickListener(final PassengersActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        switch (action) {
            case 0:
                // Taps within 1000 ms of the last accepted submit are dropped; for example, after
                // an accepted tap at 1000 ms, a tap at 1500 ms is ignored and one at 2100 ms goes
                // ahead.
                if (SystemClock.elapsedRealtime() - activity.lastTapTime < 1000) {
                    return;
                }
                // A zero handle shows a generic error dialog instead of submitting, and
                // lastTapTime is not updated, so a retry is not throttled.
                if (activity.handle == 0) {
                    activity.errorDialogs.showFragment(DialogsFragment.ErrorMsgDialog.newInstance(
                            activity.getString(R.string.err_unknown_error),
                            false,
                            CustomApplication.getTextPrimaryColor(),
                            CustomApplication.getDialogButtonColor(),
                            CustomApplication.getDialogBackgroundColor(),
                            CustomApplication.getSecondaryColor()));
                } else {
                    activity.lastTapTime = SystemClock.elapsedRealtime();
                    activity.clearFocusOnEditText(v);

                    // Whether this is the return ticket decides which connection is asked if
                    // alternative offers can be shown, and that answer is passed to
                    // submitPassengers.
                    activity.submitPassengers(
                            activity.backTicket
                                    ? activity.ticket.getReturnConnection().canShowAlternativeOffers()
                                    : activity.ticket.getOutboundConnection().canShowAlternativeOffers()
                    );
                }
                break;
            case 1:
                activity.savePassengerNames();
                activity.finish();
                break;
            default:
                // Once the list holds maxPassengers entries, the add tap does nothing.
                if (activity.passengers.size() >= activity.maxPassengers)
                    return;
                final CommonDb.Passenger newPassenger = activity.createPassenger(null);
                activity.passengers.add(newPassenger);
                final EventRouter eventRouter = new EventRouter(activity, 5);
                final LayoutInflater layoutInflater = LayoutInflater.from(activity.passengersContainer.getContext());
                CommonDb.Passenger passenger;
                passenger = (CommonDb.Passenger) ListUtils.getItem(activity.passengers, 1);

                // The row is inflated without being attached (false) and is added to the container
                // explicitly below.
                final ParamsPassengerLine item = (ParamsPassengerLine) layoutInflater.inflate(R.layout.passenger_item, activity.passengersContainer, false);
                item.setParam(
                        passenger,
                        eventRouter,
                        activity.fragmentManager,
                        true,
                        activity.isNameRequired(),
                        activity.isBirthdateRequired(),
                        activity.isPassengerIdRequired(),
                        activity.isReductionSelectable(),
                        false,
                        activity.textPrimaryColor.resourceId,
                        false
                );
                activity.passengersContainer.addView(item);

                // ScrollRunnable runs on the scroll view 400 ms later, after the new row has been
                // added to the container.
                activity.scrollView.postDelayed(new ScrollRunnable(activity, item, 1), 400);
                activity.updateAddButtonVisibility();
                activity.updateClearButtons();
                activity.clearFocusOnEditText(v);
                // The counter text shows the list size after the add.
                if (activity.passengers != null) {
                    activity.passengersNumberText.setText(String.valueOf(activity.passengers.size()));
                }
                activity.session.analyticsTracker.logAction(
                        "Passengers",
                        "Passengers",
                        "OnTap:Action",
                        "AddPassenger"
                );
                break;
        }
    }
}
