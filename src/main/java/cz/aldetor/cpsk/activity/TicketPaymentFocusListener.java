/*
 * Focus handler for the name field (action 0) and the surname field (any other action) of the
 * payment form. Losing focus hides that field's clear button. Gaining focus makes the field the
 * dropdown target, shows the clear button when there is text, restores the text colour and clears
 * the autofill flags. If no suggestion popup is open, it also reloads the saved passenger names
 * and schedules the dropdown.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import app.connect.ConnectionRunnable;

public final class TicketPaymentFocusListener implements View.OnFocusChangeListener {

    public final TicketPaymentActivity activity;
    public final int action;

    public TicketPaymentFocusListener(TicketPaymentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (action) {
            default:
                int visibility = View.GONE;
                {
                    if (!hasFocus) {
                        activity.btnClearSurname.setVisibility(visibility);
                    } else {
                        // dropdownField is pointed at the focused field before the passenger
                        // adapters are rebuilt.
                        activity.dropdownField = activity.etUserSurname;
                        activity.btnClearSurname.setVisibility((activity.etUserSurname.length() > 0) ? View.VISIBLE : visibility);
                        // The primary text colour is reapplied on every focus gain, replacing any
                        // colour set on the field earlier.
                        activity.etUserSurname.setTextColor(activity.getResources().getColor(activity.textPrimaryColorValue.resourceId));
                        activity.isFromAutoFill = false;
                        activity.fieldsFilled = false;
                        // The check avoids rebuilding the adapters and reposting while a popup is
                        // already visible.
                        if (!activity.etUserSurname.isPopupShowing()) {
                            activity.setupPassengerAdapters(activity.appContext.getSettings().getPassengerNames().getNames());
                            // Only a positive height from getDropdownMaxHeight is applied; zero or
                            // less keeps the field's current dropdown height.
                            int keyboardOffset = activity.getDropdownMaxHeight(activity.appContext.getSettings().getPassengerNames().getNames().size());
                            if (keyboardOffset > 0) {
                                activity.etUserSurname.setDropDownHeight(keyboardOffset);
                            }
                            // The surname field posts a ConnectionRunnable with code 22, while the
                            // name field posts TicketPaymentRunnable with code 3, which opens the
                            // name dropdown.
                            activity.etUserSurname.post(new ConnectionRunnable(activity, 22));
                        }
                    }
                }
                return;
            case 0:
                visibility = View.GONE;
                {
                    if (!hasFocus) {
                        activity.btnClearName.setVisibility(visibility);
                    } else {
                        activity.dropdownField = activity.etUserName;
                        activity.btnClearName.setVisibility((activity.etUserName.length() > 0) ? View.VISIBLE : visibility);
                        activity.etUserName.setTextColor(activity.getResources().getColor(activity.textPrimaryColorValue.resourceId));
                        activity.isFromAutoFill = false;
                        activity.fieldsFilled = false;
                        if (!activity.etUserName.isPopupShowing()) {
                            activity.setupPassengerAdapters(activity.appContext.getSettings().getPassengerNames().getNames());
                            int keyboardOffset = activity.getDropdownMaxHeight(activity.appContext.getSettings().getPassengerNames().getNames().size());
                            if (keyboardOffset > 0) {
                                activity.etUserName.setDropDownHeight(keyboardOffset);
                            }
                            // Posting runs showDropDown later on the UI thread, after this focus
                            // change has been handled.
                            activity.etUserName.post(new TicketPaymentRunnable(activity, 3));
                        }
                    }
                }
                return;
        }
    }
}
