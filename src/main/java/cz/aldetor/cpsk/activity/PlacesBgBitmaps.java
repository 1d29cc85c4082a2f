/*
 * Mutable holder that pairs a ticket's background-places info with its background, free-seat and
 * occupied-seat bitmaps.
 */
package cz.aldetor.cpsk.activity;

import android.graphics.Bitmap;

import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketBgPlacesInfo;

public final class PlacesBgBitmaps
{
	public EswsTicket.EswsTicketBgPlacesInfo ticketPlacesInfo;
	public Bitmap backgroundBitmap;
	public Bitmap freeSeatsBitmap;
	public Bitmap occupiedSeatsBitmap;
}
