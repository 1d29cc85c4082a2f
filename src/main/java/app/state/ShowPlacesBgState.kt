/*
 * Holds place selection state with only trainSchemaInfo and refreshRequest required. Both vehicle
 * positions start at -1 and selectedPlaces starts null.
 */
package app.state

import cz.aldetor.cpsk.activity.BoundedList2
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketTrainSchemaInfo
import cz.aldetor.cpsk.model.TicketTrainSchemaRequest

data class ShowPlacesBgState(
    var trainSchemaInfo: EswsTicketTrainSchemaInfo,
    val refreshRequest: TicketTrainSchemaRequest?,
    var selectedPlaces: BoundedList2? = null,
    var selectedVehiclePosition: Int = -1,
    var previousVehiclePosition: Int = -1
)
