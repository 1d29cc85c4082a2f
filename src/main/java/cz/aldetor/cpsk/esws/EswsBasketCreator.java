/*
 * Maps a small int to one of thirty nested EswsBasket types, both to build an instance from a
 * ParcelReader and to allocate an array of that type. The kind fixed at construction picks the
 * type, and read and newArray switch on it with the same case numbers, so one creator's objects
 * and arrays share a class. Kinds 0 to 28 name one type each, and any other value falls to the
 * default, EswsSetBikesParam, whose Result counterpart is kind 0 of EswsBasketCustomerCreator.
 */
package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class EswsBasketCreator extends ApiCreator {
	/**
	 * Chooses the type in both switches; being final, it keeps one creator tied to one type for
	 * its whole life.
	 */
	public final int kind;

	/**
	 * Accepts any int without a range check, so a bad value is not rejected but lands in the
	 * default branch of both methods.
	 */
	public EswsBasketCreator(int kind) {
		this.kind = kind;
	}

	/**
	 * Passes the reader unchanged to the chosen type's constructor and returns the result as
	 * Object; kind 5, for example, yields an EswsCreateBasketInfo built from in.
	 */
	@Override
	public final Object read(ParcelReader in) {
		switch (kind) {
		case 0:
			return new EswsBasket.EswsBikesInfo(in);
		case 1:
			return new EswsBasket.EswsComputeBikesParam(in);
		case 2:
			return new EswsBasket.EswsComputeBikesResult(in);
		case 3:
			return new EswsBasket.EswsComputeDogsParam(in);
		case 4:
			return new EswsBasket.EswsComputeDogsResult(in);
		case 5:
			return new EswsBasket.EswsCreateBasketInfo(in);
		case 6:
			return new EswsBasket.EswsCreateBasketParam(in);
		case 7:
			return new EswsBasket.EswsCreateBasketResult(in);
		case 8:
			return new EswsBasket.EswsDogsInfo(in);
		case 9:
			return new EswsBasket.EswsGetBasketInfo(in);
		case 10:
			return new EswsBasket.EswsGetBasketInfoParam(in);
		case 11:
			return new EswsBasket.EswsGetBasketInfoResult(in);
		case 12:
			return new EswsBasket.EswsGetPriceOfferInfoParam(in);
		case 13:
			return new EswsBasket.EswsGetPriceOfferInfoResult(in);
		case 14:
			return new EswsBasket.EswsGetTrainSchema1Param(in);
		case 15:
			return new EswsBasket.EswsGetTrainSchema1Result(in);
		case 16:
			return new EswsBasket.EswsGetTrainSchemaInfo(in);
		case 17:
			return new EswsBasket.EswsPriceOfferPlaceDetailInfo(in);
		case 18:
			return new EswsBasket.EswsPriceOfferRequest(in);
		case 19:
			return new EswsBasket.EswsPriceOfferReservationsInfo(in);
		case 20:
			return new EswsBasket.EswsPriceOfferRollbackParam(in);
		case 21:
			return new EswsBasket.EswsPriceOfferRollbackResult(in);
		case 22:
			return new EswsBasket.EswsRemoveFromBasketParam(in);
		case 23:
			return new EswsBasket.EswsRemoveFromBasketResult(in);
		case 24:
			return new EswsBasket.EswsRemoveFromPriceOfferParam(in);
		case 25:
			return new EswsBasket.EswsRemoveFromPriceOfferResult(in);
		case 26:
			return new EswsBasket.EswsReservationType(in);
		case 27:
			return new EswsBasket.EswsSetActivationTypeParam(in);
		case 28:
			return new EswsBasket.EswsSetActivationTypeResult(in);
		// Taken for kind 29 and for any value outside 0 to 28, such as -1 or 100, so a wrong kind
		// quietly gives EswsSetBikesParam instead of an error.
		default:
			return new EswsBasket.EswsSetBikesParam(in);
		}
	}

	/**
	 * Must keep the same number-to-type mapping as read, so adding or moving a type means editing
	 * both switches alike; kind 5 here gives an EswsCreateBasketInfo array of the given size.
	 */
	@Override
	public final Object[] newArray(int size) {
		switch (kind) {
		case 0:
			return new EswsBasket.EswsBikesInfo[size];
		case 1:
			return new EswsBasket.EswsComputeBikesParam[size];
		case 2:
			return new EswsBasket.EswsComputeBikesResult[size];
		case 3:
			return new EswsBasket.EswsComputeDogsParam[size];
		case 4:
			return new EswsBasket.EswsComputeDogsResult[size];
		case 5:
			return new EswsBasket.EswsCreateBasketInfo[size];
		case 6:
			return new EswsBasket.EswsCreateBasketParam[size];
		case 7:
			return new EswsBasket.EswsCreateBasketResult[size];
		case 8:
			return new EswsBasket.EswsDogsInfo[size];
		case 9:
			return new EswsBasket.EswsGetBasketInfo[size];
		case 10:
			return new EswsBasket.EswsGetBasketInfoParam[size];
		case 11:
			return new EswsBasket.EswsGetBasketInfoResult[size];
		case 12:
			return new EswsBasket.EswsGetPriceOfferInfoParam[size];
		case 13:
			return new EswsBasket.EswsGetPriceOfferInfoResult[size];
		case 14:
			return new EswsBasket.EswsGetTrainSchema1Param[size];
		case 15:
			return new EswsBasket.EswsGetTrainSchema1Result[size];
		case 16:
			return new EswsBasket.EswsGetTrainSchemaInfo[size];
		case 17:
			return new EswsBasket.EswsPriceOfferPlaceDetailInfo[size];
		case 18:
			return new EswsBasket.EswsPriceOfferRequest[size];
		case 19:
			return new EswsBasket.EswsPriceOfferReservationsInfo[size];
		case 20:
			return new EswsBasket.EswsPriceOfferRollbackParam[size];
		case 21:
			return new EswsBasket.EswsPriceOfferRollbackResult[size];
		case 22:
			return new EswsBasket.EswsRemoveFromBasketParam[size];
		case 23:
			return new EswsBasket.EswsRemoveFromBasketResult[size];
		case 24:
			return new EswsBasket.EswsRemoveFromPriceOfferParam[size];
		case 25:
			return new EswsBasket.EswsRemoveFromPriceOfferResult[size];
		case 26:
			return new EswsBasket.EswsReservationType[size];
		case 27:
			return new EswsBasket.EswsSetActivationTypeParam[size];
		case 28:
			return new EswsBasket.EswsSetActivationTypeResult[size];
		// Same fallback as in read, so an out-of-range kind gets an EswsSetBikesParam array.
		default:
			return new EswsBasket.EswsSetBikesParam[size];
		}
	}
}
