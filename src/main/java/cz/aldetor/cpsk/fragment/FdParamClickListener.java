/*
 * Dispatches taps on the departure-search form of FdParamFragment by the index fixed at
 * construction. Index 0 calls startAcActivity with empty strings, 1 opens AcMapActivity for the
 * start point, 2 shows the date-time dialog, 3 resets the time to TimeConstants.EPOCH, and every
 * other index runs searchDepartures. All state is read from the fragment: dateTime, isDeparture,
 * from and session. Cases 2 and 3 also log the tap to the analytics tracker.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.AcMapActivity;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses;
import cz.aldetor.cpsk.dialog.DateTimePickerDialog;
import app.log.TimeConstants;

/**
 * Click handler for the views of {@link FdParamFragment}, selected by index.
 */
public final class FdParamClickListener implements View.OnClickListener {

	public final int action;

	public final FdParamFragment fragment;

	public FdParamClickListener(FdParamFragment param, int action) {
		this.action = action;
		fragment = param;
	}

	@Override
	public final void onClick(View vw) {
		int action = this.action;
		switch (action) {
		case 0:
			fragment.startAcActivity(0, "", "");
			break;
		case 2: {
			// EPOCH serves as the "no time chosen" value, so the dialog gets null instead of it;
			// any other dateTime is passed through as the initial value.
			DialogFragment dateTimePickerDialog = DateTimePickerDialog.newInstance(
					fragment.getString(R.string.date_and_time),
					TimeConstants.EPOCH.equals(fragment.dateTime) ? null : fragment.dateTime,
					fragment.isDeparture);
			// The result listener is registered before show so the KEY_DATETIME_PICKER_DIALOG
			// result reaches the fragment. Tying it to mainActivity as lifecycle owner means
			// results are delivered only while that owner is at least started.
			fragment.requireActivity().getSupportFragmentManager().setFragmentResultListener(
					"KEY_DATETIME_PICKER_DIALOG", fragment.mainActivity, fragment);
			dateTimePickerDialog.show(fragment.requireActivity().getSupportFragmentManager(),
					"cz.aldetor.cpsk.dialog.j0");
			fragment.session.analyticsTracker.logAction("Departures",
					"Departures", "OnTap:DateTime",
					"DepartureTime");
			break;
		}
		case 3:
			// Case 3 stores EPOCH, the same value case 2 maps to null when it opens the dialog.
			fragment.updateDateTimeLabel(true,
					TimeConstants.EPOCH, false);
			fragment.session.analyticsTracker.logAction("Departures",
					"Departures", "OnTap:DateTime",
					"DepartureTimeClear");
			break;
		case 1: {
			AcMapActivity.AcMapActivityParam acMapParam = new AcMapActivity.AcMapActivityParam(
					new CppAcAlgClasses.CppAcAlgId(fragment.session.getSettings().getCombId()),
					true, true, fragment.getString(R.string.fj_param_from),
					fragment.from.getCompoundName(), false);
			Context context = fragment.session.context;
			// The picked place comes back through the fragment's onActivityResult under request
			// code 1004.
			fragment.startActivityForResult(new Intent(
					context, AcMapActivity.class).putExtra(
							"cz.aldetor.cpsk.activity.AcMapActivity", acMapParam), 1004);
			break;
		}
		default:
			// Any index other than 0 to 3 falls here, so an unhandled new index silently starts a
			// search.
			fragment.searchDepartures();
			break;
		}
	}
}
