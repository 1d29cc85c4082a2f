/*
 * Maps step-button clicks onto the three pickers of a DateTimePickerDialog, with one listener per
 * button and its kind fixed at construction.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

/**
 * Step buttons of DateTimePickerDialog. Kinds 0 and 1 step the date, 2 and 3 the hour, 4 and 5 the
 * minute, as build assigns them. Even kinds call step(true), odd kinds step(false).
 */
public final class CheckToggleClickListener implements View.OnClickListener {

    public final DateTimePickerDialog owner;
    public final int kind;

    @Override
    public final void onClick(View view) {
        switch (kind) {
    
            default:
            // Any unrecognised kind falls into this branch and acts as kind 5.
            case 5:
            {
                owner.minutePicker.step(false);
            }
            
            break;
    
    
            case 4:
            {
                owner.minutePicker.step(true);
            }
            
            break;
    
    
            case 3:
            {
                owner.hourPicker.step(false);
            }
    
            break;
    
    
            case 2:
            {
                owner.hourPicker.step(true);
            }
    
            break;
    
    
            case 1:
            {
                owner.datePicker.step(false);
            }
    
            break;
    
    
            case 0:
            {
                owner.datePicker.step(true);
            }
    
            break;
    
    
        }
    
    
    
    }

    /**
     * The owner's pickers are looked up on every click, not captured here.
     */
    public CheckToggleClickListener(DateTimePickerDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
