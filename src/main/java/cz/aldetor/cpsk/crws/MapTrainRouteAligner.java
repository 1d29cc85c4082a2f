package cz.aldetor.cpsk.crws;

import w5.y_2;

/**
 * Same alignment as TrainRouteAligner, driven by a CrwsMapTrainDataAuxDescParam.
 */
public final class MapTrainRouteAligner implements CoorsConverter {

    public final CrwsDepartures.CrwsMapTrainDataAuxDescParam param;
    public final CrwsDepartures.CrwsMapTrainDataAuxDescResult.WrappedInd wrappedInd;

    public MapTrainRouteAligner(CrwsDepartures.CrwsMapTrainDataAuxDescParam paramListExps,
        CrwsDepartures.CrwsMapTrainDataAuxDescResult.WrappedInd target) {
        param = paramListExps;
        wrappedInd = target;
    }

    /**
     * Locates the queried stop, stores its index in wrappedInd, then redates all stops relative to
     * the queried date time. Without a match the input list is returned as is.
     */
    @Override public final w5.h_2 convert(y_2 paramListExps) {
        CrwsDepartures.CrwsMapTrainDataAuxDescResult.WrappedInd target = wrappedInd;
        CrwsDepartures.CrwsMapTrainDataAuxDescParam stationInd = param;
        // The break keeps the first match when a station appears twice with the same time.
        for (int i = 0; i < paramListExps.d; i ++) {
            CrwsTrains.CrwsTrainRouteInfo info = (CrwsTrains.CrwsTrainRouteInfo)paramListExps.get(i);
            if (info.getStation().getStation() == stationInd.getStation()
                 && (stationInd.getIsArr() ? info.getArrDateTimeValid()
                     : info.getDepDateTimeValid()).v() == stationInd
                         .getDateTime().v()) {
                target.value = i;
                break;
            }
        }
        // Relies on wrappedInd.value starting negative, so "not found" leaves the route untouched.
        if (target.value >= 0) {
            xb.f desType = stationInd.getDateTime();
            wb.a_2 bookingId = new wb.a_2(desType.a, desType.b);
            int from = stationInd.getIsArr()
                 ? ((CrwsTrains.CrwsTrainRouteInfo)paramListExps.get(target.value))
                         .getArrCycle()
                 : ((CrwsTrains.CrwsTrainRouteInfo)paramListExps.get(target.value))
                         .getDepCycle();
            w5.c_2 builder = w5.h_2.i();
            for (w5.d cursor = paramListExps
                .listIterator(0); cursor.hasNext();) {
                CrwsTrains.CrwsTrainRouteInfo info = (CrwsTrains.CrwsTrainRouteInfo)cursor
                    .next();
                // Each date comes from the cycle difference to the matched stop, e.g. 5 minus 4
                // gives 1. An arrival on the reference cycle with an invalid time uses the
                // departure cycle when the two differ.
                builder.a(info.cloneWithDates(info.getArrCycle() == from
                     ? (info.getArrDateTimeValid().v() == 0
                         && info.getArrCycle() != info.getDepCycle())
                                 ? bookingId
                                     .F(info.getDepCycle() - from)
                                 : bookingId
                     : bookingId.F(info.getArrCycle() - from),
                    info.getDepCycle() == from ? bookingId
                         : bookingId.F(info.getDepCycle() - from)));
            }
            paramListExps = builder.f();
        }
        return paramListExps;
    }
}
