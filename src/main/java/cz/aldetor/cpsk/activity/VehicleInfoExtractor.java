/*
 * Function that reads either the number or the places of a vehicle schema info object, chosen by
 * index. Indexes 0 and 1 take EswsBasketOffersVehicleSchemaInfo, 2 and 3 take
 * EswsBasketOffersVehicleBgSchemaInfo, and 4 and any other value take
 * EswsTicketVehicleBgSchemaInfo.
 */
package cz.aldetor.cpsk.activity;

import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleBgSchemaInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleSchemaInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaInfo;

import java.util.function.Function;

public final class VehicleInfoExtractor implements Function {
    public final int index;

    public VehicleInfoExtractor(int index) {
        this.index = index;
    }

    @Override
    public final Object apply(Object o) {
        // Indexes 0, 2 and 4 return getNum, while 1, 3 and anything above 4 return getPlaces. The
        // argument must be of the class the index expects, or the cast throws ClassCastException.
        switch (index){
            case 0:
                return ((EswsBasket.EswsBasketOffersVehicleSchemaInfo) o).getNum();
            case 1:
                return ((EswsBasket.EswsBasketOffersVehicleSchemaInfo) o).getPlaces();
            case 2:
                return ((EswsBasket.EswsBasketOffersVehicleBgSchemaInfo) o).getNum();
            case 3:
                return ((EswsBasket.EswsBasketOffersVehicleBgSchemaInfo) o).getPlaces();
            case 4:
                return ((EswsTicket.EswsTicketVehicleBgSchemaInfo) o).getNum();
            default:
                return ((EswsTicket.EswsTicketVehicleBgSchemaInfo) o).getPlaces();
        }
    }
}
