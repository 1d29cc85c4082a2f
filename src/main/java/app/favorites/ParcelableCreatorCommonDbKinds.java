// Kinds 0 to 9 moved unchanged out of ParcelableCreator: an obfuscated copy of the readers of the
// CommonDb types (Passenger, UserProfile, ...), which read themselves through their own CREATORs.
// Nothing creates these kinds; the file stays out of the build (build-tools/keep-out.txt).
package app.favorites;

import app.container.ApiCreator;
import app.container.ParcelReader;
import app.log.TimeConstants;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.CommonDb;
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

/**
 * Reads and creates one of ten CommonDb types, chosen by kind; read and newArray use the same kind
 * numbers, so a kind added to one needs its matching case in the other.
 */
final class ParcelableCreatorCommonDbKinds {
	/**
	 * Values are read back in the exact order they were written, field after field, so a read call
	 * moved, added or dropped here shifts every later value. Nested objects and list elements are
	 * read through the nested type's own CREATOR, so their layout is defined by that type and not
	 * by this switch.
	 */
	public final Object read(ParcelReader p) {
		switch (kind) {
		case 0:
			CommonDb.Passenger passenger = new CommonDb.Passenger();
			passenger.a = p.readLong();
			// readObject takes the CREATOR of the expected class, and the cast fixes the field's
			// type; the reductions list is read element by element with PassengerReduction's
			// CREATOR.
			passenger.b = (CommonDb.UserProfile) p.readObject(CommonDb.UserProfile.CREATOR);
			passenger.c = (CommonDb.PassengerType) p.readObject(CommonDb.PassengerType.CREATOR);
			passenger.d = p.readImmutableList(CommonDb.PassengerReduction.CREATOR);
			passenger.e = p.readBoolean();
			passenger.f = p.readBoolean();
			return passenger;
		case 1:
			CommonDb.PassengerGroup passengerGroup = new CommonDb.PassengerGroup();
			// Each list element is read through Passenger.CREATOR, so the group's layout is a
			// passenger count followed by the passengers.
			passengerGroup.a = p.readImmutableList(CommonDb.Passenger.CREATOR);
			return passengerGroup;
		case 2:
			CommonDb.PassengerName passengerName = new CommonDb.PassengerName();
			passengerName.a = p.readString();
			passengerName.b = p.readString();
			// older class versions did not store the remaining fields
			if (p.getClassVersion(CommonDb.PassengerName.class.getName()) <= 1) {
				passengerName.c = TimeConstants.EPOCH;
				passengerName.d = "";
				passengerName.e = "";
			} else {
				passengerName.c = p.readDateTime();
				passengerName.d = p.readString();
				passengerName.e = p.readString();
			}
			return passengerName;
		case 3:
			CommonDb.PassengerNameGroup nameGroup = new CommonDb.PassengerNameGroup();
			nameGroup.a = p.readImmutableList(CommonDb.PassengerName.CREATOR);
			return nameGroup;
		case 4:
			CommonDb.PassengerReduction reduction = new CommonDb.PassengerReduction();
			reduction.a = p.readLong();
			reduction.b = p.readString();
			reduction.c = p.readInt();
			return reduction;
		case 5:
			CommonDb.PassengerType passengerType = new CommonDb.PassengerType();
			passengerType.a = p.readLong();
			passengerType.b = p.readString();
			passengerType.c = p.readIntegers();
			passengerType.d = p.readInt();
			return passengerType;
		case 6:
			CommonDb.PassengerTypesAndReductions typesAndReductions = new CommonDb.PassengerTypesAndReductions(0);
			typesAndReductions.a = p.readLong();
			typesAndReductions.b = p.readImmutableList(CommonDb.PassengerType.CREATOR);
			typesAndReductions.c = p.readImmutableList(CommonDb.PassengerReduction.CREATOR);
			typesAndReductions.d = p.readInt();
			typesAndReductions.e = p.readInt();
			return typesAndReductions;
		case 7:
			CommonDb.Ticket ticket = new CommonDb.Ticket(0);
			ticket.e = "";
			ticket.f = "";
			// readOptParcelableWithName returns an untyped object, and the cast throws
			// ClassCastException if a different class was stored in that slot.
			ticket.a = (CrwsConnections.CrwsConnectionInfo) p.readOptParcelableWithName();
			ticket.b = (FjParamsDb.FjParam) p.readOptParcelableWithName();
			ticket.c = p.readOptDateTime();
			ticket.d = (CrwsConnections.CrwsConnectionInfo) p.readOptParcelableWithName();
			// these two values are read only to advance the parcel and are discarded
			FjParamsDb.FjParam param = (FjParamsDb.FjParam) p.readOptParcelableWithName();
			p.readOptDateTime();
			ticket.e = p.readString();
			ticket.f = p.readString();
			return ticket;
		case 8:
			CommonDb.UsedEmailGroup emailGroup = new CommonDb.UsedEmailGroup();
			emailGroup.a = p.readStrings();
			return emailGroup;
		case 9:
			CommonDb.UserProfile profile = new CommonDb.UserProfile();
			profile.a = p.readString();
			profile.b = p.readInt();
			profile.c = p.readString();
			profile.d = p.readString();
			profile.e = p.readString();
			profile.f = p.readString();
			profile.g = p.readString();
			// fields added in later class versions fall back to defaults
			if (p.getClassVersion(CommonDb.UserProfile.class.getName()) <= 1) {
				profile.h = TimeConstants.EPOCH;
			} else {
				profile.h = p.readDateTime();
			}
			if (p.getClassVersion(CommonDb.UserProfile.class.getName()) <= 2) {
				profile.j = false;
			} else {
				profile.j = p.readBoolean();
			}
			return profile;
		}
	}

	/**
	 * Returns an empty typed array of length x for the kind; in Java its elements all start as
	 * null.
	 */
	public final Object[] newArray(int x) {
		switch (kind) {
		case 0:
			return new CommonDb.Passenger[x];
		case 1:
			return new CommonDb.PassengerGroup[x];
		case 2:
			return new CommonDb.PassengerName[x];
		case 3:
			return new CommonDb.PassengerNameGroup[x];
		case 4:
			return new CommonDb.PassengerReduction[x];
		case 5:
			return new CommonDb.PassengerType[x];
		case 6:
			return new CommonDb.PassengerTypesAndReductions[x];
		case 7:
			return new CommonDb.Ticket[x];
		case 8:
			return new CommonDb.UsedEmailGroup[x];
		case 9:
			return new CommonDb.UserProfile[x];
		}
	}
}
