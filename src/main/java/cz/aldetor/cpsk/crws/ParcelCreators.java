/*
 * Type-coded factory that rebuilds parcelled objects. Each instance is fixed to one int code: read
 * constructs an object of that code's class from a ParcelReader, and newArray allocates an array
 * of the same class. Codes 0 to 8 map to the CrwsRestrictions and CrwsTrains records, 9 to
 * EswsError, and 10 to 28 to the EswsBasket records. The two switches form one table and must stay
 * aligned entry by entry. Any code outside 0 to 28, including negatives, falls into the default
 * branch.
 */
package cz.aldetor.cpsk.crws;

import app.container.ApiCreator;
import app.container.ParcelReader;

import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;

import cz.aldetor.cpsk.esws.EswsBase.EswsError;
import cz.aldetor.cpsk.esws.EswsBasket.BasketOffersPartsInfoClass;
import cz.aldetor.cpsk.esws.EswsBasket.EswsActivationInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsAddToBasketParam;
import cz.aldetor.cpsk.esws.EswsBasket.EswsAddToBasketResult;
import cz.aldetor.cpsk.esws.EswsBasket.EswsAlternativeOffer;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersBgPlacesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPartsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesDescInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPricesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersTrainsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleBgSchemaInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleSchemaInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsAttachmentInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsPassengersInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsThereAndBackInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsTrainsInfo;

/**
 * Immutable once constructed, so a single instance per code answers both read and newArray.
 */
public final class ParcelCreators extends ApiCreator
{
	/**
	 * Selects the class for both methods. It is not validated, so an out-of-range value behaves
	 * like the default code.
	 */
	public final int type;

	public ParcelCreators(final int type)
	{
		this.type = type;
	}

	/**
	 * Each case hands the reader to that class's ParcelReader constructor, which consumes the
	 * fields it needs. The reader must therefore be positioned at the start of an object written
	 * for this code. Example: type 6 yields a CrwsTrains.CrwsTrainDataInfo.
	 */
	@Override
	public final Object read(final ParcelReader parcelReader)
	{
		switch (this.type) {
			// A new class needs a new number here and the same number in newArray. Changing an
			// existing number changes which class that code builds.
			case 0:  return new CrwsRestrictions.CrwsExclusion(parcelReader);
            case 1:  return new CrwsTrains.CrwsFixedCodeInfo(parcelReader);
            case 2:  return new CrwsTrains.CrwsLegend(parcelReader);
            case 3:  return new CrwsTrains.CrwsRemarkInfo(parcelReader);
            case 4:  return new CrwsTrains.CrwsRemarksInfo(parcelReader);
            case 5:  return new CrwsTrains.CrwsStationInfo(parcelReader);
            case 6:  return new CrwsTrains.CrwsTrainDataInfo(parcelReader);
            case 7:  return new CrwsTrains.CrwsTrainInfo(parcelReader);
            case 8:  return new CrwsTrains.CrwsTrainRouteInfo(parcelReader);
            case 9:  return new EswsBase.EswsError(parcelReader);
			case 10: return new EswsBasket.BasketOffersPartsInfoClass(parcelReader);
			case 11: return new EswsBasket.EswsActivationInfo (parcelReader);
			case 12: return new EswsBasket.EswsAddToBasketParam(parcelReader);
			case 13: return new EswsBasket.EswsAddToBasketResult(parcelReader);
			case 14: return new EswsBasket.EswsAlternativeOffer(parcelReader);
			case 15: return new EswsBasket.EswsBasketOffersBgPlacesInfo(parcelReader);
			case 16: return new EswsBasket.EswsBasketOffersInfo(parcelReader);
			case 17: return new EswsBasket.EswsBasketOffersPartsInfo(parcelReader);
			case 18: return new EswsBasket.EswsBasketOffersPlacesDescInfo(parcelReader);
			case 19: return new EswsBasket.EswsBasketOffersPlacesInfo(parcelReader);
			case 20: return new EswsBasket.EswsBasketOffersPricesInfo(parcelReader);
			case 21: return new EswsBasket.EswsBasketOffersTrainsInfo(parcelReader);
			case 22: return new EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo(parcelReader);
			case 23: return new EswsBasket.EswsBasketOffersVehicleBgSchemaInfo(parcelReader);
			case 24: return new EswsBasket.EswsBasketOffersVehicleSchemaInfo(parcelReader);
			case 25: return new EswsBasket.EswsBasketTicketsAttachmentInfo(parcelReader);
			case 26: return new EswsBasket.EswsBasketTicketsInfo(parcelReader);
			case 27: return new EswsBasket.EswsBasketTicketsPassengersInfo(parcelReader);
			case 28: return new EswsBasket.EswsBasketTicketsThereAndBackInfo(parcelReader);
			// Reached for 29 and for every other unlisted value, not just one code.
			default: return new EswsBasket.EswsBasketTicketsTrainsInfo(parcelReader);
		}
	}

