/*
 * Turns a places-info object into an int wherever a ToIntFunction is accepted; the type fixed at
 * construction decides which class the argument is cast to and which getter is read.
 */
package cz.aldetor.cpsk.activity;

import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersBgPlacesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketBgPlacesInfo;

import java.util.function.ToIntFunction;

public final class PlaceNumExtractor implements ToIntFunction {
    // Selects which places info type is read.
    public final int type;

    public PlaceNumExtractor(int type) {
        this.type = type;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        // Type 0 expects EswsBasketOffersPlacesInfo and type 1 expects
        // EswsBasketOffersBgPlacesInfo, both read through getNum. Any other value expects
        // EswsTicketBgPlacesInfo, read through getDesc, and a different class throws
        // ClassCastException.
        switch (this.type) {
            case 0:
                return ((EswsBasket.EswsBasketOffersPlacesInfo) obj).getNum();
            case 1:
                return ((EswsBasket.EswsBasketOffersBgPlacesInfo) obj).getNum();
            default:
                return ((EswsTicket.EswsTicketBgPlacesInfo) obj).getDesc();
        }
    }
}
