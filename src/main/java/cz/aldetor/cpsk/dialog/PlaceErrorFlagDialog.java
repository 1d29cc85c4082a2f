/*
 * Shows a fixed error message about the place error flag on the ticket summary, with an OK button
 * that only dismisses the dialog.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class PlaceErrorFlagDialog extends b {

	public static final String TAG = PlaceErrorFlagDialog.class.getName() + ".CLASS_DIALOG";

	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.tickets_summary_place_error_flag_dialog_title);
		builder.t = CustomApplication.getDialogTitleColor();
		builder.r = CustomApplication.getDialogAccentColor();
		builder.s = CustomApplication.getDialogButtonColor();

		View pView = getActivity().getLayoutInflater().inflate(R.layout.place_error_flag_dialog, null);
		((RobotoTextView)pView.findViewById(R.id.text_error_message)).setText(R.string.tickets_error_place_error_flag_set);
		// The arguments must hold an Integer under this key: a missing value makes the unboxing
		// throw NullPointerException, and any other type throws ClassCastException.
		int placeError = (Integer) getArguments().get(TicketSummaryActivity.BUNDLE_PLACE_ERROR_FLAG_DIALOG);
		builder.d(pView);

		builder.b(R.string.passengers_dialog_ok, v -> dismiss());

		return builder;
	}
}
