/*
 * Keeps a passenger line's first-name or surname field in step with the passenger profile while
 * the user types. onTextChanged shows the field's clear button only when the text is non-empty and
 * the field has focus. afterTextChanged stores non-empty text in the profile and, once the focused
 * field is emptied with no popup open, reloads the saved names and posts a follow-up task.
 * beforeTextChanged does nothing.
 */
package cz.aldetor.cpsk.view;

import android.text.Editable;
import android.text.TextWatcher;

public final class PassengerLineTextWatcher implements TextWatcher {

    // 0 handles the first name field, any other value the surname field
    public final int index;
    public final ParamsPassengerLine line;

    public PassengerLineTextWatcher(ParamsPassengerLine line, int index) {
        this.index = index;
        this.line = line;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int computeDropdownHeight;

        switch (this.index) {
            case 0:
                // Only non-empty text is stored, so deleting every character keeps the last
                // non-empty value; typing "ab" and then erasing it leaves "ab" in the profile.
                if (line.etUserName.getText().length() != 0) {
                    line.passenger.getProfile().setName(line.etUserName.getText().toString());
                }
                // The hasFocus check means a text change on an unfocused field does not open
                // suggestions; the dropdown height is applied only when positive.
                if (line.etUserName.getText().length() < 1 && line.etUserName.hasFocus() && !line.etUserName.isPopupShowing()) {
                    line.setNameAdapters(line.appConfig.getSettings().getPassengerNames().getNames());
                    computeDropdownHeight = ParamsPassengerLine.computeDropdownHeight(line, line.appConfig.getSettings().getPassengerNames().getNames().size());
                    if (computeDropdownHeight > 0) {
                        line.etUserName.setDropDownHeight(computeDropdownHeight);
                    }
                    // Task code 1 here and 3 in the surname branch, distinct from the 0 and 2 the
                    // focus listener posts.
                    line.post(new TaskRunnable(this, 1));
                    return;
                }
                return;

            default:
                if (line.etUserSurname.getText().length() != 0) {
                    line.passenger.getProfile().setSurname(line.etUserSurname.getText().toString());
                }
                if (line.etUserSurname.getText().length() < 1 && line.etUserSurname.hasFocus() && !line.etUserSurname.isPopupShowing()) {
                    line.setNameAdapters(line.appConfig.getSettings().getPassengerNames().getNames());
                    computeDropdownHeight = ParamsPassengerLine.computeDropdownHeight(line, line.appConfig.getSettings().getPassengerNames().getNames().size());
                    if (computeDropdownHeight > 0) {
                        line.etUserSurname.setDropDownHeight(computeDropdownHeight);
                    }
                    line.post(new TaskRunnable(this, 3));
                    return;
                }
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        switch (this.index) {
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (this.index) {
            case 0:
                ParamsPassengerLine paramsPassengerLine = this.line;
                // 0 is View.VISIBLE and 8 is View.GONE; charSequence is the new text, so its
                // length decides the button before afterTextChanged runs.
                paramsPassengerLine.btnClearName.setVisibility(charSequence.length() != 0 && paramsPassengerLine.etUserName.hasFocus() ? 0 : 8);
                return;
            default:
                ParamsPassengerLine paramsPassengerLine2 = this.line;
                paramsPassengerLine2.btnClearSurname.setVisibility(charSequence.length() != 0 && paramsPassengerLine2.etUserSurname.hasFocus() ? 0 : 8);
                return;
        }
    }
}
