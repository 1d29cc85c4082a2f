/*
 * Shows or hides the clear button of one account text field as that field gains or loses focus,
 * with the field picked by the index given at construction. On gaining focus the button appears
 * only when the field already holds text, and the cursor moves to the end of that text. On losing
 * focus the button is hidden. Index 0 is the password confirmation, 1 name, 2 surname, 3 email, 4
 * old password, and any other value the new password field.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import com.circlegate.roboto.RobotoEditText;

public final class AccountFocusListener implements View.OnFocusChangeListener {

    public final int index;
    public final AccountActivity activity;

    public AccountFocusListener(AccountActivity accountActivity, int i) {
        this.index = i;
        this.activity = accountActivity;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        int i = this.index;
        AccountActivity accountActivity = this.activity;
        switch (i) {
            case 0:
                // The values 8 and 0 passed to setVisibility are View.GONE and View.VISIBLE, so a
                // hidden button takes no layout space.
                if (!hasFocus) {
                    accountActivity.clearPasswordConfirmButton.setVisibility(8);
                } else {
                    // An empty field keeps its button hidden even while focused, because there is
                    // nothing to clear.
                    accountActivity.clearPasswordConfirmButton.setVisibility(accountActivity.passwordConfirmField.length() > 0 ? 0 : 8);
                    RobotoEditText robotoEditText = accountActivity.passwordConfirmField;
                    // Selecting at the text length puts the caret after the last character, so
                    // typing appends. For example, a five-letter name gives position 5.
                    robotoEditText.setSelection(robotoEditText.getText().length());
                }
                return;
            case 1:
                if (!hasFocus) {
                    accountActivity.clearNameButton.setVisibility(8);
                } else {
                    accountActivity.clearNameButton.setVisibility(accountActivity.nameField.length() > 0 ? 0 : 8);
                    RobotoEditText robotoEditText2 = accountActivity.nameField;
                    robotoEditText2.setSelection(robotoEditText2.getText().length());
                }
                return;
            case 2:
                if (!hasFocus) {
                    accountActivity.clearSurnameButton.setVisibility(8);
                } else {
                    accountActivity.clearSurnameButton.setVisibility(accountActivity.surnameField.length() > 0 ? 0 : 8);
                    RobotoEditText robotoEditText3 = accountActivity.surnameField;
                    robotoEditText3.setSelection(robotoEditText3.getText().length());
                }
                return;
            case 3:
                if (!hasFocus) {
                    accountActivity.clearEmailButton.setVisibility(8);
                } else {
                    accountActivity.clearEmailButton.setVisibility(accountActivity.emailField.length() > 0 ? 0 : 8);
                    RobotoEditText robotoEditText4 = accountActivity.emailField;
                    robotoEditText4.setSelection(robotoEditText4.getText().length());
                }
                return;
            case 4:
                if (!hasFocus) {
                    accountActivity.clearOldPasswordButton.setVisibility(8);
                } else {
                    accountActivity.clearOldPasswordButton.setVisibility(accountActivity.oldPasswordField.length() > 0 ? 0 : 8);
                    RobotoEditText robotoEditText5 = accountActivity.oldPasswordField;
                    robotoEditText5.setSelection(robotoEditText5.getText().length());
                }
                return;
            // Any index above 4, not only 5, lands here and drives the new password field.
            default:
                if (!hasFocus) {
                    accountActivity.clearPasswordButton.setVisibility(8);
                } else {
                    accountActivity.clearPasswordButton.setVisibility(accountActivity.passwordField.length() > 0 ? 0 : 8);
                    RobotoEditText robotoEditText6 = accountActivity.passwordField;
                    robotoEditText6.setSelection(robotoEditText6.getText().length());
                }
                return;
        }
    }
}
