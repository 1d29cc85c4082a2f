/*
 * Reacts to a change of checked state. Mode 0 re-evaluates the account screen's save button on
 * every change. Any other mode forwards only a change to checked as a click on its SeatIconsRow
 * host, and ignores unchecking.
 */
package cz.aldetor.cpsk.activity;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import cz.aldetor.cpsk.view.SeatIconsRow;

public final class RadioCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final KeyEvent.Callback host;

    public RadioCheckListener(KeyEvent.Callback host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0:
                ((AccountActivity) host).updateSaveButtonState();
                return;
            default:
                if (isChecked) {
                    ((SeatIconsRow) host).performClick();
                }
        }

    }
}
