/*
 * Routes a click on a ticket summary row to a dialog for its item. Index 2 opens the activation
 * type dialog, and every other index opens the remove part dialog.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class TicketItemClickListener implements View.OnClickListener {

    public final int index;
    public final TicketSummaryActivity activity;
    public final TicketSummaryActivity.ItemBase item;

    public TicketItemClickListener(TicketSummaryActivity activity, TicketSummaryActivity.ItemBase item, int index) {
        this.index = index;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        int position = this.index;
        TicketSummaryActivity.ItemBase currentItem = this.item;
        TicketSummaryActivity ownerActivity = this.activity;
        // Index 2 is the part's activation row.
        if (position == 2) {
            ownerActivity.showActivationTypeDialog(currentItem);
            return;
        }
        // Index 0 and every other index apart from 2 reach the same call.
        if (position == 0) {
            ownerActivity.showRemovePartDialog(currentItem);
        } else {
            ownerActivity.showRemovePartDialog(currentItem);
        }
    }
}
