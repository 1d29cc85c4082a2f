/*
 * When run, puts the saved passenger first name back into TicketPaymentActivity's name field and
 * colours it by whether the arguments mark it as autofilled.
 */
package cz.aldetor.cpsk.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;

public final class TicketPaymentRestoreRunnable implements Runnable {
    public final TicketPaymentActivity activity;
    public final Bundle args;
    public final TicketPaymentActivity.SavedState savedState;


    public TicketPaymentRestoreRunnable(TicketPaymentActivity ticketPaymentActivity, TicketPaymentActivity.SavedState savedState, Bundle bundle) {
        this.activity = ticketPaymentActivity;
        this.savedState = savedState;
        this.args = bundle;
    }

    @Override
    public final void run() {
        TicketPaymentActivity ticketPaymentActivity = this.activity;
        ticketPaymentActivity.etUserName.setText(this.savedState.name);
        // When IS_FROM_AUTOFILL is true the text gets the secondary colour; otherwise it gets the
        // activity's primary text colour resource.
        this.activity.etUserName.setTextColor(ContextCompat.getColor(this.activity, this.args.getBoolean("IS_FROM_AUTOFILL") ? R.color.text_secondary_light : this.activity.textPrimaryColorValue.resourceId));
        TicketPaymentActivity ticketPaymentActivity2 = this.activity;
        // The cursor is moved to the end of the restored text, so further typing appends to it.
        ticketPaymentActivity2.etUserName.setSelection(ticketPaymentActivity2.etUserName.getText().length());
    }
}
