/*
 * Receives the outcome of loading basket tickets: the ticket info, an error message, or a
 * cancellation.
 */
package cz.aldetor.cpsk.view;

import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;

public interface TicketsCallback {
    void onTicketsLoaded(EswsBasket.EswsBasketTicketsInfo result);
    void onError(String errorMsg);
    void onCancel();
}
