/*
 * Presents one of four train-data results as a CrwsTransferLink, with kind choosing how result is
 * cast: 0 for train alternatives, 1 for a connection train, 2 for train data, any other value for
 * map train data. Each getter switches on kind and reads the trip, the delay query from the
 * request parameter held in the result, and the from and to stop indexes on the trip's route. Link
 * description, distance and transfer coordinates are constant for every kind.
 */
package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;

public final class JourneyLegAdapter implements CrwsTransferLink {
    // Selects which result type is wrapped in result
    public final int kind;
    /**
     * Cast in every getter to the class kind names; nothing checks the match here, so a mismatched
     * pair throws ClassCastException on the first getter call.
     */
    public final CrwsBase.CrwsResult result;

    public JourneyLegAdapter(CrwsBase.CrwsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    /**
     * Takes the delay query from the request parameter the result carries, not from the result
     * itself.
     */
    @Override
    public final String getDelayQuery() {
        switch (kind) {
            case 0:
                return ((CrwsConnections.CrwsGetConnectionTrainAlternativesParam)
                    ((CrwsConnections.CrwsGetConnectionTrainAlternativesResult)result)
                    .getParam()).getDelayQuery();
            case 1:
                return ((CrwsConnections.CrwsGetConnectionTrainParam)
                    ((CrwsConnections.CrwsGetConnectionTrainResult)result).getParam())
                    .getDelayQuery();
            case 2:
                return ((CrwsDepartures.CrwsGetTrainDataParam)
                    ((CrwsDepartures.CrwsGetTrainDataResult)result).getParam())
                    .getDelayQuery();
            default:
                return ((CrwsDepartures.CrwsMapTrainDataAuxDescParam)
                    ((CrwsDepartures.CrwsMapTrainDataAuxDescResult)result).getParam())
                    .getDelayQuery();
        }
    }

    /**
     * Every kind returns the empty string.
     */
    @Override
    public final String getFormattedLinkDesc() {
        switch (kind) {
            case 0:
                return "";
            case 1:
                return "";
            case 2:
                return "";
            default:
                return "";
        }
    }

    @Override
    public final int getFrom() {
        switch (kind) {
            case 0:
                return ((CrwsConnections.CrwsGetConnectionTrainAlternativesResult)result)
                    .getFrom();
            case 1:
                return ((CrwsConnections.CrwsGetConnectionTrainResult)result).getFrom();
            // An arrival query makes the leg start at the route's first stop, index 0; a departure
            // query starts it at the queried station.
            case 2: {
                CrwsDepartures.CrwsGetTrainDataResult ra =
                    (CrwsDepartures.CrwsGetTrainDataResult)result;
                return ((CrwsDepartures.CrwsGetTrainDataParam)ra.getParam()).getIsArr()
                    ? 0 : CrwsDepartures.CrwsGetTrainDataResult.getStationIndex(ra);
            }
            // Starts at the queried station's index on the route.
            default:
                return CrwsDepartures.CrwsMapTrainDataAuxDescResult.getStationIndex(
                    (CrwsDepartures.CrwsMapTrainDataAuxDescResult)result);
        }
    }

    /**
     * Every kind reports a distance of 0.
     */
    @Override
    public final int getLinkDist() {
        switch (kind) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 0;
            default:
                return 0;
        }
    }

    @Override
    public final int getTo() {
        switch (kind) {
            case 0:
                return ((CrwsConnections.CrwsGetConnectionTrainAlternativesResult)result)
                    .getTo();
            case 1:
                return ((CrwsConnections.CrwsGetConnectionTrainResult)result).getTo();
            // Mirror of getFrom: an arrival query ends at the queried station, a departure query
            // runs to the route's last index. Example: station at index 3 on a 10-stop route gives
            // 0 to 3 for arrival and 3 to 9 for departure.
            case 2: {
                CrwsDepartures.CrwsGetTrainDataResult ra =
                    (CrwsDepartures.CrwsGetTrainDataResult)result;
                return ((CrwsDepartures.CrwsGetTrainDataParam)ra.getParam()).getIsArr()
                    ? CrwsDepartures.CrwsGetTrainDataResult.getStationIndex(ra)
                    : CrwsDepartures.CrwsGetTrainDataResult.getTrainInfo(ra).getRoute().size() - 1;
            }
            // Ends the parameter's offset past the queried station, e.g. station index 2 and
            // offset 4 give 6.
            default: {
                CrwsDepartures.CrwsMapTrainDataAuxDescResult rb =
                    (CrwsDepartures.CrwsMapTrainDataAuxDescResult)result;
                int from = CrwsDepartures.CrwsMapTrainDataAuxDescResult.getStationIndex(rb);
                return CrwsDepartures.CrwsMapTrainDataAuxDescParam.getToOffset(rb.getParam()) + from;
            }
        }
    }

    /**
     * Every kind returns an empty list.
     */
    @Override
    public final ImmutableList<?> getTransferCoors() {
        switch (kind) {
            case 0: {
                return ImmutableList.of();
            }
            case 1: {
                return ImmutableList.of();
            }
            case 2: {
                return ImmutableList.of();
            }
            default: {
                return ImmutableList.of();
            }
        }
    }

    @Override
    public final CrwsTrains.CrwsTrainDataInfo getTrip() {
        switch (kind) {
            case 0:
                return ((CrwsConnections.CrwsGetConnectionTrainAlternativesResult)result)
                    .getInfo();
            case 1:
                return ((CrwsConnections.CrwsGetConnectionTrainResult)result).getInfo();
            case 2:
                return CrwsDepartures.CrwsGetTrainDataResult.getTrainInfo(
                    (CrwsDepartures.CrwsGetTrainDataResult)result);
            default:
                return CrwsDepartures.CrwsMapTrainDataAuxDescResult.getTrainInfo(
                    (CrwsDepartures.CrwsMapTrainDataAuxDescResult)result);
        }
    }
}
