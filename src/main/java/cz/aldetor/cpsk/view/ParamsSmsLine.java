/*
 * Shows one SMS ticket's fields in text views and keeps the bound ticket, which getParam hands
 * back cast to whatever type the caller asks for.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util3.AppUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.cpp.CppSMSTickets;

/**
 * Row showing one SMS ticket's name, remark, price, and the number and text of its SMS. Views are
 * bound in onFinishInflate, so setParam must come after inflation.
 */
public class ParamsSmsLine extends LinearLayout {

	public TextView tvName;
	public TextView tvRemark;
	public TextView tvPrice;
	public TextView tvNumber;
	public TextView tvText;

	/**
	 * Last ticket bound by setParam; null until the first call.
	 */
	public CppSMSTickets.CppSMSTicket ticket;

	public ParamsSmsLine(Context context) {
		super(context);
	}

	public ParamsSmsLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The cast is unchecked: the caller picks T, and a mismatch shows up as a ClassCastException
	 * where the result is used.
	 */
	public <T extends CppSMSTickets.CppSMSTicket> T getParam() {
		return (T) ticket;
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();

		tvName = (TextView) findViewById(R.id.tvName);
		tvRemark = (TextView) findViewById(R.id.tvRemark);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvNumber = (TextView) findViewById(R.id.tvNumber);
		tvText = (TextView) findViewById(R.id.tvText);
	}

	public <T extends CppSMSTickets.CppSMSTicket> void setParam(T smsTic) {
		// Binding a ticket equal to the current one, as AppUtils.objectsEqual decides, leaves
		// every view untouched.
		if (!AppUtils.objectsEqual(this.ticket, smsTic)) {
			ticket = smsTic;

			tvName.setText(ticket.getName());

			// An empty remark hides its view. A non-empty one is set and made visible again,
			// because an earlier ticket may have hidden it.
			if (ticket.getRemark().equals("")) {
				tvRemark.setVisibility(View.GONE);
			} else {
				tvRemark.setText(ticket.getRemark());
				tvRemark.setVisibility(View.VISIBLE);
			}

			tvPrice.setText(ticket.getPrice());
			// The number and the message text are inserted into format strings from resources.
			tvNumber.setText(getContext().getString(R.string.sms_ticket_number, ticket.getNumber()));
			tvText.setText(getContext().getString(R.string.sms_ticket_text, ticket.getMessageText()));
		}
	}
}
