/*
 * Watches either the email field (type 0) or the password field (any other type) of LoginActivity,
 * and reacts only in onTextChanged. Each change shows or hides that field's clear button. It also
 * re-derives whether the normal login button is enabled from the contents of both fields, so the
 * button state stays correct whichever field was edited.
 */
package cz.aldetor.cpsk.activity;

import android.text.Editable;
import android.text.TextWatcher;

import cz.aldetor.cpsk.R;

public final class LoginTextWatcher implements TextWatcher {
    public final int type;
    public final LoginActivity activity;

    public LoginTextWatcher(LoginActivity loginActivity, int type) {
        this.type = type;
        this.activity = loginActivity;
    }

    private final void afterEmailTextChanged(Editable editable) {
    }

    private final void afterPasswordTextChanged(Editable editable) {
    }

    private final void beforeEmailTextChanged(int start, int count, int after, CharSequence text) {
    }

    private final void beforePasswordTextChanged(int start, int count, int after, CharSequence text) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.type) {
            case 0:
                // The clear button appears only for non-empty text while initialized is false. The
                // flag is reset right after, so a single change made while it is set keeps the
                // button hidden, and later changes show it again.
                if (charSequence.length() != 0 && !this.activity.initialized) {
                    this.activity.btnClearEmail.setVisibility(0);
                } else {
                    this.activity.btnClearEmail.setVisibility(8);
                }
                this.activity.initialized = false;
                // Both fields are checked, not just the one that changed: login is enabled, with
                // the raised primary background, only when email and password are both non-empty.
                if (this.activity.etEmail.getText().length() != 0 && this.activity.etPassword.getText().length() != 0) {
                    this.activity.btnLoginNormal.setBackgroundResource(R.drawable.btn_raised_primary);
                    this.activity.btnLoginNormal.setEnabled(true);
                } else {
                    this.activity.btnLoginNormal.setBackgroundResource(R.drawable.btn_disable);
                    this.activity.btnLoginNormal.setEnabled(false);
                }
                return;
            default:
                // Same rule as the email branch, with the ready flag in the role of initialized.
                if (charSequence.length() != 0 && !this.activity.ready) {
                    this.activity.btnClearPassword.setVisibility(0);
                } else {
                    this.activity.btnClearPassword.setVisibility(8);
                }
                this.activity.ready = false;
                if (this.activity.etEmail.getText().length() != 0 && this.activity.etPassword.getText().length() != 0) {
                    this.activity.btnLoginNormal.setBackgroundResource(R.drawable.btn_raised_primary);
                    this.activity.btnLoginNormal.setEnabled(true);
                } else {
                    this.activity.btnLoginNormal.setBackgroundResource(R.drawable.btn_disable);
                    this.activity.btnLoginNormal.setEnabled(false);
                }
                return;
        }
    }
}
