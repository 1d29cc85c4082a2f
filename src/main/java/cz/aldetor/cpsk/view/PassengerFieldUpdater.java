package cz.aldetor.cpsk.view;

import android.widget.TextView;

import cz.aldetor.cpsk.activity.PassengerLineHolder;
import cz.aldetor.cpsk.activity.PlacesItemClickListener;
import cz.aldetor.cpsk.db.CommonDb;
import date.DateValue;
import app.log.TimeConstants;
import app.ui.TimeFormats;

import java.util.Locale;

/**
 * Applies a picked saved passenger to the holder's secondary ParamsPassengerLine. binding.owner
 * must be a PassengerLineHolder whose secondary is a ParamsPassengerLine, and binding.data a
 * CommonDb.PassengerName, or the casts throw ClassCastException.
 */
public final class PassengerFieldUpdater implements Runnable {
    // 0 fills in the surname, any other value the first name
    public final int index;
    public final PlacesItemClickListener binding;

    public PassengerFieldUpdater(PlacesItemClickListener placesItemClickListener, int index) {
        this.index = index;
        this.binding = placesItemClickListener;
    }

    @Override
    public final void run() {
        String str;
        switch (this.index) {
            case 0:
                // Nothing changes unless containsName accepts the picked surname; false selects
                // the surname check, true the first name. The values written afterwards come from
                // the line's own surnameText, birthdate, titleText and phoneText, not from the
                // picked record. The profile is updated before setText, and the cursor goes after
                // the last character, so a 5-character surname gives selection 5.
                if (ParamsPassengerLine.containsName((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary, ((CommonDb.PassengerName) this.binding.data).surname, false)) {
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).passenger.profile.surname = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).surnameText;
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserSurname.setTextColor(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).getResources().getColor(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).defaultTextColor));
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserSurname.setText(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).surnameText);
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserSurname.setSelection(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).surnameText.length());
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).passenger.profile.birthdate = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).birthdate;
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).passenger.profile.title = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).titleText;
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).passenger.profile.phone = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).phoneText;
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserBirthdate.setTextColor(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).getResources().getColor(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).defaultTextColor));
                    // The birthdate field's colour is reset first, so the filled value is not
                    // shown in a leftover colour.
                    TextView textView = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserBirthdate;
                    // A birthdate equal to EPOCH counts as unset and is shown as empty text.
                    if (((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).birthdate.equals(TimeConstants.EPOCH)) {
                        str = "";
                    } else {
                        DateValue dateTime = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).birthdate;
                        Locale locale = TimeFormats.locale;
                        // Day and month have no leading zeros: 5 March 1990 gives "5.3.1990".
                        str = dateTime.format("d.M.yyyy");
                    }
                    textView.setText(str);
                    return;
                }
                return;
            // Mirrors case 0 for the first name: containsName gets true, and nameText is written
            // into etUserName and the profile.
            default:
                if (ParamsPassengerLine.containsName((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary, ((CommonDb.PassengerName) this.binding.data).name, true)) {
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).passenger.profile.name = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).nameText;
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserName.setTextColor(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).getResources().getColor(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).defaultTextColor));
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserName.setText(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).nameText);
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserName.setSelection(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).nameText.length());
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).passenger.profile.birthdate = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).birthdate;
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).passenger.profile.title = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).titleText;
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).passenger.profile.phone = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).phoneText;
                    ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserBirthdate.setTextColor(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).getResources().getColor(((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).defaultTextColor));
                    TextView textView2 = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).etUserBirthdate;
                    if (((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).birthdate.equals(TimeConstants.EPOCH)) {
                        str = "";
                    } else {
                        DateValue dateTime2 = ((ParamsPassengerLine) ((PassengerLineHolder) this.binding.owner).secondary).birthdate;
                        Locale locale2 = TimeFormats.locale;
                        str = dateTime2.format("d.M.yyyy");
                    }
                    textView2.setText(str);
                    return;
                }
                return;
        }
    }
}