	/**
	 * Must return an array whose element class matches read's class for the same code; storing a
	 * read result into a mismatched array would throw ArrayStoreException. Example: type 6 and
	 * size 3 gives a CrwsTrainDataInfo[3] of nulls. A negative size throws
	 * NegativeArraySizeException.
	 */
	@Override
	public final Object[] newArray(final int size)
	{
		switch (this.type) {
			case 0:  return new CrwsRestrictions.CrwsExclusion[size];
			case 1:  return new CrwsTrains.CrwsFixedCodeInfo[size];
			case 2:  return new CrwsTrains.CrwsLegend[size];
			case 3:  return new CrwsTrains.CrwsRemarkInfo[size];
			case 4:  return new CrwsTrains.CrwsRemarksInfo[size];
			case 5:  return new CrwsTrains.CrwsStationInfo[size];
			case 6:  return new CrwsTrains.CrwsTrainDataInfo[size];
			case 7:  return new CrwsTrains.CrwsTrainInfo[size];
			case 8:  return new CrwsTrains.CrwsTrainRouteInfo[size];
            case 9:  return new EswsBase.EswsError[size];
			case 10: return new EswsBasket.BasketOffersPartsInfoClass[size];
			case 11: return new EswsBasket.EswsActivationInfo[size];
			case 12: return new EswsBasket.EswsAddToBasketParam[size];
			case 13: return new EswsBasket.EswsAddToBasketResult[size];
			case 14: return new EswsBasket.EswsAlternativeOffer[size];
			case 15: return new EswsBasket.EswsBasketOffersBgPlacesInfo[size];
			case 16: return new EswsBasket.EswsBasketOffersInfo[size];
			case 17: return new EswsBasket.EswsBasketOffersPartsInfo[size];
			case 18: return new EswsBasket.EswsBasketOffersPlacesDescInfo[size];
			case 19: return new EswsBasket.EswsBasketOffersPlacesInfo[size];
			case 20: return new EswsBasket.EswsBasketOffersPricesInfo[size];
			case 21: return new EswsBasket.EswsBasketOffersTrainsInfo[size];
			case 22: return new EswsBasket.EswsBasketOffersVehicleBgSchemaImageInfo[size];
			case 23: return new EswsBasket.EswsBasketOffersVehicleBgSchemaInfo[size];
			case 24: return new EswsBasket.EswsBasketOffersVehicleSchemaInfo[size];
			case 25: return new EswsBasket.EswsBasketTicketsAttachmentInfo[size];
			case 26: return new EswsBasket.EswsBasketTicketsInfo[size];
            case 27: return new EswsBasket.EswsBasketTicketsPassengersInfo[size];
            case 28: return new EswsBasket.EswsBasketTicketsThereAndBackInfo[size];
			// Mirrors the default in read, so out-of-range codes stay consistent between the two
			// methods.
			default: return new EswsBasket.EswsBasketTicketsTrainsInfo[size];
		}
	}
}
