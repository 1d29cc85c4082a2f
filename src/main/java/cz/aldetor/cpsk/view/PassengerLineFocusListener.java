/*
 * Reacts to focus changes on a passenger line's first-name or surname field. Losing focus hides
 * the field's clear button and stores non-empty text in the passenger profile. Gaining focus makes
 * the field the line's suggestion input and asks the owning PassengersActivity to scroll to it.
 * When the field is also empty and no popup shows, it loads the saved passenger names into the
 * line's adapters, sizes the dropdown and posts a follow-up task.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

import app.adapter.EventRouter;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.ScrollRunnable;

public final class PassengerLineFocusListener implements View.OnFocusChangeListener {

    // 0 handles the first name field, any other value the surname field
    public final int index;
    public final ParamsPassengerLine line;

    public PassengerLineFocusListener(ParamsPassengerLine line, int index) {
        this.index = index;
        this.line = line;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        int index = this.index;
        ParamsPassengerLine line = this.line;
        switch (index) {
            case 0:
                // 8 is View.GONE; an emptied field leaves the profile's previous first name in
                // place, since only non-empty text is stored.
                if (!hasFocus) {
                    line.btnClearName.setVisibility(8);
                    if (line.etUserName.getText().length() != 0) {
                        line.passenger.getProfile().setName(line.etUserName.getText().toString());
                        return;
                    }
                    return;
                }
                line.suggestionInput = line.etUserName;
                // The line's listener must be an EventRouter whose target is a PassengersActivity,
                // or these casts throw ClassCastException.
                PassengersActivity passengersActivity = (PassengersActivity) ((EventRouter) line.listener).target;
                String unused = PassengersActivity.titleExtraKey;
                // Posting defers the scroll to the scroll view's next message-queue turn, after
                // the current focus event is handled.
                passengersActivity.scrollView.post(new ScrollRunnable(passengersActivity, view, 1));
                // 0 is View.VISIBLE: the clear button shows only when there is text to clear.
                line.btnClearName.setVisibility(line.etUserName.getText().length() > 0 ? 0 : 8);
                line.etUserName.setTextColor(line.getResources().getColor(line.defaultTextColor));
                // Suggestions are offered only for an empty field with no popup already open, so
                // typed text or an open list is left alone.
                if (line.etUserName.getText().length() < 1 && !line.etUserName.isPopupShowing()) {
                    line.setNameAdapters(line.appConfig.getSettings().getPassengerNames().getNames());
                    int dropDownHeight = ParamsPassengerLine.computeDropdownHeight(line, line.appConfig.getSettings().getPassengerNames().getNames().size());
                    // A height of zero or less leaves the dropdown's current height in place.
                    if (dropDownHeight > 0) {
                        line.etUserName.setDropDownHeight(dropDownHeight);
                    }
                    // Task code 0 for the first name; the surname branch posts 2, and the text
                    // watcher uses 1 and 3.
                    line.post(new TaskRunnable(this, 0));
                    return;
                }
                return;
            default:
                // Mirrors the first-name branch for the surname field, its clear button and the
                // profile surname.
                if (!hasFocus) {
                    line.btnClearSurname.setVisibility(8);
                    if (line.etUserSurname.getText().length() != 0) {
                        line.passenger.getProfile().setSurname(line.etUserSurname.getText().toString());
                        return;
                    }
                    return;
                }
                line.suggestionInput = line.etUserSurname;
                PassengersActivity passengersActivity2 = (PassengersActivity) ((EventRouter) line.listener).target;
                String unused2 = PassengersActivity.titleExtraKey;
                passengersActivity2.scrollView.post(new ScrollRunnable(passengersActivity2, view, 1));
                line.btnClearSurname.setVisibility(line.etUserSurname.getText().length() > 0 ? 0 : 8);
                line.etUserSurname.setTextColor(line.getResources().getColor(line.defaultTextColor));
                if (line.etUserSurname.getText().length() < 1 && !line.etUserSurname.isPopupShowing()) {
                    line.setNameAdapters(line.appConfig.getSettings().getPassengerNames().getNames());
                    int dropDownHeight2 = ParamsPassengerLine.computeDropdownHeight(line, line.appConfig.getSettings().getPassengerNames().getNames().size());
                    if (dropDownHeight2 > 0) {
                        line.etUserSurname.setDropDownHeight(dropDownHeight2);
                    }
                    line.post(new TaskRunnable(this, 2));
                    return;
                }
                return;
        }
    }
}
