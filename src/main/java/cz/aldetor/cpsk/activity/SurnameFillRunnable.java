/*
 * Fills the payment form's surname field from the saved state as a deferred task. The text colour
 * depends on whether the bundle marks the value as autofilled, and the cursor goes after the text.
 */
package cz.aldetor.cpsk.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;

public final class SurnameFillRunnable implements Runnable {
    public final TicketPaymentActivity activity;
    public final TicketPaymentActivity.SavedState savedState;
    public final Bundle bundle;

    public SurnameFillRunnable(TicketPaymentActivity activity,
                        TicketPaymentActivity.SavedState savedState, Bundle bundle) {
        this.activity = activity;
        this.savedState = savedState;
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        activity.etUserSurname.setText(savedState.surname);
        activity.etUserSurname.setTextColor(ContextCompat.getColor(activity, bundle.getBoolean("IS_FROM_AUTOFILL") ? R.color.text_secondary_light : activity.textPrimaryColorValue.resourceId));
        // Setting the selection at the text length puts a bare cursor at the end. For an empty
        // surname that position is 0.
        activity.etUserSurname.setSelection(activity.etUserSurname.getText().length());
    }
}
