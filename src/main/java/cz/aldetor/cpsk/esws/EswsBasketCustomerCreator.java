/*
 * Maps a small int to one of thirty nested types, EswsBasket ones for kinds 0 to 8 and
 * EswsCustomer ones from kind 9 on. It builds an instance from a ParcelReader through read, or
 * allocates a matching array through newArray. Both methods switch on the same final kind with
 * identical case numbers, so the objects and arrays from one creator share a class. Its kind 0
 * follows on from EswsBasketCreator's default type, and its own default, EswsLoginExtInfo, is
 * followed by EswsCustomerPaymentCreator's kind 0, EswsLoginExtParam.
 */
package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class EswsBasketCustomerCreator extends ApiCreator {
	/**
	 * Set once in the constructor; every call to read or newArray on this creator resolves the
	 * same type from it.
	 */
	public final int kind;

	/**
	 * Does no range check; values below 0 or above 28 are kept as given and later picked up by the
	 * default branches.
	 */
	public EswsBasketCustomerCreator(int kind) {
		this.kind = kind;
	}

	/**
	 * Hands the reader to the selected type's constructor and returns the new object as Object;
	 * kind 3, for instance, gives an EswsSetPassengersParam built from in.
	 */
	@Override
	public final Object read(ParcelReader in) {
		switch (kind) {
		case 0:
			return new EswsBasket.EswsSetBikesResult(in);
		case 1:
			return new EswsBasket.EswsSetDogsParam(in);
		case 2:
			return new EswsBasket.EswsSetDogsResult(in);
		case 3:
			return new EswsBasket.EswsSetPassengersParam(in);
		case 4:
			return new EswsBasket.EswsSetPassengersResult(in);
		case 5:
			return new EswsBasket.EswsSetTrainPlacesParam(in);
		case 6:
			return new EswsBasket.EswsSetTrainPlacesResult(in);
		case 7:
			return new EswsBasket.EswsThrowBasketAwayParam(in);
		case 8:
			return new EswsBasket.EswsThrowBasketAwayResult(in);
		// From this case on, the types come from EswsCustomer, not EswsBasket, though the
		// numbering carries on unbroken.
		case 9:
			return new EswsCustomer.EswsChangeCustomerProfileParam(in);
		case 10:
			return new EswsCustomer.EswsChangeCustomerProfileResult(in);
		case 11:
			return new EswsCustomer.EswsDeleteCustomerPrefParam(in);
		case 12:
			return new EswsCustomer.EswsDeleteCustomerPrefResult(in);
		case 13:
			return new EswsCustomer.EswsGetCustomerInfo(in);
		case 14:
			return new EswsCustomer.EswsGetCustomerInfoParam(in);
		case 15:
			return new EswsCustomer.EswsGetCustomerInfoResult(in);
		case 16:
			return new EswsCustomer.EswsGetCustomerPrefInfo(in);
		case 17:
			return new EswsCustomer.EswsGetCustomerPrefParam(in);
		case 18:
			return new EswsCustomer.EswsGetCustomerPrefResult(in);
		case 19:
			return new EswsCustomer.EswsGetCustomerPrefsInfo(in);
		case 20:
			return new EswsCustomer.EswsGetCustomerPrefsParam(in);
		case 21:
			return new EswsCustomer.EswsGetCustomerPrefsResult(in);
		case 22:
			return new EswsCustomer.EswsGetHistoryTicketsParam(in);
		case 23:
			return new EswsCustomer.EswsGetTicketHistoryInfo(in);
		case 24:
			return new EswsCustomer.EswsGetTicketHistoryResult(in);
		case 25:
			return new EswsCustomer.EswsGetTicketsParam(in);
		case 26:
			return new EswsCustomer.EswsGetTicketsResult(in);
		case 27:
			return new EswsCustomer.EswsLogOffParam(in);
		case 28:
			return new EswsCustomer.EswsLogOffResult(in);
		// Catches kind 29 and every out-of-range value alike, so a mistyped kind yields an
		// EswsLoginExtInfo rather than failing.
		default:
			return new EswsCustomer.EswsLoginExtInfo(in);
		}
	}

	/**
	 * Keeps case for case the mapping used by read, so kind 3 gives an EswsSetPassengersParam
	 * array of length size; changing one switch without the other would pair objects with arrays
	 * of another class.
	 */
	@Override
	public final Object[] newArray(int size) {
		switch (kind) {
		case 0:
			return new EswsBasket.EswsSetBikesResult[size];
		case 1:
			return new EswsBasket.EswsSetDogsParam[size];
		case 2:
			return new EswsBasket.EswsSetDogsResult[size];
		case 3:
			return new EswsBasket.EswsSetPassengersParam[size];
		case 4:
			return new EswsBasket.EswsSetPassengersResult[size];
		case 5:
			return new EswsBasket.EswsSetTrainPlacesParam[size];
		case 6:
			return new EswsBasket.EswsSetTrainPlacesResult[size];
		case 7:
			return new EswsBasket.EswsThrowBasketAwayParam[size];
		case 8:
			return new EswsBasket.EswsThrowBasketAwayResult[size];
		case 9:
			return new EswsCustomer.EswsChangeCustomerProfileParam[size];
		case 10:
			return new EswsCustomer.EswsChangeCustomerProfileResult[size];
		case 11:
			return new EswsCustomer.EswsDeleteCustomerPrefParam[size];
		case 12:
			return new EswsCustomer.EswsDeleteCustomerPrefResult[size];
		case 13:
			return new EswsCustomer.EswsGetCustomerInfo[size];
		case 14:
			return new EswsCustomer.EswsGetCustomerInfoParam[size];
		case 15:
			return new EswsCustomer.EswsGetCustomerInfoResult[size];
		case 16:
			return new EswsCustomer.EswsGetCustomerPrefInfo[size];
		case 17:
			return new EswsCustomer.EswsGetCustomerPrefParam[size];
		case 18:
			return new EswsCustomer.EswsGetCustomerPrefResult[size];
		case 19:
			return new EswsCustomer.EswsGetCustomerPrefsInfo[size];
		case 20:
			return new EswsCustomer.EswsGetCustomerPrefsParam[size];
		case 21:
			return new EswsCustomer.EswsGetCustomerPrefsResult[size];
		case 22:
			return new EswsCustomer.EswsGetHistoryTicketsParam[size];
		case 23:
			return new EswsCustomer.EswsGetTicketHistoryInfo[size];
		case 24:
			return new EswsCustomer.EswsGetTicketHistoryResult[size];
		case 25:
			return new EswsCustomer.EswsGetTicketsParam[size];
		case 26:
			return new EswsCustomer.EswsGetTicketsResult[size];
		case 27:
			return new EswsCustomer.EswsLogOffParam[size];
		case 28:
			return new EswsCustomer.EswsLogOffResult[size];
		// Mirrors read's fallback, so any kind outside 0 to 28 gets an EswsLoginExtInfo array.
		default:
			return new EswsCustomer.EswsLoginExtInfo[size];
		}
	}
}
