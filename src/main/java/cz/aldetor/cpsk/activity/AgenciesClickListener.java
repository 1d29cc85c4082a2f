/*
 * Handles clicks for three kinds of views, picked by the action code fixed at construction. Code 0
 * closes AgenciesActivity with result code 0, and code 1 hands off to
 * AgenciesActivity.confirmSelection. Any other code toggles one agency check box in the activity's
 * checkBoxes list and keeps box 0 in step with the rest as a select-all.
 */
package cz.aldetor.cpsk.activity;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

public final class AgenciesClickListener implements View.OnClickListener {
    public final int action;
    public final AgenciesActivity activity;

    public AgenciesClickListener(AgenciesActivity agenciesActivity, int action) {
        this.action = action;
        this.activity = agenciesActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                Activity activity = this.activity;
                activity.setResult(0);
                activity.finish();
                return;
            }
            case 1:
                AgenciesActivity.confirmSelection(this.activity);
                return;
            default: {
                // The clicked view's tag must be an Integer index into checkBoxes; a null tag
                // throws NullPointerException when unboxed.
                int tag = (Integer) view.getTag();
                ((CheckBox) this.activity.checkBoxes.get(tag)).toggle();
                boolean checked = ((CheckBox) this.activity.checkBoxes.get(tag)).isChecked();
                if (tag == 0) {
                    // the first check box toggles all the others
                    for (int i = tag + 1; i < this.activity.agencies.size(); i++) {
                        ((CheckBox) this.activity.checkBoxes.get(i)).setChecked(checked);
                    }
                } else {
                    // Box 0 ends checked only when every box from 1 up to agencies.size() - 1 is
                    // checked, e.g. boxes 1 and 2 checked with box 3 clear leaves it clear.
                    boolean allChecked = true;
                    for (int i = 1; i < this.activity.agencies.size(); i++) {
                        if (!((CheckBox) this.activity.checkBoxes.get(i)).isChecked()) {
                            allChecked = false;
                        }
                    }
                    ((CheckBox) this.activity.checkBoxes.get(0)).setChecked(allChecked);
                }
                return;
            }
        }
    }
}
