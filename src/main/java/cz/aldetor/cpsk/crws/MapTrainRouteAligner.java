/*
 * Aligns a map-train route to the queried stop and date: convert finds the first stop whose
 * station and arrival or departure minute of day match the request, writes its index into the
 * shared WrappedInd, and rebuilds every stop with dates counted from the query's midnight. The
 * index is not reset first, so with no match the holder keeps its earlier value, and only a
 * negative value returns the list unchanged.
 */
package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateMidnight;
import org.joda.time.base.BaseDateTime;


public final class MapTrainRouteAligner implements CoorsConverter {

    public final CrwsDepartures.CrwsMapTrainDataAuxDescParam param;
    public final CrwsDepartures.CrwsMapTrainDataAuxDescResult.WrappedInd wrappedInd;

    public MapTrainRouteAligner(CrwsDepartures.CrwsMapTrainDataAuxDescParam paramListExps,
        CrwsDepartures.CrwsMapTrainDataAuxDescResult.WrappedInd target) {
        param = paramListExps;
        wrappedInd = target;
    }

    @Override public final ImmutableList convert(ImmutableList paramListExps) {
        CrwsDepartures.CrwsMapTrainDataAuxDescResult.WrappedInd target = wrappedInd;
        CrwsDepartures.CrwsMapTrainDataAuxDescParam stationInd = param;
        for (int i = 0; i < paramListExps.size(); i ++) {
            CrwsTrains.CrwsTrainRouteInfo info = (CrwsTrains.CrwsTrainRouteInfo)paramListExps.get(i);
            // Only the minute of day is compared, not the date, so a stop at 08:15 on any day
            // matches a query at 08:15.
            if (info.getStation().getStation() == stationInd.getStation()
                 && (stationInd.getIsArr() ? info.getArrDateTimeValid()
                     : info.getDepDateTimeValid()).getMinuteOfDay() == stationInd
                         .getDateTime().getMinuteOfDay()) {
                target.value = i;
                break;
            }
        }
        if (target.value >= 0) {
            BaseDateTime desType = stationInd.getDateTime();
            // Midnight of the query's day in the query's chronology, the anchor all rebuilt dates
            // are offset from.
            DateMidnight bookingId = new DateMidnight(desType.getMillis(), desType.getChronology());
            int from = stationInd.getIsArr()
                 ? ((CrwsTrains.CrwsTrainRouteInfo)paramListExps.get(target.value))
                         .getArrCycle()
                 : ((CrwsTrains.CrwsTrainRouteInfo)paramListExps.get(target.value))
                         .getDepCycle();
            ImmutableList.Builder builder = ImmutableList.builder();
            for (UnmodifiableListIterator cursor = paramListExps
                .listIterator(0); cursor.hasNext();) {
                CrwsTrains.CrwsTrainRouteInfo info = (CrwsTrains.CrwsTrainRouteInfo)cursor
                    .next();
                // Each date is midnight plus the stop's cycle minus the matched cycle, in days.
                // Example: from 1; a stop with cycles 0 and 0 gets the day before, and one
                // arriving at 00:00 with cycles 1 and 2 gets the next day for both.
                builder.add(info.cloneWithDates(info.getArrCycle() == from
                     ? (info.getArrDateTimeValid().getMinuteOfDay() == 0
                         && info.getArrCycle() != info.getDepCycle())
                                 ? bookingId
                                     .plusDays(info.getDepCycle() - from)
                                 : bookingId
                     : bookingId.plusDays(info.getArrCycle() - from),
                    info.getDepCycle() == from ? bookingId
                         : bookingId.plusDays(info.getDepCycle() - from)));
            }
            paramListExps = builder.build();
        }
        return paramListExps;
    }
}
