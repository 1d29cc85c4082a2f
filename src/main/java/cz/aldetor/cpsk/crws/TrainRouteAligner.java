/*
 * Aligns a train-data route to the queried stop and date, the same way MapTrainRouteAligner does
 * for map requests: convert records in the shared WrappedInd the index of the first stop matching
 * the request's station and arrival or departure minute of day, then rebuilds each stop with dates
 * offset from the query's midnight. With no match the holder keeps its prior value, and a negative
 * one returns the list as given.
 */
package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateMidnight;
import org.joda.time.base.BaseDateTime;


public final class TrainRouteAligner implements CoorsConverter {

    public final CrwsDepartures.CrwsGetTrainDataParam param;
    public final CrwsDepartures.CrwsGetTrainDataResult.WrappedInd wrappedInd;

    public TrainRouteAligner(CrwsDepartures.CrwsGetTrainDataParam paramListExps,
        CrwsDepartures.CrwsGetTrainDataResult.WrappedInd target) {
        param = paramListExps;
        wrappedInd = target;
    }

    @Override public final ImmutableList convert(ImmutableList paramListExps) {
        CrwsDepartures.CrwsGetTrainDataResult.WrappedInd target = wrappedInd;
        CrwsDepartures.CrwsGetTrainDataParam stationInd = param;
        for (int i = 0; i < paramListExps.size(); i ++) {
            CrwsTrains.CrwsTrainRouteInfo info = (CrwsTrains.CrwsTrainRouteInfo)paramListExps.get(i);
            // The time match ignores the date: only the minute of day of the chosen arrival or
            // departure time is compared.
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
            DateMidnight bookingId = new DateMidnight(desType.getMillis(), desType.getChronology());
            // from is the matched stop's cycle on the side the query names; every other stop's
            // days are counted relative to it.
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
                // Example: from 2; a stop with cycles 3 and 3 gets the next day for both, while
                // cycles 1 and 2 give the previous day and the query day. An arrival at exactly
                // 00:00 in cycle from that departs in a later cycle takes the departure's day.
                builder.a(info.cloneWithDates(info.getArrCycle() == from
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
