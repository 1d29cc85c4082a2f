package cz.aldetor.cpsk.view;

/**
 * The owner of the rows of a departures result: FdResultTrip's overflow menu hands its stop and
 * line filters to it (the departures result fragment).
 */
public interface FdResultTripCallbacks {
}
