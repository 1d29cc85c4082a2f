/*
 * Reacts to focus changes for three kinds of field, chosen by index: 0 for the login email field,
 * 1 for the login password field, and any other value for a NumberPicker, with the focused view
 * read as a TextView. The target is cast to the type each index expects, so a mismatched index and
 * target fail with a ClassCastException on the first focus change.
 */
package cz.aldetor.cpsk.activity;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import eu.rekisoft.android.numberpicker.NumberPicker;

public final class FieldFocusChangeListener implements View.OnFocusChangeListener {

    public final int index;
    public final KeyEvent.Callback target;

    public FieldFocusChangeListener(KeyEvent.Callback target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (this.index) {
            case 0:
                LoginActivity ownerActivity = (LoginActivity) this.target;
                // A clear button shows only while its field has focus and holds text. Losing focus
                // always hides it.
                if (!hasFocus) {
                    ownerActivity.btnClearEmail.setVisibility(View.GONE);
                } else {
                    ownerActivity.btnClearEmail.setVisibility(ownerActivity.etEmail.length() > 0 ? View.VISIBLE : View.GONE);
                    // Gaining focus resets the email text colour to the resource held in
                    // typedValue and clears both the fromAutoFill and initialized flags.
                    int etEmailColor2 = ownerActivity.getResources().getColor(ownerActivity.typedValue.resourceId);
                    ownerActivity.etEmail.setTextColor(etEmailColor2);
                    ownerActivity.fromAutoFill = false;
                    ownerActivity.initialized = false;
                }
                break;
            case 1:
                LoginActivity ownerActivity2 = (LoginActivity) this.target;
                if (!hasFocus) {
                    ownerActivity2.btnClearPassword.setVisibility(View.GONE);
                } else {
                    ownerActivity2.btnClearPassword.setVisibility(ownerActivity2.etPassword.length() > 0 ? View.VISIBLE : View.GONE);
                }
                break;
            default:
                NumberPicker ownerPicker = (NumberPicker) this.target;
                if (hasFocus) {
                    ownerPicker.d.selectAll();
                } else {
                    ownerPicker.d.setSelection(0, 0);
                    // On losing focus, blank text goes to r() and is never passed to f or o. Any
                    // other text goes through f, whose result is passed to o with true.
                    String str = String.valueOf(((TextView) v).getText());
                    if (TextUtils.isEmpty(str)) {
                        ownerPicker.r();
                    } else {
                        int num = ownerPicker.f(str.toString());
                        ownerPicker.o(num, true);
                    }
                }
                break;
        }
    }
}
