/*
 * Maps an int index to one of thirty classes: EswsTicket records, models from the ids.duk and
 * ids.idsjmk packages, and TaskErrors types. read rebuilds an instance from a ParcelReader and
 * newArray allocates an array of the same class. Each factory is fixed to one index at
 * construction. Most indices delegate all reading to a constructor that takes the reader, but
 * index 23 fills an InspectionImagesResult field by field, and index 27 turns an int code into an
 * existing TaskErrors.BaseError constant instead of creating an object. Any index outside 0 to 28
 * selects TaskErrors.SimpleError.
 */
package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ParcelReader;
import cz.aldetor.cpsk.ids.duk.models.AllowedSuperZones;
import cz.aldetor.cpsk.ids.duk.models.DukProduct;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.duk.models.InspectionImagesResult;
import cz.aldetor.cpsk.ids.duk.models.TimeKey;
import cz.aldetor.cpsk.ids.duk.models.Zone;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.task.TaskErrors;

public final class TicketErrorTypeFactory extends ApiCreator {
    /**
     * Chooses the class for both read and newArray, and is final once the constructor has run.
     */
    public final int type;

    /**
     * Stores the index unchecked, so out-of-range values silently select TaskErrors.SimpleError.
     */
    public TicketErrorTypeFactory(int i) {
        this.type = i;
    }

    /**
     * Returns a freshly built object for every index except 27, which hands back a shared enum
     * constant. Index 27 can also fail with an exception rather than returning a value.
     */
    @Override // app.container.ApiCreator
    public final Object read(ParcelReader parcelReader) {
        // Both locals exist only to carry the BaseError constant chosen in case 27 to one of its
        // two return statements.
        TaskErrors.BaseError baseError;
        TaskErrors.BaseError baseError2;
        switch (this.type) {
            case 0:
                return new EswsTicket.EswsIdsInfo(parcelReader);
            case 1:
                return new EswsTicket.EswsRefundTicketFinishParam(parcelReader);
            case 2:
                return new EswsTicket.EswsRefundTicketFinishResult(parcelReader);
            case 3:
                return new EswsTicket.EswsRefundTicketInfo(parcelReader);
            case 4:
                return new EswsTicket.EswsRefundTicketStartParam(parcelReader);
            case 5:
                return new EswsTicket.EswsRefundTicketStartResult(parcelReader);
            case 6:
                return new EswsTicket.EswsRefundTicketTrainsInfo(parcelReader);
            case 7:
                return new EswsTicket.EswsReleaseRefundParam(parcelReader);
            case 8:
                return new EswsTicket.EswsReleaseRefundResult(parcelReader);
            case 9:
                return new EswsTicket.EswsTicketBgPlacesInfo(parcelReader);
            case 10:
                return new EswsTicket.EswsTicketPlacesDescInfo(parcelReader);
            case 11:
                return new EswsTicket.EswsTicketPlacesInfo(parcelReader);
            case 12:
                return new EswsTicket.EswsTicketRefundInfo(parcelReader);
            case 13:
                return new EswsTicket.EswsTicketTrainSchemaInfo(parcelReader);
            case 14:
                return new EswsTicket.EswsTicketVehicleBgSchemaImageInfo(parcelReader);
            case 15:
                return new EswsTicket.EswsTicketVehicleBgSchemaInfo(parcelReader);
            case 16:
                return new EswsTicket.EswsTicketVehicleSchemaInfo(parcelReader);
            case 17:
                return new EswsTicket.EswsTicketsNewTicketInfo(parcelReader);
            case 18:
                return new EswsTicket.EswsTicketsPassengersInfo(parcelReader);
            case 19:
                return new EswsTicket.EswsTicketsThereAndBackInfo(parcelReader);
            case 20:
                // Indices 20 to 25 build models from the ids.duk package, and 26 builds
                // IdsJmkTicket.
                return new AllowedSuperZones(parcelReader);
            case 21:
                return new DukProduct(parcelReader);
            case 22:
                return new DukTicket(parcelReader);
            case 23:
                // InspectionImagesResult is created empty and filled here, unlike the other cases.
                // The reads carry no key, so the order of these five calls (two strings, two
                // bitmaps, then a boolean) alone decides which value lands in which field.
                InspectionImagesResult inspectionImagesResult = new InspectionImagesResult();
                inspectionImagesResult.caption = parcelReader.readString();
                inspectionImagesResult.description = parcelReader.readString();
                inspectionImagesResult.image = parcelReader.readBitmap();
                inspectionImagesResult.thumbnail = parcelReader.readBitmap();
                inspectionImagesResult.valid = parcelReader.readBoolean();
                return inspectionImagesResult;
            case 24:
                return new TimeKey(parcelReader);
            case 25:
                return new Zone(parcelReader);
            case 26:
                return new IdsJmkTicket(parcelReader);
            case 27:
                // Reads a single int code and maps it to a BaseError constant. Only -5 to 0 are
                // recognised: for example, -2 gives ERR_SERVER_ERROR and 0 gives ERR_OK.
                int readInt = parcelReader.readInt();
                if (readInt == -5) {
                    baseError2 = TaskErrors.BaseError.ERR_FILE_ERROR;
                } else if (readInt == -4) {
                    baseError2 = TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES;
                } else {
                    if (readInt == -3) {
                        baseError = TaskErrors.BaseError.ERR_CONNECTION_ERROR_COMMUNICATION;
                    } else if (readInt == -2) {
                        baseError = TaskErrors.BaseError.ERR_SERVER_ERROR;
                    } else if (readInt == -1) {
                        baseError = TaskErrors.BaseError.ERR_UNKNOWN_ERROR;
                    } else if (readInt == 0) {
                        baseError = TaskErrors.BaseError.ERR_OK;
                    } else {
                        // Any other code, such as 1 or -6, ends the read with
                        // Exceptions.NotImplementedException instead of returning a value.
                        throw new Exceptions.NotImplementedException();
                    }
                    // Codes -3 to 0 return through this statement, and -5 and -4 return through
                    // the later one; both return the matched constant itself.
                    return baseError;
                }
                return baseError2;
            case 28:
                // Index 28 builds an ErrCodeMsgError, while every unlisted index builds a
                // SimpleError through the default branch.
                return new TaskErrors.ErrCodeMsgError(parcelReader);
            default:
                return new TaskErrors.SimpleError(parcelReader);
        }
    }

