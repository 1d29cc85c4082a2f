/*
 * One click listener class serves several registration views, chosen by the action code. Codes 0,
 * 1, 2 and 5 clear the email, password, confirmation and name fields, and any unlisted code clears
 * the surname. Code 3 starts registration, and 4 handles the agreement checkbox.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;
import android.widget.CheckBox;

import cz.aldetor.cpsk.R;
import app.ui.ViewHelpers;

public final class RegistrationClickListener implements View.OnClickListener {
    public final RegistrationActivity activity;
    public final int action;

    public RegistrationClickListener(RegistrationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action)
        {
            case 0:
                activity.emailField.setText("");
                return;
            case 1:
                activity.passwordField.setText("");
                return;
            case 2:
                activity.passwordConfirmField.setText("");
                return;
            case 5:
                activity.nameField.setText("");
                return;
            // Although default sits among the cases, it only catches codes outside 0 to 5.
            default:
                activity.surnameField.setText("");
                return;
            case 3:
                activity.register();
                return;
            case 4:
                // For action 4 the clicked view must be a CheckBox. The register button and menu
                // item are enabled only when all five fields are non-empty and the box is checked.
                if ((activity.emailField.getText().length() == 0) || (activity.passwordField.getText().length() == 0) || (activity.passwordConfirmField.getText().length() == 0) || (activity.nameField.getText().length() == 0) || (activity.surnameField.getText().length() == 0) || !((CheckBox) v).isChecked()) {
                    activity.registerButton.setBackgroundResource(R.drawable.btn_disable);
                    activity.registerButton.setEnabled(false);
                    activity.registerMenuItem.setEnabled(false);
                } else {
                    activity.registerButton.setBackgroundResource(R.drawable.btn_raised_primary);
                    activity.registerButton.setEnabled(true);
                    activity.registerMenuItem.setEnabled(true);
                }
                // The keyboard is hidden after each agreement checkbox tap, whatever the outcome.
                ViewHelpers.hideKeyboard(activity, activity.agreementCheckBox);
                return;
        }
    }
}
