/*
 * Makes a terms link inside a text clickable and colors it. The type given at construction tells
 * which owner the Object field holds, and it must match, or the casts throw ClassCastException.
 * Types 0 (RegistrationActivity) and 1 (TicketPaymentActivity) hide the keyboard and open their
 * conditions page in WebActivity. Any other type treats the owner as BatteryOptimizationDialog and
 * opens a HelpActivity page.
 */
package cz.aldetor.cpsk.activity;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.dialog.BatteryOptimizationDialog;
import app.log.CommonUtils;
import app.ui.ViewHelpers;

public final class TermsClickableSpan extends ClickableSpan {
    // Selects the owner type: registration, payment or the dialog.
    public final int type;
    /**
     * Either an activity or a dialog fragment; it is typed as Object so one span class serves all
     * three owners.
     */
    public final Object owner;

    public TermsClickableSpan(Object owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                RegistrationActivity registrationActivity = (RegistrationActivity) this.owner;
                // Any failure while opening the page is caught, reported with its cause and shown
                // as a generic error toast, so the exception does not leave onClick.
                try {
                    ViewHelpers.hideKeyboard(registrationActivity, registrationActivity.agreementText);
                    String string = registrationActivity.getResources().getString(R.string.register_conditions_screen_title);
                    registrationActivity.startActivity(WebActivity.createIntent(registrationActivity, RegistrationActivity.conditionsUrl, string, true, "", "RegistrationTermsAndConditions"));
                } catch (Exception e) {
                    CommonUtils.reportErrorWithCause("RegistrationActivity", "Failed to open terms and conditions.", e);
                    registrationActivity.makeToastWithResId(registrationActivity, R.string.err_unknown_error, 1).show();
                }
                return;
            case 1:
                TicketPaymentActivity ticketPaymentActivity = (TicketPaymentActivity) this.owner;
                try {
                    ViewHelpers.hideKeyboard(ticketPaymentActivity, ticketPaymentActivity.tvAgreement);
                    String string2 = ticketPaymentActivity.getResources().getString(R.string.payment_conditions_screen_title);
                    ticketPaymentActivity.startActivity(WebActivity.createIntent(ticketPaymentActivity, TicketPaymentActivity.conditionsUrl, string2, true, "", "PaymentTermsAndConditions"));
                } catch (Exception e2) {
                    CommonUtils.reportErrorWithCause("TicketPaymentActivity", "Failed to open payment conditions.", e2);
                    ticketPaymentActivity.makeToastWithResId(ticketPaymentActivity, R.string.err_unknown_error, 1).show();
                }
                return;
            default:
                // The help page is started from the dialog fragment itself, using its host
                // activity as the intent context.
                Fragment fragment = (BatteryOptimizationDialog) this.owner;
                fragment.startActivity(HelpActivity.createIntent(fragment.getActivity(), "podminkypouziti"));
                return;
        }
    }

    @Override // android.text.style.ClickableSpan
    public final void updateDrawState(TextPaint textPaint) {
        switch (this.type) {
            case 0:
                // super.updateDrawState runs first so the link keeps ClickableSpan's default
                // styling, and only the color is overridden afterwards.
                super.updateDrawState(textPaint);
                textPaint.setColor(((RegistrationActivity) this.owner).getResources().getColor(R.color.primary_normal));
                return;
            case 1:
                super.updateDrawState(textPaint);
                TicketPaymentActivity ticketPaymentActivity = (TicketPaymentActivity) this.owner;
                // Unlike the other two owners, the payment screen takes its link color from the
                // color resource held in primaryColorValue.resourceId.
                textPaint.setColor(ticketPaymentActivity.getResources().getColor(ticketPaymentActivity.primaryColorValue.resourceId));
                return;
            default:
                super.updateDrawState(textPaint);
                textPaint.setColor(((BatteryOptimizationDialog) this.owner).requireActivity().getResources().getColor(R.color.primary_normal));
                return;
        }
    }
}
