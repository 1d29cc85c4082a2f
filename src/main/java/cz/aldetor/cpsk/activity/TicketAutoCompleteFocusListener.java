/*
 * Prepares TicketPaymentActivity's e-mail field (type 0) or phone field (any other type) when it
 * gains or loses focus. Losing focus only hides the clear button. Gaining focus makes the field
 * the dropdownField, resets its text color and the fill flags, and, if no popup is open, reloads
 * passenger suggestions and posts a ConnectionRunnable.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;
import android.widget.EditText;

import app.connect.ConnectionRunnable;
import cz.aldetor.cpsk.R;

public final class TicketAutoCompleteFocusListener implements View.OnFocusChangeListener {
    // 0 handles the e-mail field, anything else the phone field.
    public final int type;
    public final TicketPaymentActivity activity;

    public TicketAutoCompleteFocusListener(TicketPaymentActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        // i holds a visibility value: 0 is View.VISIBLE, and it becomes 8 (View.GONE) for an empty
        // field. For example, focusing an empty e-mail field keeps its clear button hidden.
        int i = 0;
        if (this.type == 0) {
            TicketPaymentActivity ticketPaymentActivity = this.activity;
            if (!z) {
                ticketPaymentActivity.btnClearEmail.setVisibility(8);
                return;
            }
            ticketPaymentActivity.dropdownField = ticketPaymentActivity.etUserEmail;
            if (ticketPaymentActivity.etUserEmail.length() <= 0) {
                i = 8;
            }
            ticketPaymentActivity.btnClearEmail.setVisibility(i);
            ticketPaymentActivity.etUserEmail.setTextColor(ticketPaymentActivity.getResources().getColor(ticketPaymentActivity.textPrimaryColorValue.resourceId));
            // Clearing fieldsFilled lets TicketFieldWatcher show clear buttons again, since it
            // hides them while that flag is set.
            ticketPaymentActivity.isFromAutoFill = false;
            ticketPaymentActivity.fieldsFilled = false;
            if (!ticketPaymentActivity.etUserEmail.isPopupShowing()) {
                ticketPaymentActivity.setupPassengerAdapters(ticketPaymentActivity.appContext.getSettings().getPassengerNames().getNames());
                // The dropdown height is derived from the number of saved passenger names and
                // applied only when positive; zero or a negative result keeps the current height.
                int keyboardOffset = ticketPaymentActivity.getDropdownMaxHeight(ticketPaymentActivity.appContext.getSettings().getPassengerNames().getNames().size());
                if (keyboardOffset > 0) {
                    ticketPaymentActivity.etUserEmail.setDropDownHeight(keyboardOffset);
                }
                // View.post defers the runnable until the current focus event has finished on the
                // UI thread.
                ticketPaymentActivity.etUserEmail.post(new ConnectionRunnable(this, 23));
                return;
            }
            return;
        }
        TicketPaymentActivity ticketPaymentActivity2 = this.activity;
        if (!z) {
            ticketPaymentActivity2.btnClearPhone.setVisibility(8);
            return;
        }
        ticketPaymentActivity2.dropdownField = ticketPaymentActivity2.etUserPhone;
        if (ticketPaymentActivity2.etUserPhone.length() <= 0) {
            i = 8;
        }
        ticketPaymentActivity2.btnClearPhone.setVisibility(i);
        ticketPaymentActivity2.etUserPhone.setTextColor(ticketPaymentActivity2.getResources().getColor(ticketPaymentActivity2.textPrimaryColorValue.resourceId));
        ticketPaymentActivity2.isFromAutoFill = false;
        ticketPaymentActivity2.fieldsFilled = false;
        if (!ticketPaymentActivity2.etUserPhone.isPopupShowing()) {
            ticketPaymentActivity2.setupPassengerAdapters(ticketPaymentActivity2.appContext.getSettings().getPassengerNames().getNames());
            int keyboardOffset2 = ticketPaymentActivity2.getDropdownMaxHeight(ticketPaymentActivity2.appContext.getSettings().getPassengerNames().getNames().size());
            if (keyboardOffset2 > 0) {
                ticketPaymentActivity2.etUserPhone.setDropDownHeight(keyboardOffset2);
            }
            ticketPaymentActivity2.etUserPhone.post(new ConnectionRunnable(this, 24));
        }
        // Prefill the country calling code into an empty phone field.
        if (ticketPaymentActivity2.etUserPhone.getText().toString().isEmpty()) {
            ticketPaymentActivity2.etUserPhone.setText(ticketPaymentActivity2.getString(R.string.payment_phone_code));
            EditText editText = ticketPaymentActivity2.etUserPhone;
            // Moving the cursor to the end lets typing continue after the code. This prefill runs
            // on every focus gain of an empty phone field, even when the popup was already
            // showing.
            editText.setSelection(editText.getText().length());
        }
    }
}
