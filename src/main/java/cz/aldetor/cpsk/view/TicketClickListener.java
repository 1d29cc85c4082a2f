/*
 * Click listener that passes the id of its bound basket tickets info to the callbacks' onError.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;

public final class TicketClickListener implements View.OnClickListener
{
    public final EswsBasket.EswsBasketTicketsInfo info;
    public final TicketsCallback callbacks;
    /**
     * kind is fixed at construction and is read only by the switch in onClick.
     */
    public final int kind;

    public TicketClickListener(TicketsCallback callbacks, EswsBasket.EswsBasketTicketsInfo info, int kind)
    {
        this.kind = kind;
        this.callbacks = callbacks;
        this.info = info;
    }

    @Override
    public void onClick(View v) {

        // Every value of kind, including those outside 0 to 3, ends in the same onError call with
        // the ticket info's id, so kind does not change the outcome.
        switch (kind) {
            case 0:
                callbacks.onError(info.getId());
                break;
            case 1:
                callbacks.onError(info.getId());
                break;
            case 2:
                callbacks.onError(info.getId());
                break;
            case 3:
                callbacks.onError(info.getId());
                break;
            default:
                callbacks.onError(info.getId());
                break;
        }
    }
}
