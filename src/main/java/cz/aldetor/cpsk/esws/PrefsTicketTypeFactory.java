/*
 * Maps an int index to one of thirty classes from the EswsPrefs and EswsTicket groups. read
 * rebuilds an instance from a ParcelReader, and newArray allocates an array of the matching class.
 * The index is fixed per factory at construction, so each instance serves exactly one class. Both
 * methods switch on it with the same table: 0 to 19 name EswsPrefs classes, 20 to 28 name
 * EswsTicket classes, and every other value falls to EswsTicket.EswsGetTicketTrainSchemaResult.
 */
package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class PrefsTicketTypeFactory extends ApiCreator {
    /**
     * Selects the class for both read and newArray. Being final, it stays the same for the
     * factory's whole life.
     */
    public final int type;

    /**
     * Accepts any int without checking it. Values outside 0 to 28, negatives included, are not
     * rejected and resolve to the default class.
     */
    public PrefsTicketTypeFactory(int i) {
        this.type = i;
    }

    /**
     * Delegates all reading to the chosen class's constructor, which takes the reader directly.
     * For example, type 25 yields EswsTicket.EswsGetTicketInfo and type 26 yields
     * EswsTicket.EswsGetTicketInfoParam, so neighbouring indices can name similarly spelled
     * classes.
     */
    @Override // app.container.ApiCreator
    public final Object read(ParcelReader parcelReader) {
        switch (this.type) {
            case 0:
                // Index 0 here is EswsMovePrefsFavoriteResult, while its Param counterpart is the
                // default class of PaymentPrefsTypeFactory, so that pair is split across the two
                // factories.
                return new EswsPrefs.EswsMovePrefsFavoriteResult(parcelReader);
            case 1:
                return new EswsPrefs.EswsPrefsAdvancedFormArrDepInfo(parcelReader);
            case 2:
                return new EswsPrefs.EswsPrefsAdvancedFormConnInfo(parcelReader);
            case 3:
                return new EswsPrefs.EswsPrefsFormInfo(parcelReader);
            case 4:
                return new EswsPrefs.EswsPrefsFormWithPassengersInfo(parcelReader);
            case 5:
                return new EswsPrefs.EswsPrefsItemArrDepInfo(parcelReader);
            case 6:
                return new EswsPrefs.EswsPrefsItemConnInfo(parcelReader);
            case 7:
                return new EswsPrefs.EswsPrefsObjectItemInfo(parcelReader);
            case 8:
                return new EswsPrefs.EswsPrefsPassengerInfo(parcelReader);
            case 9:
                return new EswsPrefs.EswsPrefsPassengersInfo(parcelReader);
            case 10:
                return new EswsPrefs.EswsPrefsSearchItemInfo(parcelReader);
            case 11:
                return new EswsPrefs.EswsPrefsShieldInfo(parcelReader);
            case 12:
                return new EswsPrefs.EswsPrefsUserInputArrDepInfo(parcelReader);
            case 13:
                return new EswsPrefs.EswsPrefsUserInputConnInfo(parcelReader);
            case 14:
                return new EswsPrefs.EswsPutPrefsCombinationParam(parcelReader);
            case 15:
                return new EswsPrefs.EswsPutPrefsCombinationResult(parcelReader);
            case 16:
                return new EswsPrefs.EswsPutPrefsPassengersParam(parcelReader);
            case 17:
                return new EswsPrefs.EswsPutPrefsPassengersResult(parcelReader);
            case 18:
                return new EswsPrefs.EswsPutPrefsSearchItemParam(parcelReader);
            case 19:
                return new EswsPrefs.EswsPutPrefsSearchItemResult(parcelReader);
            case 20:
                // From index 20 onward the classes come from EswsTicket instead of EswsPrefs.
                return new EswsTicket.EswsActivateTicketParam(parcelReader);
            case 21:
                return new EswsTicket.EswsActivateTicketResult(parcelReader);
            case 22:
                return new EswsTicket.EswsGetReturnOperationMaskInfo(parcelReader);
            case 23:
                return new EswsTicket.EswsGetReturnOperationMaskParam(parcelReader);
            case 24:
                return new EswsTicket.EswsGetReturnOperationMaskResult(parcelReader);
            case 25:
                return new EswsTicket.EswsGetTicketInfo(parcelReader);
            case 26:
                return new EswsTicket.EswsGetTicketInfoParam(parcelReader);
            case 27:
                return new EswsTicket.EswsGetTicketInfoResult(parcelReader);
            case 28:
                return new EswsTicket.EswsGetTicketTrainSchemaParam(parcelReader);
            // Reached for 29 and for every index not matched above.
            default:
                return new EswsTicket.EswsGetTicketTrainSchemaResult(parcelReader);
        }
    }

    /**
     * Returns an array of length i, filled with nulls, whose element class is the one read
     * constructs for the same index. The two switches must list the same class per case or they
     * would disagree. A negative i throws NegativeArraySizeException.
     */
    @Override // app.container.ApiCreator
    public final Object[] newArray(int i) {
        switch (this.type) {
            case 0:
                return new EswsPrefs.EswsMovePrefsFavoriteResult[i];
            case 1:
                return new EswsPrefs.EswsPrefsAdvancedFormArrDepInfo[i];
            case 2:
                return new EswsPrefs.EswsPrefsAdvancedFormConnInfo[i];
            case 3:
                return new EswsPrefs.EswsPrefsFormInfo[i];
            case 4:
                return new EswsPrefs.EswsPrefsFormWithPassengersInfo[i];
            case 5:
                return new EswsPrefs.EswsPrefsItemArrDepInfo[i];
            case 6:
                return new EswsPrefs.EswsPrefsItemConnInfo[i];
            case 7:
                return new EswsPrefs.EswsPrefsObjectItemInfo[i];
            case 8:
                return new EswsPrefs.EswsPrefsPassengerInfo[i];
            case 9:
                return new EswsPrefs.EswsPrefsPassengersInfo[i];
            case 10:
                return new EswsPrefs.EswsPrefsSearchItemInfo[i];
            case 11:
                return new EswsPrefs.EswsPrefsShieldInfo[i];
            case 12:
                return new EswsPrefs.EswsPrefsUserInputArrDepInfo[i];
            case 13:
                return new EswsPrefs.EswsPrefsUserInputConnInfo[i];
            case 14:
                return new EswsPrefs.EswsPutPrefsCombinationParam[i];
            case 15:
                return new EswsPrefs.EswsPutPrefsCombinationResult[i];
            case 16:
                return new EswsPrefs.EswsPutPrefsPassengersParam[i];
            case 17:
                return new EswsPrefs.EswsPutPrefsPassengersResult[i];
            case 18:
                return new EswsPrefs.EswsPutPrefsSearchItemParam[i];
            case 19:
                return new EswsPrefs.EswsPutPrefsSearchItemResult[i];
            case 20:
                return new EswsTicket.EswsActivateTicketParam[i];
            case 21:
                return new EswsTicket.EswsActivateTicketResult[i];
            case 22:
                return new EswsTicket.EswsGetReturnOperationMaskInfo[i];
            case 23:
                return new EswsTicket.EswsGetReturnOperationMaskParam[i];
            case 24:
                return new EswsTicket.EswsGetReturnOperationMaskResult[i];
            case 25:
                return new EswsTicket.EswsGetTicketInfo[i];
            case 26:
                return new EswsTicket.EswsGetTicketInfoParam[i];
            case 27:
                return new EswsTicket.EswsGetTicketInfoResult[i];
            case 28:
                return new EswsTicket.EswsGetTicketTrainSchemaParam[i];
            // Same fallback class as the default in read.
            default:
                return new EswsTicket.EswsGetTicketTrainSchemaResult[i];
        }
    }
}
