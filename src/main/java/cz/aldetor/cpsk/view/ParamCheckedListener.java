/*
 * Checked-change listener for the extended search parameter checkboxes, where the constructor
 * index picks the rule. Most indexes simply save the settings through
 * FjParamExtParams.saveSettings. Indexes 0 and 1 keep two boxes from both being checked: checking
 * one while the other is checked unchecks lowFloorCheckBox or barrierlessCheckBox instead of
 * saving. Index 4 also enables or disables the maximum changes and minimum interchange controls
 * before saving.
 */
package cz.aldetor.cpsk.view;

import android.widget.CompoundButton;

public final class ParamCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int index;
    public final FjParamExtParams params;

    public ParamCheckedListener(FjParamExtParams params, int index) {
        this.index = index;
        this.params = params;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (index) {
            case 0:
                // Unchecking the other box fires that box's own checked-change listener, if it has
                // one; this branch does not save itself.
                if (isChecked && params.lowFloorCheckBox.isChecked()) {
                    params.lowFloorCheckBox.setChecked(false);
                } else {
                    FjParamExtParams fjParamExtParams = params;
                    fjParamExtParams.saveSettings();
                }
                break;
            case 1:
                // Mirror of index 0: checking while barrierless is already checked unchecks
                // barrierless; unchecking, or checking with barrierless clear, saves.
                if (isChecked && params.barrierlessCheckBox.isChecked()) {
                    params.barrierlessCheckBox.setChecked(false);
                } else {
                    FjParamExtParams fjParamExtParams2 = params;
                    fjParamExtParams2.saveSettings();
                }
                break;
            case 2:
                FjParamExtParams fjParamExtParams3 = params;
                fjParamExtParams3.saveSettings();
                break;
            case 3:
                FjParamExtParams fjParamExtParams4 = params;
                fjParamExtParams4.saveSettings();
                break;
            case 4:
                // Controls are enabled only while this box is unchecked, for example checking it
                // disables all six views before saving.
                params.maxChangesRoot.setEnabled(!isChecked);
                params.maxChangesLabel.setEnabled(!isChecked);
                params.maxChangesValue.setEnabled(!isChecked);
                params.minInterchangeRoot.setEnabled(!isChecked);
                params.minInterchangeLabel.setEnabled(!isChecked);
                params.minInterchangeValue.setEnabled(!isChecked);
                params.saveSettings();
                break;
            case 5:
                FjParamExtParams fjParamExtParams5 = params;
                fjParamExtParams5.saveSettings();
                break;
            // Any index above 5 also just saves.
            default:
                FjParamExtParams fjParamExtParams6 = params;
                fjParamExtParams6.saveSettings();
                break;
        }
    }
}
