/*
 * Buttons of the both-directions refund dialog. Kind 1 and unknown kinds report
 * onBothDirectionsChosen, and kind 0 reports onCancelled, each to the host activity, which must
 * implement RefundDialogListener.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

public final class RefundDialogClickListener implements View.OnClickListener {

    public final RefundOnlyBothDirectionDialog owner;
    public final int kind;

    @Override
    public final void onClick(View view) {
        switch (kind) {
    
            default:
            case 1:
            {

                {
                    // Dismisses first. The activity is told only while getActivity is non-null,
                    // because it returns null once the fragment is detached.
                    owner.dismiss();
                    if (owner.getActivity() != null)
                    {
                        ((RefundDialogListener) owner.getActivity()).onBothDirectionsChosen();
                    }
                    
                }
                
            }
            
            
            break;
    
    
            case 0:
            {
    
                RefundOnlyBothDirectionDialog dialog = owner;
    
                dialog.dismiss();
    
                if (dialog.getActivity() != null) {
                    ((RefundDialogListener) dialog.getActivity()).onCancelled();
                }
    
            }
    
            
            break;
    
    
        }
    
    
    
    }
    
    
    

    public RefundDialogClickListener(RefundOnlyBothDirectionDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
