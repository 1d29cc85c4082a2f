package app.ui;

import android.content.Context;

import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.lib.task.TaskFragment;
import cz.aldetor.cpsk.lib.task.TaskResult;

import java.util.ArrayList;

/** Callback surface the hosting view provides to {@link CheckoutController}. Bridges the
 *  task fragment, context, and the error/reauth/result UI. */
public interface CheckoutCallbacks {
    /**
     * All three checkout tasks are started on this fragment and cancelled from it, keyed by
     * getSessionId.
     */
    TaskFragment getTaskFragment2();
    String getSessionId();
    Context getContext2();
    void showProgress();
    void hideProgress();

    /**
     * handle and isSpánek come back as the controller received them in startCheckout.
     */
    void showPriceError(int handle, CommonDb.Ticket ticket, String message, boolean isSpánek);
    void showTicketError(String message, CommonDb.Ticket ticket, boolean isSpánek);
    void onTaskFailed(TaskResult result);
    /**
     * Called instead of onTaskFailed when the error id is 22 or 1003.
     */
    void onSessionExpired();
    /** The basket is ready; hand the offer to the hosting view. */
    void onOfferReady(
            EswsBasket.EswsBasketOffersInfo offer, String basketId, CommonDb.Ticket ticket,
            ArrayList passengers, int currencyId
    );
}
