/*
 * Makes a set of RobotoRadioButton rows act as a single-choice group for
 * AppShortcutsSettingsDialog. It records the clicked row's tag as the dialog's chosenShortcut.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.circlegate.roboto.RobotoRadioButton;

import cz.aldetor.cpsk.R;

public final class ShortcutRadioClickListener implements View.OnClickListener {
    public final SettingsActivity.AppShortcutsSettingsDialog dialog;
    public final LinearLayout radioGroup;
    public final TextView descriptionView;

    public ShortcutRadioClickListener(SettingsActivity.AppShortcutsSettingsDialog dialog, LinearLayout linearLayout, TextView textView) {
        this.dialog = dialog;
        this.radioGroup = linearLayout;
        this.descriptionView = textView;
    }

    @Override
    public final void onClick(View view) {
        // Every row's button, found by view id 3001, is unchecked first, so only the clicked row
        // ends up checked.
        for (int i = 0; i <= this.radioGroup.getChildCount() - 1; i++) {
            ((RobotoRadioButton) this.radioGroup.getChildAt(i).findViewById(3001)).setChecked(false);
        }
        ((RobotoRadioButton) view.findViewById(3001)).setChecked(true);
        this.dialog.chosenShortcut = view.getTag().toString();
        // The description text gets the label of the newly chosen shortcut in place of its ^s^
        // placeholder.
        this.descriptionView.setText(this.dialog.getString(R.string.settings_shortcuts_description).replace("^s^", this.dialog.getString(SettingsActivity.getShortcutLabelRes(this.dialog.chosenShortcut))));
    }
}
