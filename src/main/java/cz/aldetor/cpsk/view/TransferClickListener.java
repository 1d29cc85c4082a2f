/*
 * Handles a tap on a transfer row of a journey result. When a fragment callback is set, it selects
 * the row's connection id on that fragment and stops there. Otherwise it passes the row's
 * connection info to the search listener, provided both are non-null.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

import cz.aldetor.cpsk.fragment.FjResultJourneyCallbacks;

public final class TransferClickListener implements android.view.View.OnClickListener {
    public final FjResultJourney.ViewHolderTransfer holder;
    public final ViewCallback fragment;
    public final SearchResultListener listener;

    public TransferClickListener(FjResultJourney.ViewHolderTransfer holder, ViewCallback fragment, SearchResultListener listener) {
        this.holder = holder;
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        FjResultJourney.ViewHolderTransfer holder = this.holder;
        ViewCallback fragment = this.fragment;
        if (fragment != null) {
            int position = FjResultJourney.ViewHolderTransfer.getConnectionId(holder);
            ((FjResultJourneyCallbacks) fragment).selectConnection(position);
            return;
        }
        SearchResultListener listener = this.listener;
        if (listener != null && FjResultJourney.ViewHolderTransfer.getConnInfo(holder) != null) {
            listener.onConnection(FjResultJourney.ViewHolderTransfer.getConnInfo(holder));
        }
    }
}
