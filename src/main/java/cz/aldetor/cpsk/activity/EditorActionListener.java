/*
 * Handles the keyboard action on the last text field of several forms: on Done it clears focus
 * from one field of the host and hides the soft keyboard. The mode fixed at construction decides
 * the type target is cast to: 0 account screen, 1 login, 2 registration, 3 ticket payment, and any
 * other value a passenger line view.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cz.aldetor.cpsk.view.ParamsPassengerLine;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public EditorActionListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // No branch checks the type before casting, so a target that does not match its mode
        // throws ClassCastException on the first editor action.
        switch (mode) {
            case 0:
                AccountActivity activity0 = (AccountActivity) target;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity0.surnameField.clearFocus();
                    InputMethodManager imm = (InputMethodManager) activity0.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The window token comes from the view that fired the action, not from the
                    // field whose focus was cleared.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false reports the action as not consumed, so the platform still runs
                // its default handling after focus and keyboard are dealt with.
                return false;
            case 1:
                LoginActivity activity1 = (LoginActivity) target;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity1.etPassword.clearFocus();
                    InputMethodManager imm = (InputMethodManager) activity1.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            case 2:
                RegistrationActivity activity = (RegistrationActivity) target;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.surnameField.clearFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            case 3:
                TicketPaymentActivity activity3 = (TicketPaymentActivity) target;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity3.etUserEmail.clearFocus();
                    InputMethodManager imm = (InputMethodManager) activity3.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            default:
                // The passenger line is a view, not an activity, so the input method service is
                // looked up through its context.
                ParamsPassengerLine view4 = (ParamsPassengerLine) target;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    view4.etUserSurname.clearFocus();
                    InputMethodManager imm = (InputMethodManager) view4.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
        }
    }
}
