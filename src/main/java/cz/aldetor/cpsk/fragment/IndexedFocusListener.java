/*
 * Handles clicks on a result row of FjResultFragment, keyed by kind. Kind 0 records the row's
 * connection as pending and shows the cannot-sell dialog in the child fragment manager. Any other
 * kind cancels the running price request, records the connection and sends a new request with
 * true, false, false.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.dialog.CannotBuyTicketDialog;
import cz.aldetor.cpsk.view.FjResultJourney;

public final class IndexedFocusListener implements View.OnClickListener {
    public final int kind;
    public final FjResultJourney target;
    public final FjResultFragment fragment;

    public IndexedFocusListener(FjResultFragment fjResultFragment, FjResultJourney fjResultJourney, int i) {
        this.kind = i;
        this.fragment = fjResultFragment;
        this.target = fjResultJourney;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FjResultFragment fjResultFragment = this.fragment;
        FjResultJourney fjResultJourney = this.target;
        int i = this.kind;
        switch (i) {
            case 0:
                int i2 = FjResultFragment.ZERO_VALUE;
                fjResultFragment.pendingBuyConnection = fjResultJourney.getConnection();
                // This dialog goes to the child fragment manager, whereas EventValue shows the
                // same dialog through the activity's manager.
                CannotBuyTicketDialog.newInstance(fjResultFragment.getString(R.string.tickets_error_dialog_cant_sell)).show(fjResultFragment.getChildFragmentManager(), "CannotBuyTicketWithRetry");
                return;
            case 1:
                int i3 = FjResultFragment.ZERO_VALUE;
                // The old request is cancelled before pendingBuyConnection is overwritten and the
                // new one sent.
                fjResultFragment.cancelPriceRequest();
                fjResultFragment.pendingBuyConnection = fjResultJourney.getConnection();
                fjResultFragment.sendNextPriceRequest(true, false, false);
                return;
            default:
                // Same steps as kind 1; the two kinds differ only in the value passed at
                // construction.
                int i4 = FjResultFragment.ZERO_VALUE;
                fjResultFragment.cancelPriceRequest();
                fjResultFragment.pendingBuyConnection = fjResultJourney.getConnection();
                fjResultFragment.sendNextPriceRequest(true, false, false);
                return;
        }
    }
}