    /**
     * Allocates a null-filled array of length i whose element type matches the class read yields
     * for the same index. Editing one switch without the other would break that match, and a
     * negative i throws NegativeArraySizeException.
     */
    @Override // app.container.ApiCreator
    public final Object[] newArray(int i) {
        switch (this.type) {
            case 0:
                return new EswsTicket.EswsIdsInfo[i];
            case 1:
                return new EswsTicket.EswsRefundTicketFinishParam[i];
            case 2:
                return new EswsTicket.EswsRefundTicketFinishResult[i];
            case 3:
                return new EswsTicket.EswsRefundTicketInfo[i];
            case 4:
                return new EswsTicket.EswsRefundTicketStartParam[i];
            case 5:
                return new EswsTicket.EswsRefundTicketStartResult[i];
            case 6:
                return new EswsTicket.EswsRefundTicketTrainsInfo[i];
            case 7:
                return new EswsTicket.EswsReleaseRefundParam[i];
            case 8:
                return new EswsTicket.EswsReleaseRefundResult[i];
            case 9:
                return new EswsTicket.EswsTicketBgPlacesInfo[i];
            case 10:
                return new EswsTicket.EswsTicketPlacesDescInfo[i];
            case 11:
                return new EswsTicket.EswsTicketPlacesInfo[i];
            case 12:
                return new EswsTicket.EswsTicketRefundInfo[i];
            case 13:
                return new EswsTicket.EswsTicketTrainSchemaInfo[i];
            case 14:
                return new EswsTicket.EswsTicketVehicleBgSchemaImageInfo[i];
            case 15:
                return new EswsTicket.EswsTicketVehicleBgSchemaInfo[i];
            case 16:
                return new EswsTicket.EswsTicketVehicleSchemaInfo[i];
            case 17:
                return new EswsTicket.EswsTicketsNewTicketInfo[i];
            case 18:
                return new EswsTicket.EswsTicketsPassengersInfo[i];
            case 19:
                return new EswsTicket.EswsTicketsThereAndBackInfo[i];
            case 20:
                return new AllowedSuperZones[i];
            case 21:
                return new DukProduct[i];
            case 22:
                return new DukTicket[i];
            case 23:
                return new InspectionImagesResult[i];
            case 24:
                return new TimeKey[i];
            case 25:
                return new Zone[i];
            case 26:
                return new IdsJmkTicket[i];
            case 27:
                // The array type for index 27 is BaseError, matching the enum constants that read
                // returns for that index.
                return new TaskErrors.BaseError[i];
            case 28:
                return new TaskErrors.ErrCodeMsgError[i];
            default:
                // Mirrors the default in read, so any index outside 0 to 28 gives a SimpleError
                // array.
                return new TaskErrors.SimpleError[i];
        }
    }
}
