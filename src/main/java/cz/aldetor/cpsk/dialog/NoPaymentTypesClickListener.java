/*
 * Handles the two choices in NoPaymentTypesDialog inside TicketPaymentActivity. Index 0 asks the
 * activity to fetch payment types again. Any other index throws the basket away and returns to the
 * main screen. Both branches dismiss first.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import app.ui.AppUtils;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.esws.EswsBasket.EswsThrowBasketAwayParam;

public final class NoPaymentTypesClickListener implements View.OnClickListener {
    public final int index;
    public final NoPaymentTypesDialog dialog;

    public NoPaymentTypesClickListener(NoPaymentTypesDialog dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0: {
                String string = NoPaymentTypesDialog.TAG;
                this.dialog.dismiss();
                ((TicketPaymentActivity) this.dialog.getActivity()).requestPaymentTypes();
                break;
            }
            default: {
                String string = NoPaymentTypesDialog.TAG;
                this.dialog.dismiss();
                TicketPaymentActivity activity = (TicketPaymentActivity) this.dialog.getActivity();
                // Starts the TASK_THROW_BASKET_AWAY task for the activity's current basketId
                // through its task fragment, without waiting for a result.
                activity.getTaskFragment().executeTask("TASK_THROW_BASKET_AWAY", new EswsThrowBasketAwayParam(activity.basketId), null, false, null);
                // The pending message is cleared before the activity navigates back to the main
                // screen.
                activity.appContext.pendingMessage = null;
                AppUtils.returnToMain(activity, activity);
                break;
            }
        }
    }
}
