/*
 * Clears one text field of the account screen when its clear button is tapped, with the field
 * chosen by the index given at construction; index 3 instead submits the account changes.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class AccountClearClickListener implements View.OnClickListener {

    public final int index;
    public final AccountActivity activity;

    public AccountClearClickListener(AccountActivity accountActivity, int i) {
        this.index = i;
        this.activity = accountActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Index meanings here are 0 confirm password, 1 name, 2 surname, 3 submit, 4 email, 5 old
        // password, and any other value the new password field. This numbering differs from the
        // focus and text listeners.
        switch (this.index) {
            case 0:
                this.activity.passwordConfirmField.setText("");
                return;
            case 1:
                this.activity.nameField.setText("");
                return;
            case 2:
                this.activity.surnameField.setText("");
                return;
            case 3:
                int defaultFlag = AccountActivity.DEFAULT_FLAG;
                this.activity.submitChanges();
                return;
            case 4:
                this.activity.emailField.setText("");
                return;
            case 5:
                this.activity.oldPasswordField.setText("");
                return;
            default:
                this.activity.passwordField.setText("");
                return;
        }
    }
}
