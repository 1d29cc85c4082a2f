/*
 * Runnable that copies a stored FjExtParam into the FjParamExtParams view, with type choosing how.
 * Type 0 clears the via place, sets the five checkboxes directly and sets the interchange time
 * through applyMinInterchangeTime with false. Any other type restores the via name from the stored
 * item and goes through the setter methods of params. Both branches read the same bits of
 * param.flags and finish by restoring vehicles and agencies.
 */
package cz.aldetor.cpsk.view;

import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FjParamsDb;

public final class ParamExtLoader implements Runnable {
    public final int type;
    public final FjParamExtParams params;
    public final FjParamsDb.FjExtParam param;

    public ParamExtLoader(FjParamExtParams params, FjParamsDb.FjExtParam param, int type) {
        this.type = type;
        this.params = params;
        this.param = param;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                params.setVia(CrwsPlaces.CrwsObjectName.DEFAULT);
                params.setDirectJourneysOnly(param.directJourneysOnly);
                params.setWalkingBeginningEndChecked(param.walkingBeginningEnd);
                params.setMaxChanges(param.maxChanges);
                params.applyMinInterchangeTime(param.minInterchangeTime, false);
                // Bit mapping used by both branches: 0x20 no reservation, 0x1 barrierless, 0x2 low
                // floor, 0x4 bikes, 0x8 children; for example flags 0x21 checks only no
                // reservation and barrierless.
                params.noReservationCheckBox.setChecked((param.flags & 0x20) != 0);
                params.barrierlessCheckBox.setChecked((param.flags & 0x1) != 0);
                params.lowFloorCheckBox.setChecked((param.flags & 0x2) != 0);
                params.bikesCheckBox.setChecked((param.flags & 0x4) != 0);
                params.childrenCheckBox.setChecked((param.flags & 0x8) != 0);
                params.setVehicles(param.vehicles);
                params.setAgencies(param.agencies);
                break;
            default:
                // Only the stored item's name is kept; the via object is rebuilt from it with
                // false as its second argument.
                params.setVia(new CrwsPlaces.CrwsObjectName(param.via.getItem().getName(), false));
                params.setDirectJourneysOnly(param.directJourneysOnly);
                params.setWalkingBeginningEndChecked(param.walkingBeginningEnd);
                params.setMaxChanges(param.maxChanges);
                params.setMinInterchangeTime(param.minInterchangeTime);
                params.setNoReservationRequiredChecked((param.flags & 0x20) != 0);
                params.setBarrierlessJourneysChecked((param.flags & 0x1) != 0);
                params.setLowFloorVehiclesChecked((param.flags & 0x2) != 0);
                params.setBikesChecked((param.flags & 0x4) != 0);
                params.setChildrenChecked((param.flags & 0x8) != 0);
                params.setVehicles(param.vehicles);
                params.setAgencies(param.agencies);
                break;
        }
    }
}
