/*
 * Long-click listener that dispatches on kind: 0 treats the target as a ticket history line and
 * opens its copy-code menu, and any other value treats it as tickets callbacks and cancels.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

public final class TicketLongClickListener implements View.OnLongClickListener
{
    public final int kind; //0=TicketHistoryPassengerLine, otherwise TicketsCallback
    public final Object target; //TicketHistoryPassengerLine ticketLine, TicketsCallback callbacks

    public TicketLongClickListener(Object target, int kind)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onLongClick(View v)
    {
        switch (kind) {
            case 0: TicketHistoryPassengerLine ticketLine = (TicketHistoryPassengerLine) target; ticketLine.showCopyCodeMenu(ticketLine.rootLayout.getContext(), ticketLine.tableLayout); break;
            default: TicketsCallback callbacks = (TicketsCallback) target; callbacks.onCancel(); break;
        }

        // Returning false leaves the long click unconsumed in Android's event handling.
        return false;
    }
}
