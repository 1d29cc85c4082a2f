/*
 * Builds a yes/no confirmation for refunding a ticket. It reads the refund info, a back-price
 * warning flag and the paid price from the arguments. If the info has no refund message, it shows
 * the price, expenses and refund amount; otherwise it hides the price block and shows the message.
 * Yes and No go to DialogButtonClickListener with codes 0 and 1, and cancelling reports false to
 * the activity's ResultCallback.
 */
package cz.aldetor.cpsk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;
import app.util3.AppUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.esws.EswsTicket;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class RefundTicketStartDialog extends b {
	public static final String refundTicketInfoKey = RefundTicketStartDialog.class.getName() + ".BUNDLE_TITLE";

	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.refund_ticket);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		final Bundle args = getArguments();
		EswsTicket.EswsRefundTicketInfo refundTicketInfo = args.getParcelable(refundTicketInfoKey);
		// Missing keys give false and 0.
		boolean isRefundBackPrice = args.getBoolean("back_price_warning");
		int price = args.getInt("price");

		BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "RefundTicketStart");

		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.refund_ticket_start_dialog, null, false);
		RobotoTextView tvBackPriceWarning = layout.findViewById(R.id.tv_refund_back_price_warning);
		TextView tvPrice = layout.findViewById(R.id.tv_price);
		TextView tvExpenses = layout.findViewById(R.id.tv_annul_term);
		TextView tvRefundPrice = layout.findViewById(R.id.tv_refund_price);
		RobotoTextView refundMessageTxt = layout.findViewById(R.id.tv_refund_message);


		// Without refund info, the layout keeps its default texts and visibility.
		if (refundTicketInfo != null) {
			tvBackPriceWarning.setVisibility(isRefundBackPrice ? View.VISIBLE : View.GONE);

			// getRefundMessage must be non-null here; an empty message selects the price
			// breakdown.
			if (refundTicketInfo.getRefundMessage().isEmpty()) {
				String priceStr = AppUtils.formatPrice(price, refundTicketInfo.getCurrency(), -1, getContext(), false);
				// Expenses are the price minus the refund; for example, price 500 and refund 350
				// give 150, all in the refund info's currency.
				String expensesStr = AppUtils.formatPrice(price - refundTicketInfo.getRefund(), refundTicketInfo.getCurrency(), -1, getContext(), false);
				String refundStr = AppUtils.formatPrice(refundTicketInfo.getRefund(), refundTicketInfo.getCurrency(), -1, getContext(), false);
				tvPrice.setText(priceStr);
				tvExpenses.setText(expensesStr);
				tvRefundPrice.setText(refundStr);
			} else {
				layout.findViewById(R.id.ll_refund_prices).setVisibility(View.GONE);
				refundMessageTxt.setVisibility(View.VISIBLE);
				refundMessageTxt.setText(refundTicketInfo.getRefundMessage());
			}
		}


		builder.d(layout);

		builder.b(R.string.yes, new DialogButtonClickListener(this, 0));
		builder.a(R.string.no, new DialogButtonClickListener(this, 1));

		return builder;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// After the base handling, it dismisses explicitly and then notifies the host. The
		// activity must implement ResultCallback, or the cast throws.
		dismiss();

		((ResultCallback) getActivity()).onResult(false);
	}
}
