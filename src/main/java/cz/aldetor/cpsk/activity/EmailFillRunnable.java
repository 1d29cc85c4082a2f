/*
 * Fills the payment form's email field from the saved state as a deferred task. The text colour
 * depends on whether the bundle marks the value as autofilled, and the cursor goes after the last
 * character.
 */
package cz.aldetor.cpsk.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;

public final class EmailFillRunnable implements Runnable {
    public final TicketPaymentActivity activity;
    public final TicketPaymentActivity.SavedState savedState;
    public final Bundle bundle;

    public EmailFillRunnable(TicketPaymentActivity activity,
                      TicketPaymentActivity.SavedState savedState, Bundle bundle) {
        this.activity = activity;
        this.savedState = savedState;
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        activity.etUserEmail.setText(savedState.email);
        // If IS_FROM_AUTOFILL is true, the secondary light colour is used. If it is false or
        // absent, where getBoolean returns false, the activity's primary text colour resource is
        // used.
        activity.etUserEmail.setTextColor(ContextCompat.getColor(activity, bundle.getBoolean("IS_FROM_AUTOFILL") ? R.color.text_secondary_light : activity.textPrimaryColorValue.resourceId));
        activity.etUserEmail.setSelection(activity.etUserEmail.getText().length());
    }
}
