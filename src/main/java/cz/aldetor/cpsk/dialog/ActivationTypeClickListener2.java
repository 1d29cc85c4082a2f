/*
 * Handles the two buttons of the activation-type dialog. Kind 1, and any unknown kind, only
 * dismisses. Kind 0 sends a newly chosen activation type to the host TicketSummaryActivity as a
 * background task and then dismisses.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsSetActivationTypeParam;

public final class ActivationTypeClickListener2 implements View.OnClickListener {

    public final ActivationTypeDialog2 owner;
    public final int kind;

    @Override
    public final void onClick(View view) {
        switch (kind) {
    
            default:
            case 1:
            {
                String tag = ActivationTypeDialog2.TAG;
                // Dismisses without reading the radio group, so no change is sent.
                owner.dismiss();
            }
    
        
            break;
    
    
            case 0:
            {
                
                {
    
                    ActivationTypeDialog2 dialog = owner;
    
                    // The checked radio button id is the type's position in the possible
                    // activation types; -1 when none is checked.
                    int checkedId = dialog.typeRadioGroup.getCheckedRadioButtonId();
                    int typeId = checkedId == -1 ? -1 : dialog.activationInfo.getPossibleActivationTypes().get(checkedId);
                    // Only send a request when the activation type changed
                    if (typeId != -1 && typeId != dialog.activationInfo.getActivationType()) {
                        // The host activity is cast to ActivationHost and then to
                        // TicketSummaryActivity, so it must be both.
                        ActivationHost host = (ActivationHost) dialog.getActivity();
                        boolean isBackPart = dialog.isBackPart;
                        int connectionIndex = dialog.connectionIndex;
                        TicketSummaryActivity ticketSummaryActivity = (TicketSummaryActivity) host;
                        ticketSummaryActivity.getClass();
                        // The request carries the new type id, the dialog's direction flag and
                        // connection index, and the offer's basket id and price handle. Example:
                        // with possible types [2, 5] and current type 2, checking the second
                        // button gives typeId 5 and a request; checking the first gives 2 and no
                        // request.
                        EswsBasket.EswsSetActivationTypeParam param = new EswsBasket.EswsSetActivationTypeParam(typeId, isBackPart, connectionIndex, ticketSummaryActivity.activityParam.getBasketId(), ticketSummaryActivity.activityParam.getOffer().getPriceHandle());
                        // The refresh indicator is turned on before TASK_SET_ACTIVATION_TYPE is
                        // queued.
                        ticketSummaryActivity.swipeRefresh.setRefreshing(true);
                        ticketSummaryActivity.getTaskFragment().executeTask("TASK_SET_ACTIVATION_TYPE", param, null, false, null);
                    }
                    // Reached in every case: nothing checked, type unchanged, or request sent.
                    dialog.dismiss();
    
                }
                
                
                break;
            }
        
        }
    
    
    
    }

    public ActivationTypeClickListener2(ActivationTypeDialog2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
