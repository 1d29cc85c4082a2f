/*
 * Callback interface with seven notifications. JourneyDelayClickListener calls onDataChanged after
 * it flips and saves the settings flag.
 */
package cz.aldetor.cpsk.view;

import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.model.TicketPlacesWrapper;

public interface SearchResultListener {
    public void onError(String str);

    public void onCancel();

    public void onTicketPlaces(TicketPlacesWrapper ticketPlacesWrapper);

    public void onBasketTickets(EswsBasket.EswsBasketTicketsInfo eswsBasketTicketsInfo);

    public void onDataChanged();

    public void onConnection(CrwsConnections.CrwsConnectionInfo crwsConnectionInfo);

    public void onSelected(String str, String str2, String str3);
}
