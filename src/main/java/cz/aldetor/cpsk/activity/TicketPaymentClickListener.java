/*
 * Click handler for the ticket payment form. Codes 1 to 3 clear the name, surname and email
 * fields, 0 forwards the click to the agreement checkbox, and any other code clears the phone
 * field.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class TicketPaymentClickListener implements View.OnClickListener {
    public final TicketPaymentActivity activity;
    public final int action;

    public TicketPaymentClickListener(TicketPaymentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 1: {
                activity.etUserName
                        .setText("");
                break;
            }
            case 2: {
                activity.etUserSurname
                        .setText("");
                break;
            }
            case 3: {
                activity.etUserEmail
                        .setText("");
                break;
            }
            default: {
                activity.etUserPhone
                        .setText("");
                break;
            }
            case 0: {
                // performClick toggles the checkbox and runs its own click listener, as if the
                // user had tapped it.
                activity.chbAgreement.performClick();
                break;
            }
        }
    }
}
