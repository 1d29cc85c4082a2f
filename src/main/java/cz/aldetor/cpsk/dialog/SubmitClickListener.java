/*
 * Confirm button of DateTimePickerDialog: sends the picked date and time with the departure toggle
 * state, then dismisses.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import app.log.TimeConstants;

public final class SubmitClickListener implements View.OnClickListener {

    public final DateTimePickerDialog owner;
    public final long selectedId;

    @Override
    public final void onClick(View view) {
        
        {
        
            // With nothing changed and selectedId 0, TimeConstants.EPOCH is sent instead of the
            // picker value.
            if(!owner.changed && selectedId==0)
                owner.sendResult(false, TimeConstants.EPOCH,owner.departureButton.isChecked());
            else owner.sendResult(false, owner.getSelectedDateTime(), owner.departureButton.isChecked());
            // dismissAllowingStateLoss avoids an exception when the state is already saved.
            owner.dismissAllowingStateLoss();
    
    
        }
    
    
    
    }

    public SubmitClickListener(DateTimePickerDialog owner,long id) {
        this.selectedId=id;
        this.owner = owner;
    }
}
