/*
 * Handles the buy popup of FjDetailFragment. Direct payment and add back trip both need a usable
 * price offer. With one, the item either starts the buy flow or buys the ticket at once, using a
 * connection info built from the fragment's connection and offer. Without one, it stores a
 * FjDetailActionRunnable with 1 or 2 as the pending action, and requests a price unless that
 * request task is already running.
 */
package cz.aldetor.cpsk.fragment;

import android.view.MenuItem;
import android.widget.PopupMenu;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;

public final class ImplicitDefaultMap implements PopupMenu.OnMenuItemClickListener {
    public final FjDetailFragment fragment;

    public ImplicitDefaultMap(FjDetailFragment fjDetailFragment) {
        this.fragment = fjDetailFragment;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_direct_to_payment) {
            FjDetailFragment fjDetailFragment = this.fragment;
            EswsBasket.EswsBasketOffersInfo eswsBasketOffersInfo = fjDetailFragment.priceOffer;
            // A null or skipped offer counts as no price.
            if (eswsBasketOffersInfo == null || eswsBasketOffersInfo.priceOfferSkipped()) {
                // The pending action is replaced even when a request is already under way, so the
                // latest item choice wins.
                fjDetailFragment.pendingPriceAction = new FjDetailActionRunnable(fjDetailFragment, 1);
                // containsTask keeps a second price request from starting under the same tag.
                if (!fjDetailFragment.taskFragment.containsTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", fjDetailFragment.taskTag)) {
                    fjDetailFragment.requestPrice();
                }
            } else {
                fjDetailFragment.startBuyFlow(new CrwsConnections.CrwsConnectionInfo(fjDetailFragment.connection, fjDetailFragment.priceOffer));
            }
            // Both handled items return true, whether they bought at once or deferred.
            return true;
        } else if (menuItem.getItemId() != R.id.menu_add_back_trip) {
            // Unknown items are left unhandled.
            return false;
        } else {
            FjDetailFragment fjDetailFragment2 = this.fragment;
            EswsBasket.EswsBasketOffersInfo eswsBasketOffersInfo2 = fjDetailFragment2.priceOffer;
            if (eswsBasketOffersInfo2 == null || eswsBasketOffersInfo2.priceOfferSkipped()) {
                fjDetailFragment2.pendingPriceAction = new FjDetailActionRunnable(fjDetailFragment2, 2);
                if (!fjDetailFragment2.taskFragment.containsTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", fjDetailFragment2.taskTag)) {
                    fjDetailFragment2.requestPrice();
                }
            } else {
                // Back trip calls buyTicket, where direct payment calls startBuyFlow.
                fjDetailFragment2.buyTicket(new CrwsConnections.CrwsConnectionInfo(fjDetailFragment2.connection, fjDetailFragment2.priceOffer));
            }
            return true;
        }
    }
}
