/*
 * Updates the clear button of one TicketPaymentActivity field on each edit; type 0 is e-mail, 1 is
 * phone, 2 is name and any other value is surname. Only onTextChanged does work, and the other
 * callbacks and private helpers are empty.
 */
package cz.aldetor.cpsk.activity;

import android.text.Editable;
import android.text.TextWatcher;

public final class TicketFieldWatcher implements TextWatcher {
    // Selects which payment form field this watcher handles.
    public final int type;
    /**
     * Activity that owns the fields, the clear buttons and the fieldsFilled flag read here.
     */
    public final TicketPaymentActivity activity;

    public TicketFieldWatcher(TicketPaymentActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    private final void afterEmailChanged(Editable editable) {}

    private final void afterPhoneChanged(Editable editable) {}

    private final void afterNameChanged(Editable editable) {}

    private final void afterSurnameChanged(Editable editable) {}

    private final void beforeEmailChanged(int i, int i1, int i2, CharSequence sequence) {}

    private final void beforePhoneChanged(int i, int i1, int i2, CharSequence sequence) {}

    private final void beforeNameChanged(int i, int i1, int i2, CharSequence sequence) {}

    private final void beforeSurnameChanged(int i, int i1, int i2, CharSequence sequence) {}

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.type;
        // i5 starts as 0 (View.VISIBLE) and becomes 8 (View.GONE) when any hiding condition holds.
        int i5 = 0;
        if (i4 == 0) {
            TicketPaymentActivity ticketPaymentActivity = this.activity;
            // The button shows only when the field has text, holds focus and fieldsFilled is
            // false. For example, setting text into an unfocused field leaves the button hidden,
            // while typing "a" into the focused, empty e-mail field shows it.
            // TicketAutoCompleteFocusListener clears fieldsFilled on focus.
            if (charSequence.length() == 0 || !ticketPaymentActivity.etUserEmail.hasFocus() || ticketPaymentActivity.fieldsFilled) {
                i5 = 8;
            }
            ticketPaymentActivity.btnClearEmail.setVisibility(i5);
        } else if (i4 == 1) {
            TicketPaymentActivity ticketPaymentActivity2 = this.activity;
            if (charSequence.length() == 0 || !ticketPaymentActivity2.etUserPhone.hasFocus() || ticketPaymentActivity2.fieldsFilled) {
                i5 = 8;
            }
            ticketPaymentActivity2.btnClearPhone.setVisibility(i5);
        } else if (i4 == 2) {
            TicketPaymentActivity ticketPaymentActivity3 = this.activity;
            if (charSequence.length() == 0 || !ticketPaymentActivity3.etUserName.hasFocus() || ticketPaymentActivity3.fieldsFilled) {
                i5 = 8;
            }
            ticketPaymentActivity3.btnClearName.setVisibility(i5);
        } else {
            TicketPaymentActivity ticketPaymentActivity4 = this.activity;
            if (charSequence.length() == 0 || !ticketPaymentActivity4.etUserSurname.hasFocus() || ticketPaymentActivity4.fieldsFilled) {
                i5 = 8;
            }
            ticketPaymentActivity4.btnClearSurname.setVisibility(i5);
        }
    }
}
