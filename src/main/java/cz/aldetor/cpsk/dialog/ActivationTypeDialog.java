/*
 * Asks the user to confirm activating one ticket. newInstance puts the ticket ID into the
 * arguments, and build copies it into the ticketId field. Two ActivationTypeClickListener
 * instances then read ticketId and listener from the dialog when clicked. The listener must be
 * assigned on the instance before the user taps, or activation is skipped.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;

public class ActivationTypeDialog extends b {

	public static final String TAG = ActivationTypeDialog2.class.getName() + ".ACTIVATION_TYPE_DIALOG";

	/**
	 * Assigned directly by the caller and not saved in the arguments.
	 */
	public ActivationCallback listener;
	public String ticketId;

	public static ActivationTypeDialog newInstance(String ticketId) {
		Bundle args = androidx.constraintlayout.motion.widget.StringHelpers.e("BUNDLE_TICKET_ID", ticketId);
		ActivationTypeDialog dialog = new ActivationTypeDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final a_2 build(a_2 builder,
					 Bundle savedInstanceState) {

		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		View v = getActivity().getLayoutInflater().inflate(R.layout.activate_ticket_dialog, null);
		RobotoTextView tvTitle = v.findViewById(R.id.tv_title);
		// The color resource ID from CustomApplication is resolved through ContextCompat.getColor
		// before it is applied.
		tvTitle.setTextColor(ContextCompat.getColor(getActivity(), CustomApplication.getTextPrimaryColor()));

		// ticketId is set here, not in newInstance, so it is only valid after build has run.
		this.ticketId = getArguments().getString("BUNDLE_TICKET_ID");

		BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "ActivateTicket");
		builder.d(v);
		// Index 0 makes the click call listener.onTicketActivated(ticketId), log the action and
		// dismiss.
		builder.b(R.string.activate_ticket_dialog_btn_positive, new ActivationTypeClickListener(this, 0));
		// Index 1 only dismisses.
		builder.a(R.string.activate_ticket_dialog_btn_negative, new ActivationTypeClickListener(this, 1));
		return builder;
	}
}
