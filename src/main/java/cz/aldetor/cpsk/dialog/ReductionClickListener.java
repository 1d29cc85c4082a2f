/*
 * Handles OK and cancel of the reduction dialog. Kind 0 turns the checked boxes into an immutable
 * list of reductions and writes it to the passenger line. Kind 1 and unknown kinds dismiss.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import app.log.CommonUtils;
import app.adapter.DelegatingAdapter;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.view.ParamsPassengerLine;

import java.util.Arrays;
import com.google.common.collect.ImmutableList;

public final class ReductionClickListener implements View.OnClickListener {

    public final PassengerReductionDialog owner;
    public final int kind;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            
            default:
            case 1: {
                String tag = PassengerReductionDialog.REDUCTION_DIALOG_TAG;
                
                owner.dismiss();
            }
            
            break;
            
            
    
            case 0:
            {
                String tag = PassengerReductionDialog.REDUCTION_DIALOG_TAG;

                CommonUtils.checkNonNegative(4, "initialCapacity");

                Object[] selected = new Object[4];

                int index = 0;

                int count = 0;

                // Collect the reductions whose check box is checked
                for (CommonDb.PassengerReduction reduction : owner.reductions) {

                    // index walks checkBoxes in step with owner.reductions, which build fills
                    // together.
                    if (owner.checkBoxes.get(index).isChecked()) {
                        reduction.getClass();

                        int desiredCapacity = count + 1;
                        // Growth is length + length/2 + 1. Example: the fifth checked item needs 5
                        // > 4, so the array grows to max(4 + 2 + 1, 5) = 7.
                        if (selected.length < desiredCapacity) selected = Arrays.copyOf(selected, Math.max(selected.length + (selected.length >> 1) + 1, desiredCapacity));
                        selected[count] = reduction;
                        count = desiredCapacity;
                    }
                    index++;
                }

                DelegatingAdapter adapter = owner.passengerLineHolder;

                // Trimmed to count so empty slots are not copied, since ImmutableList.copyOf
                // rejects null elements.
                ImmutableList selectedList = ImmutableList.copyOf(java.util.Arrays.copyOf(selected, count));

                ParamsPassengerLine line = (ParamsPassengerLine) adapter.target;

                line.setPassengerReductions(selectedList);
                // Also stored as reductionList, which PassengerTypeClickListener filters when the
                // type changes.
                line.reductionList = selectedList;

                owner.dismiss();
            }
            
            break;
            
        }
    
    }

    public ReductionClickListener(PassengerReductionDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
