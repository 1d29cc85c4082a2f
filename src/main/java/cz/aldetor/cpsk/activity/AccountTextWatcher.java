/*
 * Reacts to edits in one account text field, picked by the index given at construction, by
 * updating that field's clear button and then the save button. Only onTextChanged acts; the before
 * and after callbacks return without doing anything for every index. The index numbering matches
 * the focus listener: 0 password confirmation, 1 name, 2 surname, 3 email, 4 old password, and
 * others the new password. The suppress flags are fields of the activity, so this watcher both
 * reads and resets state that the activity owns.
 */
package cz.aldetor.cpsk.activity;

import android.text.Editable;
import android.text.TextWatcher;

public final class AccountTextWatcher implements TextWatcher {

    public final int index;
    public final AccountActivity activity;

    public AccountTextWatcher(AccountActivity accountActivity, int i) {
        this.index = i;
        this.activity = accountActivity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        // Both no-op switches have only a default branch, so nothing happens here for any index.
        switch (this.index) {
            default:
                return;
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.index) {
            default:
                return;
        }
    }

    // A set suppress flag keeps the clear button hidden for this one change and is then reset.
    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.index) {
            case 0: {
                // The button shows only for non-empty text with no pending suppression. For
                // example, typing 'a' into an empty name field gives length 1 and, with the flag
                // clear, makes the button visible; deleting back to length 0 hides it.
                int length = charSequence.length();
                AccountActivity accountActivity = this.activity;
                if (length != 0 && !accountActivity.suppressPasswordConfirmClear) {
                    accountActivity.clearPasswordConfirmButton.setVisibility(0);
                } else {
                    accountActivity.clearPasswordConfirmButton.setVisibility(8);
                }
                accountActivity.suppressPasswordConfirmClear = false;
                // updateSaveButtonState runs after every edit, including edits that leave the text
                // empty, so the save button's state follows each keystroke.
                accountActivity.updateSaveButtonState();
                return;
            }
            case 1: {
                int length = charSequence.length();
                AccountActivity accountActivity = this.activity;
                if (length != 0 && !accountActivity.suppressNameClear) {
                    accountActivity.clearNameButton.setVisibility(0);
                } else {
                    accountActivity.clearNameButton.setVisibility(8);
                }
                accountActivity.suppressNameClear = false;
                accountActivity.updateSaveButtonState();
                return;
            }
            case 2: {
                int length = charSequence.length();
                AccountActivity accountActivity = this.activity;
                if (length != 0 && !accountActivity.suppressSurnameClear) {
                    accountActivity.clearSurnameButton.setVisibility(0);
                } else {
                    accountActivity.clearSurnameButton.setVisibility(8);
                }
                accountActivity.suppressSurnameClear = false;
                accountActivity.updateSaveButtonState();
                return;
            }
            case 3: {
                int length = charSequence.length();
                AccountActivity accountActivity = this.activity;
                if (length != 0 && !accountActivity.suppressEmailClear) {
                    accountActivity.clearEmailButton.setVisibility(0);
                } else {
                    accountActivity.clearEmailButton.setVisibility(8);
                }
                accountActivity.suppressEmailClear = false;
                accountActivity.updateSaveButtonState();
                return;
            }
            // The old password field has no suppress flag, so its clear button follows the text
            // length alone.
            case 4: {
                int length = charSequence.length();
                AccountActivity accountActivity = this.activity;
                if (length != 0) {
                    accountActivity.clearOldPasswordButton.setVisibility(0);
                } else {
                    accountActivity.clearOldPasswordButton.setVisibility(8);
                }
                accountActivity.updateSaveButtonState();
                return;
            }
            // Any index other than 0 to 4 is treated as the new password field.
            default: {
                int length = charSequence.length();
                AccountActivity accountActivity = this.activity;
                if (length != 0 && !accountActivity.suppressPasswordClear) {
                    accountActivity.clearPasswordButton.setVisibility(0);
                } else {
                    accountActivity.clearPasswordButton.setVisibility(8);
                }
                accountActivity.suppressPasswordClear = false;
                accountActivity.updateSaveButtonState();
                return;
            }
        }
    }
}
