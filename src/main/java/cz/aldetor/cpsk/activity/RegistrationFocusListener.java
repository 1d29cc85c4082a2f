/*
 * Shows each registration field's clear button only while that field has focus and contains text.
 * The action code picks the pair: 0 email, 1 password, 2 confirmation, 3 name, and anything else
 * surname. Losing focus always hides the button.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class RegistrationFocusListener implements View.OnFocusChangeListener {

    public final RegistrationActivity activity;
    public final int action;


    public RegistrationFocusListener(RegistrationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // GONE rather than INVISIBLE, so a hidden clear button takes no space in the layout.
        int visibility = View.GONE;
        switch (action) {
            case 0:
                if (!hasFocus) {
                    activity.clearEmailButton.setVisibility(visibility);
                } else {
                    // Visibility is decided once, when focus arrives; this listener does not react
                    // to later typing in the field.
                    activity.clearEmailButton.setVisibility(activity.emailField.length() > 0 ? View.VISIBLE : visibility);
                }
                return;
            case 1:
                if (!hasFocus) {
                    activity.clearPasswordButton.setVisibility(visibility);
                } else {
                    activity.clearPasswordButton.setVisibility(activity.passwordField.length() > 0 ? View.VISIBLE : visibility);
                }
                return;
            case 2:
                if (!hasFocus) {
                    activity.clearPasswordConfirmButton.setVisibility(visibility);
                } else {
                    activity.clearPasswordConfirmButton.setVisibility(activity.passwordConfirmField.length() > 0 ? View.VISIBLE : visibility);
                }
                return;
            case 3:
                if (!hasFocus) {
                    activity.clearNameButton.setVisibility(visibility);
                } else {
                    activity.clearNameButton.setVisibility(activity.nameField.length() > 0 ? View.VISIBLE : visibility);
                }
                return;
            // Action 4 and any other unlisted code land here.
            default:
                if (!hasFocus) {
                    activity.clearSurnameButton.setVisibility(visibility);
                } else {
                    activity.clearSurnameButton.setVisibility(activity.surnameField.length() > 0 ? View.VISIBLE : visibility);
                }
                return;
        }
    }
}
