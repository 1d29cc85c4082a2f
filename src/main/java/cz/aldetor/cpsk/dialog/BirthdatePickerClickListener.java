/*
 * Handles the birthdate picker's buttons. Action 0 builds a midnight DateTime from the three
 * picker values, stores it on the passenger line, shows it as day.month.year text and then
 * dismisses. Any other action only dismisses.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import app.adapter.TaggedAdapter2;
import cz.aldetor.cpsk.view.ParamsPassengerLine;
import org.joda.time.DateTime;

public final class BirthdatePickerClickListener implements View.OnClickListener {
    public final int action;
    public final BirthdatePickerDialog dialog;

    public BirthdatePickerClickListener(final BirthdatePickerDialog d, final int a) {
        this.action = a;
        this.dialog = d;
    }

    @Override
    public final void onClick(final View v) {
        final BirthdatePickerDialog localThis = this.dialog;
        switch (this.action) {
            case 0: {
                TaggedAdapter2 va = localThis.passengerLine;
                // Picker values are passed straight into the DateTime; for example year 1990,
                // month 3 and day 7 give the text 7.3.1990.
                final DateTime dt = new DateTime(localThis.yearPicker.getValue(), localThis.monthPicker.getValue(), localThis.dayPicker.getValue(), 0, 0);
                // The adapter's target is cast to ParamsPassengerLine, so a target of any other
                // type throws ClassCastException.
                final ParamsPassengerLine recyclerPassengerLineVH = (ParamsPassengerLine) va.target;
                recyclerPassengerLineVH.birthdate = dt;
                // Resets the field's colour to the line's default before the date text is written.
                recyclerPassengerLineVH.etUserBirthdate.setTextColor(recyclerPassengerLineVH.getResources().getColor(recyclerPassengerLineVH.defaultTextColor));
                recyclerPassengerLineVH.etUserBirthdate.setText(dt.toString("d.M.yyyy"));
                localThis.dismissAllowingStateLoss();
                break;
            }

            default: {
                localThis.dismissAllowingStateLoss();
                break;
            }
        }
    }
}
