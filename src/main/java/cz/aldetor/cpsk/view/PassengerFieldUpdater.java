/*
 * When run, checks a picked saved passenger's surname or first name against the line through
 * ParamsPassengerLine.containsPassengerName. Only if that returns true does it copy the line's
 * text, birthdate, titleText and phoneText into the passenger profile and refresh the matching
 * input fields. Both branches keep the same order: store the name, reset the colour, set the text,
 * move the cursor, store birthdate, email and phone, then redraw the birthdate field. Nothing is
 * written when the check is false.
 */
package cz.aldetor.cpsk.view;

import android.widget.TextView;

import cz.aldetor.cpsk.activity.PassengerNameAdapter;
import cz.aldetor.cpsk.activity.PlacesItemClickListener;
import cz.aldetor.cpsk.db.CommonDb;
import org.joda.time.DateTime;
import app.log.TimeConstants;
import app.ui.TimeFormats;

import java.util.Locale;

/**
 * Applies a picked saved passenger to the holder's secondary ParamsPassengerLine. binding.iInstance
 * must be a PassengerNameAdapter whose secondary is a ParamsPassengerLine, and binding.target a
 * CommonDb.PassengerName, or the casts throw ClassCastException.
 */
public final class PassengerFieldUpdater implements Runnable {
    // 0 fills in the surname, any other value the first name
    public final int index;
    /**
     * Supplies both inputs: iInstance, whose secondary is the ParamsPassengerLine being edited,
     * and target, the chosen CommonDb.PassengerName.
     */
    public final PlacesItemClickListener binding;

    /**
     * Keeps the listener instead of its values, so the casts and field reads happen when run
     * executes, not when the updater is built.
     */
    public PassengerFieldUpdater(PlacesItemClickListener placesItemClickListener, int index) {
        this.index = index;
        this.binding = placesItemClickListener;
    }

    @Override
    public final void run() {
        String str;
        switch (this.index) {
            case 0:
                // The surname is checked with false and the first name, in the default branch,
                // with true; on false the method returns without touching the profile or the
                // fields. Inside, setSelection with the text length leaves the cursor after the
                // last character, and the email setter receives titleText.
                if (ParamsPassengerLine.containsPassengerName((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary, ((CommonDb.PassengerName) this.binding.target).getSurname(), false)) {
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).passenger.getProfile().setSurname(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).surnameText);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserSurname.setTextColor(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).getResources().getColor(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).defaultTextColor));
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserSurname.setText(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).surnameText);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserSurname.setSelection(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).surnameText.length());
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).passenger.getProfile().setBirthdate(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).birthdate);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).passenger.getProfile().setEmail(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).titleText);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).passenger.getProfile().setPhone(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).phoneText);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserBirthdate.setTextColor(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).getResources().getColor(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).defaultTextColor));
                    // Reached after the profile already holds the birthdate, so the shown field
                    // and the stored value come from the same DateTime.
                    TextView textView = ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserBirthdate;
                    // A birthdate equal to TimeConstants.EPOCH is shown as an empty field rather
                    // than as that date.
                    if (((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).birthdate.equals(TimeConstants.EPOCH)) {
                        str = "";
                    } else {
                        DateTime dateTime = ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).birthdate;
                        Locale locale = TimeFormats.cachedLocale;
                        // The pattern has no zero padding, so 5 March 1990 becomes 5.3.1990 and 15
                        // November 1990 becomes 15.11.1990.
                        str = dateTime.toString("d.M.yyyy");
                    }
                    // Written after the colour reset, so the new text shows in the default colour.
                    textView.setText(str);
                    return;
                }
                return;
            default:
                // Same steps as the surname branch, but for the first name: getName is checked
                // with true, and nameText fills the profile name and etUserName.
                if (ParamsPassengerLine.containsPassengerName((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary, ((CommonDb.PassengerName) this.binding.target).getName(), true)) {
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).passenger.getProfile().setName(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).nameText);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserName.setTextColor(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).getResources().getColor(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).defaultTextColor));
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserName.setText(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).nameText);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserName.setSelection(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).nameText.length());
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).passenger.getProfile().setBirthdate(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).birthdate);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).passenger.getProfile().setEmail(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).titleText);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).passenger.getProfile().setPhone(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).phoneText);
                    ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserBirthdate.setTextColor(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).getResources().getColor(((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).defaultTextColor));
                    TextView textView2 = ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).etUserBirthdate;
                    // Same rule as above: an EPOCH birthdate clears the field, any other is
                    // written as d.M.yyyy, for example 1.1.2000 for 1 January 2000.
                    if (((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).birthdate.equals(TimeConstants.EPOCH)) {
                        str = "";
                    } else {
                        DateTime dateTime2 = ((ParamsPassengerLine) ((PassengerNameAdapter) this.binding.iInstance).secondary).birthdate;
                        Locale locale2 = TimeFormats.cachedLocale;
                        str = dateTime2.toString("d.M.yyyy");
                    }
                    textView2.setText(str);
                    return;
                }
                return;
        }
    }
}
