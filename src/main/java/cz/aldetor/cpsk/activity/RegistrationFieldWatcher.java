/*
 * Reacts to edits in RegistrationActivity's form fields; the type given at construction picks name
 * (0), surname (1), email (2), password (3) or, for any other value, password confirmation. Each
 * edit shows or hides that field's clear button, marks the field's valid flag false and asks the
 * activity to refresh its register button. Only onTextChanged does work; the before and after
 * callbacks and the private helpers have empty bodies.
 */
package cz.aldetor.cpsk.activity;

import android.text.Editable;
import android.text.TextWatcher;

public final class RegistrationFieldWatcher implements TextWatcher {
    // Selects which registration field this watcher handles.
    public final int type;
    /**
     * Activity whose clear buttons, valid flags and register button this watcher updates.
     */
    public final cz.aldetor.cpsk.activity.RegistrationActivity activity;

    public RegistrationFieldWatcher(cz.aldetor.cpsk.activity.RegistrationActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    private final void afterNameChanged(Editable editable) {}

    private final void afterSurnameChanged(Editable editable) {}

    private final void afterEmailChanged(Editable editable) {}

    private final void afterPasswordChanged(Editable editable) {}

    private final void afterPasswordConfirmChanged(Editable editable) {}

    private final void beforeNameChanged(int i, int i1, int i3, CharSequence sequence) {}

    private final void beforeSurnameChanged(int i, int i1, int i3, CharSequence sequence) {}

    private final void beforeEmailChanged(int i, int i1, int i3, CharSequence sequence) {}

    private final void beforePasswordChanged(int i, int i1, int i3, CharSequence sequence) {}

    private final void beforePasswordConfirmChanged(int i, int i1, int i3, CharSequence sequence) {}

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.type;
        if (i4 == 0) {
            cz.aldetor.cpsk.activity.RegistrationActivity registrationActivity = this.activity;
            // 8 is View.GONE and 0 is View.VISIBLE. The button shows only for non-empty text whose
            // valid flag is still false. For example, the first edit after a successful validation
            // hides the button, because nameValid is still true when read. The next edit shows it,
            // because the line below has cleared the flag.
            if (charSequence.length() == 0 || registrationActivity.nameValid) {
                registrationActivity.clearNameButton.setVisibility(8);
            } else {
                registrationActivity.clearNameButton.setVisibility(0);
            }
            // Any edit invalidates the last check. The flag is cleared only after the visibility
            // test has read it; swapping the two steps would show the button for every non-empty
            // text.
            registrationActivity.nameValid = false;
            registrationActivity.updateRegisterButton();
        } else if (i4 == 1) {
            cz.aldetor.cpsk.activity.RegistrationActivity registrationActivity2 = this.activity;
            if (charSequence.length() == 0 || registrationActivity2.surnameValid) {
                registrationActivity2.clearSurnameButton.setVisibility(8);
            } else {
                registrationActivity2.clearSurnameButton.setVisibility(0);
            }
            registrationActivity2.surnameValid = false;
            registrationActivity2.updateRegisterButton();
        } else if (i4 == 2) {
            cz.aldetor.cpsk.activity.RegistrationActivity registrationActivity3 = this.activity;
            if (charSequence.length() == 0 || registrationActivity3.emailValid) {
                registrationActivity3.clearEmailButton.setVisibility(8);
            } else {
                registrationActivity3.clearEmailButton.setVisibility(0);
            }
            registrationActivity3.emailValid = false;
            registrationActivity3.updateRegisterButton();
        } else if (i4 == 3) {
            cz.aldetor.cpsk.activity.RegistrationActivity registrationActivity4 = this.activity;
            if (charSequence.length() == 0 || registrationActivity4.passwordValid) {
                registrationActivity4.clearPasswordButton.setVisibility(8);
            } else {
                registrationActivity4.clearPasswordButton.setVisibility(0);
            }
            registrationActivity4.passwordValid = false;
            registrationActivity4.updateRegisterButton();
        } else {
            cz.aldetor.cpsk.activity.RegistrationActivity registrationActivity5 = this.activity;
            if (charSequence.length() == 0 || registrationActivity5.passwordConfirmValid) {
                registrationActivity5.clearPasswordConfirmButton.setVisibility(8);
            } else {
                registrationActivity5.clearPasswordConfirmButton.setVisibility(0);
            }
            registrationActivity5.passwordConfirmValid = false;
            registrationActivity5.updateRegisterButton();
        }
    }
}
