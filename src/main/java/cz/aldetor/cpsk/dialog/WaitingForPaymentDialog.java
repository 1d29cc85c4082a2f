/*
 * Shown while a payment is pending, this dialog has a status text and check, continue and stop
 * views. Each view is wired to PaymentDialogClickListener with codes 0, 1 and 2. continueMode
 * decides whether the check view or the continue view is visible, and updateStatusText chooses
 * among three status messages. Both setters store their value even before the views exist, and
 * build reapplies the stored state once it has inflated the layout.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.GlobalLayoutHandler;
import cz.aldetor.cpsk.common.CustomApplication;

public class WaitingForPaymentDialog extends eu.inmite.android.lib.dialogs.b {
	public RobotoTextView statusText;
	public RobotoTextView checkPaymentView;
	public RobotoTextView continuePaymentView;
	public RobotoTextView stopPaymentView;
	public View contentView;

	public boolean oneClick;
	public boolean paymentInCustomTabs;

	public boolean continueMode;

	/**
	 * Returns whichever of the check and continue views continueMode makes visible.
	 */
	public final RobotoTextView getActiveButton() {
		if (continueMode) {
			return continuePaymentView;
		} else {
			return checkPaymentView;
		}
	}

	public final void setContinueMode(boolean continueMode) {
		this.continueMode = continueMode;

		// Before build the views are null and only the flag is stored. build later calls this
		// again to apply it.
		if (checkPaymentView != null && continuePaymentView != null) {
			checkPaymentView.setVisibility(continueMode ? View.GONE : View.VISIBLE);
			continuePaymentView.setVisibility(!continueMode ? View.GONE : View.VISIBLE);
		}
	}

	public final void updateStatusText(boolean paymentInCustomTabs) {
		this.paymentInCustomTabs = paymentInCustomTabs;

		if (statusText != null && checkPaymentView != null) {
			// oneClick takes precedence. For example, with oneClick false and paymentInCustomTabs
			// true, the status reads the payment gateway message.
			statusText.setText(oneClick ? R.string.payment_dialog_payment_in_progress :
					(paymentInCustomTabs ? R.string.payment_dialog_finish_in_payment_gateway :
							R.string.payment_dialog_finish_in_browser));
		}
	}

	@Override
	public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder,
													  Bundle savedInstanceState) {
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		Bundle args = getArguments();

		// Both flags come from the arguments, while continueMode keeps whatever value was set
		// before build.
		oneClick = args.getBoolean("oneClick");
		paymentInCustomTabs = args.getBoolean("paymentInCustomTabs");

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		contentView = layoutInflater.inflate(R.layout.waiting_for_payment_dialog, null, false);

		statusText = (RobotoTextView) contentView.findViewById(R.id.tv_waiting);
		checkPaymentView = (RobotoTextView) contentView.findViewById(R.id.tv_check_payment);
		continuePaymentView = (RobotoTextView) contentView.findViewById(R.id.tv_continue_payment);
		stopPaymentView = (RobotoTextView) contentView.findViewById(R.id.tv_stop_payment);

		updateStatusText(paymentInCustomTabs);

		setContinueMode(continueMode);

		checkPaymentView.setOnClickListener(new PaymentDialogClickListener(this, 0));
		continuePaymentView.setOnClickListener(new PaymentDialogClickListener(this, 1));
		stopPaymentView.setOnClickListener(new PaymentDialogClickListener(this, 2));

		builder.d(contentView);

		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutHandler(this, 6));

		// Only in oneClick mode is the stop view enabled and given the dialog button colour.
		// Otherwise it keeps its layout state.
		if (oneClick) {
			stopPaymentView.setEnabled(true);
			stopPaymentView.setTextColor(getResources().getColor(CustomApplication.getDialogButtonColor()));
		}

		return builder;
	}

}
