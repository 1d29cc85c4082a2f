package cz.aldetor.cpsk.fragment;

import android.view.View;

import cz.aldetor.cpsk.activity.MainActivity;

/**
 * Dispatches taps on ticket detail buttons to TicketDetailFragment, chosen by a fixed action code.
 */
public final class TicketDetailClickListener implements View.OnClickListener {
    public final TicketDetailFragment fragment;
    public final int action;

    public TicketDetailClickListener(TicketDetailFragment fragment, int i) {
        action = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                fragment.onRefundClicked();
                break;

            case 1:
                // Check-again goes through a static method that takes the fragment and the tapped
                // view.
                TicketDetailFragment.onCheckAgainClicked(fragment, view);
                break;

            default: {
                // Any other code opens the payment result for the ticket while a refund is in
                // progress. Otherwise it requests the operation mask again.
                if (fragment.ticket.isRefundInProgress()) {
                    fragment.startActivity(MainActivity.paymentResultIntent(fragment.session.context, fragment.ticket.getId()));
                } else {
                    fragment.requestOperationMask();
                }
                break;
            }
        }
    }
}
