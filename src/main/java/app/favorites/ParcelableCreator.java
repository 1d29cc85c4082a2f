/*
 * Rebuilds one of many parcelled model types, chosen by an integer kind fixed when the creator is
 * constructed. The read and newArray methods branch on the same kind values, so each array's
 * element type matches the objects read. Kind 16 is built from a nested basket tickets-info object
 * rather than straight from the reader.
 */
package app.favorites;

import app.container.ApiCreator;
import app.container.ParcelReader;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.SavedJourney;
import cz.aldetor.cpsk.db.TicketsHistoryDb;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTimeKey;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idpk.models.IdpkZoneInfo;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTimeKey;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkZone;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import cz.aldetor.cpsk.lib.location.LocBounds;
import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.location.LocPointEx;

public final class ParcelableCreator extends ApiCreator {
	/**
	 * Selects the type for both read and newArray; it is final, so an instance always produces the
	 * same type.
	 */
	public final int kind;

	public ParcelableCreator(int kind) {
		this.kind = kind;
	}

	@Override
	public final Object read(ParcelReader p) {
		// Each case hands the reader to the type's own constructor, so that constructor decides
		// the order in which fields are consumed.
		switch (kind) {
		case 10:
			return new FdParamsDb.FdParam(p);
		case 11:
			return new FjParamsDb.Agencies(p);
		case 12:
			return new FjParamsDb.FjExtParam(p);
		case 13:
			return new FjParamsDb.FjParam(p);
		case 14:
			return new FjParamsDb.Vehicle(p);
		case 15:
			return new SavedJourney(p);
		case 16:
			// Reads a nested EswsBasketTicketsInfo through that class's CREATOR and wraps it,
			// instead of passing the reader to TicketHistory.
			TicketsHistoryDb.TicketHistory history = new TicketsHistoryDb.TicketHistory(
					(EswsBasket.EswsBasketTicketsInfo) p.readObject(EswsBasket.EswsBasketTicketsInfo.CREATOR));
			return history;
		case 17:
			return new WatchedJourneysDb.WatchedJourney(p);
		case 18:
			return new LocBounds(p);
		case 19:
			return new LocPoint(p);
		case 20:
			return new LocPointEx(p);
		case 21:
			return new IdeskaTicket(p);
		case 22:
			return new IdeskaTimeKey(p);
		case 23:
			return new IdpkTicket(p);
		case 24:
			return new IdpkZoneInfo(p);
		case 25:
			return new IdsOkTicket(p);
		case 26:
			return new IdsOkTimeKey(p);
		case 27:
			return new IdsOkZone(p);
		// Any kind not listed, including values below 10 or above 27, yields an IdzkTicket, so a
		// wrong kind raises no error here.
		default:
			return new IdzkTicket(p);
		}
	}

	@Override
	public final Object[] newArray(int x) {
		// Mirrors read case by case; for example, kind 19 reads a LocPoint and allocates
		// LocPoint[x].
		switch (kind) {
		case 10:
			return new FdParamsDb.FdParam[x];
		case 11:
			return new FjParamsDb.Agencies[x];
		case 12:
			return new FjParamsDb.FjExtParam[x];
		case 13:
			return new FjParamsDb.FjParam[x];
		case 14:
			return new FjParamsDb.Vehicle[x];
		case 15:
			return new SavedJourney[x];
		case 16:
			return new TicketsHistoryDb.TicketHistory[x];
		case 17:
			return new WatchedJourneysDb.WatchedJourney[x];
		case 18:
			return new LocBounds[x];
		case 19:
			return new LocPoint[x];
		case 20:
			return new LocPointEx[x];
		case 21:
			return new IdeskaTicket[x];
		case 22:
			return new IdeskaTimeKey[x];
		case 23:
			return new IdpkTicket[x];
		case 24:
			return new IdpkZoneInfo[x];
		case 25:
			return new IdsOkTicket[x];
		case 26:
			return new IdsOkTimeKey[x];
		case 27:
			return new IdsOkZone[x];
		default:
			return new IdzkTicket[x];
		}
	}

}
