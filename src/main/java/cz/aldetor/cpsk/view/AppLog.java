package cz.aldetor.cpsk.view;

/**
 * What a FjDetailTrip row is drawn for: the pager page of the journey detail that holds it
 * (cz.aldetor.cpsk.fragment.FjDetailTripCallback).
 */
public interface AppLog
{
}
