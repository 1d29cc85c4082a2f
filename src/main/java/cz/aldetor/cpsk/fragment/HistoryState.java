/*
 * Handles popup-menu clicks, holding an untyped source and payload whose meaning depends on kind.
 * Kinds 0 and 1 forward the direct-payment and add-back-trip items to a stored click listener.
 * They pass it either buyMoreButton of an FjDetailFragment or a stored view. Any other kind acts
 * on an FjResultFragment row: direct payment buys at once. Add back trip either proceeds with a
 * usable cached price offer, or cancels the current price request and asks for a new price for
 * that connection. Items other than these two return false.
 */
package cz.aldetor.cpsk.fragment;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.view.FjResultJourney;
import app.fragment.MainFragment;

public final class HistoryState implements PopupMenu.OnMenuItemClickListener {
    public final int kind;
    public final Object payload;
    public final Object source;

    /**
     * Always kind 1: payload is the listener, and source is the view it is called with.
     */
    public HistoryState(View.OnClickListener listener, View view) {
        this.kind = 1;
        this.payload = listener;
        this.source = view;
    }

    /**
     * Kind 0 takes the FjDetailFragment as source and the buy listener as payload; kind 2 the
     * FjResultFragment as source and the FjResultJourney row as payload.
     */
    public HistoryState(Object source, Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.source = source;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        boolean z = true;
        switch (this.kind) {
            case 0:
                FjDetailFragment fjDetailFragment = (FjDetailFragment) this.source;
                View.OnClickListener onClickListener = (View.OnClickListener) this.payload;
                if (menuItem.getItemId() != R.id.menu_direct_to_payment && menuItem.getItemId() != R.id.menu_add_back_trip) {
                    z = false;
                } else {
                    // The listener receives buyMoreButton as its view, whichever of the two items
                    // triggered it.
                    onClickListener.onClick(fjDetailFragment.buyMoreButton);
                }
                return z;
            case 1:
                View.OnClickListener onClickListener2 = (View.OnClickListener) this.payload;
                View view = (View) this.source;
                int i = FjResultFragment.ZERO_VALUE;
                if (menuItem.getItemId() != R.id.menu_direct_to_payment && menuItem.getItemId() != R.id.menu_add_back_trip) {
                    z = false;
                } else {
                    // Kind 1 passes the stored view instead of a fragment button.
                    onClickListener2.onClick(view);
                }
                return z;
            default:
                FjResultFragment fjResultFragment = (FjResultFragment) this.source;
                FjResultJourney fjResultJourney = (FjResultJourney) this.payload;
                int i2 = FjResultFragment.ZERO_VALUE;
                if (menuItem.getItemId() == R.id.menu_direct_to_payment) {
                    fjResultFragment.buyDirectly(fjResultJourney);
                } else if (menuItem.getItemId() == R.id.menu_add_back_trip) {
                    // Offers are looked up by the connection id of the row.
                    EswsBasket.EswsBasketOffersInfo eswsBasketOffersInfo2 = (EswsBasket.EswsBasketOffersInfo) fjResultFragment.priceOffers.get(fjResultJourney.getConnection().getId());
                    // A missing or skipped offer means no usable price is known yet.
                    if (eswsBasketOffersInfo2 != null && !eswsBasketOffersInfo2.priceOfferSkipped()) {
                        fjResultFragment.onBackTripTicket(fjResultJourney);
                    } else {
                        fjResultFragment.cancelPriceRequest();
                        // The connection is recorded as pending before a new price request is sent
                        // with true, true, false; IndexedFocusListener sends the same request with
                        // the second argument false.
                        fjResultFragment.pendingBuyConnection = fjResultJourney.getConnection();
                        fjResultFragment.sendNextPriceRequest(true, true, false);
                    }
                } else {
                    z = false;
                }
                return z;
        }
    }

    /**
     * Same as the Object constructor but typed for MainFragment sources; the argument order is
     * fragment, payload, kind.
     */
    public HistoryState(MainFragment mainFragment, Object obj, int i) {
        this.kind = i;
        this.source = mainFragment;
        this.payload = obj;
    }
}
