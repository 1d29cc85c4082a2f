/*
 * Handles the buttons of the passenger type dialog. Kind 1 and unknown kinds dismiss. Kind 0
 * applies the checked type to the passenger line held by the dialog's typeChangedListener and
 * drops any reductions that type does not allow.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.view.ParamsPassengerLine;

import java.util.ArrayList;
import com.google.common.collect.ImmutableList;

public final class PassengerTypeClickListener implements View.OnClickListener {

    public final PassengerTypeDialog owner;
    public final int kind;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            
            default:
            case 1: {
                String tag = PassengerTypeDialog.TYPE_DIALOG_TAG;
                
                owner.dismiss();
            }
            
            break;
            
            
    
            case 0:
            {
    
                PassengerTypeDialog dialog = owner;
                // A value of -1 means no button is checked, so nothing changes.
                if (dialog.typeRadioGroup.getCheckedRadioButtonId() == -1) {
                    dialog.dismiss();
                    break;
                }
    
                // The checked radio button id is used directly as an index into passengerTypes, so
                // ids must match positions.
                CommonDb.PassengerType selectedType = (CommonDb.PassengerType) dialog.passengerTypes.get(dialog.typeRadioGroup.getCheckedRadioButtonId());
                ParamsPassengerLine holder = (ParamsPassengerLine) dialog.typeChangedListener.target;
    
                // The type is set before the reductions are filtered against it.
                holder.setPassengerType(selectedType);
    
                ParamsPassengerLine line = holder;
    
                line.getClass();
    
                ArrayList<CommonDb.PassengerReduction> allowedReductions = new ArrayList<>();
    
                // Keep only the reductions the new passenger type allows
                if (line.reductionList != null) {
                    ImmutableList allowedIds = selectedType.getReductionIds();
    
                    // Example: current reduction ids [2, 5] and a new type allowing [5, 7] leave
                    // [5].
                    for (int i = 0; i < line.reductionList.size(); i++) {
                        if (allowedIds.contains((int) ((CommonDb.PassengerReduction) line.reductionList.get(i)).getReductionId())) {
                            allowedReductions.add((CommonDb.PassengerReduction) line.reductionList.get(i));
                        }
                    }
    
                }
    
                // Always passes a list, empty when reductionList was null or no reduction is kept.
                line.setPassengerReductions(ImmutableList.copyOf(allowedReductions));
    
    
                dialog.dismiss();
    
            }
    
        
            break;
    
    
        
        
        }
    
    
    
    }

    public PassengerTypeClickListener(PassengerTypeDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
