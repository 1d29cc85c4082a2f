/*
 * Turns a fixed int index into one of thirty payment and preferences data classes, either by
 * rebuilding an instance from a ParcelReader or by allocating a typed array. Each factory instance
 * is bound to one index when it is constructed and keeps it in an immutable field, so a given
 * instance always produces the same class. read and newArray both switch on that field using the
 * same index-to-class table. Indices 0 to 28 are listed explicitly and every other value goes to
 * the default branch.
 */
package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class PaymentPrefsTypeFactory extends ApiCreator {
    /**
     * Index into the class table that read and newArray share. Because it is final it cannot
     * change after the constructor, so read and newArray on one instance always agree.
     */
    public final int type;

    /**
     * Stores the index without a range check. A value such as 29, 40 or -1 is accepted and later
     * lands in the default branch of both switches.
     */
    public PaymentPrefsTypeFactory(int i) {
        this.type = i;
    }

    /**
     * Builds one object of the indexed class by handing the reader straight to that class's
     * constructor, which does all the field reading; nothing is read here before dispatch. For
     * example, a factory built with 7 returns a new EswsPaymentEapi19.EswsPaymentInitParam.
     */
    @Override // app.container.ApiCreator
    public final Object read(ParcelReader parcelReader) {
        switch (this.type) {
            case 0:
                return new EswsPayment.EswsPaymentStartParam(parcelReader);
            case 1:
                return new EswsPayment.EswsPaymentStartResult(parcelReader);
            case 2:
                return new EswsPayment.EswsPaymentStopParam(parcelReader);
            case 3:
                return new EswsPayment.EswsPaymentStopResult(parcelReader);
            case 4:
                return new EswsPayment.EswsPaymentTypeInfo(parcelReader);
            case 5:
                // Indices 0 to 4 build nested classes of EswsPayment, 5 to 14 those of
                // EswsPaymentEapi19, and 15 onward those of EswsPrefs.
                return new EswsPaymentEapi19.AuthenticateData(parcelReader);
            case 6:
                return new EswsPaymentEapi19.DeviceFingerprintRequest(parcelReader);
            case 7:
                return new EswsPaymentEapi19.EswsPaymentInitParam(parcelReader);
            case 8:
                return new EswsPaymentEapi19.EswsPaymentInitResult(parcelReader);
            case 9:
                return new EswsPaymentEapi19.EswsPaymentProcessParam(parcelReader);
            case 10:
                return new EswsPaymentEapi19.EswsPaymentProcessResult(parcelReader);
            case 11:
                return new EswsPaymentEapi19.FingerprintData(parcelReader);
            case 12:
                return new EswsPaymentEapi19.SdkChallengeData(parcelReader);
            case 13:
                return new EswsPaymentEapi19.SdkFingerprintData(parcelReader);
            case 14:
                return new EswsPaymentEapi19.SdkFingerprintRequestData(parcelReader);
            case 15:
                return new EswsPrefs.EswsAddPrefsFavoriteParam(parcelReader);
            case 16:
                return new EswsPrefs.EswsAddPrefsFavoriteResult(parcelReader);
            case 17:
                return new EswsPrefs.EswsAddPrefsFavoriteWithPutParam(parcelReader);
            case 18:
                return new EswsPrefs.EswsAddPrefsFavoriteWithPutResult(parcelReader);
            case 19:
                return new EswsPrefs.EswsDeletePrefsFavoriteParam(parcelReader);
            case 20:
                return new EswsPrefs.EswsDeletePrefsFavoriteResult(parcelReader);
            case 21:
                return new EswsPrefs.EswsDeletePrefsParam(parcelReader);
            case 22:
                return new EswsPrefs.EswsDeletePrefsResult(parcelReader);
            case 23:
                return new EswsPrefs.EswsGetPrefsFormInfoParam(parcelReader);
            case 24:
                return new EswsPrefs.EswsGetPrefsFormInfoResult(parcelReader);
            case 25:
                return new EswsPrefs.EswsGetPrefsFormInfoWithPassengersParam(parcelReader);
            case 26:
                return new EswsPrefs.EswsGetPrefsFormInfoWithPassengersResult(parcelReader);
            case 27:
                return new EswsPrefs.EswsGetPrefsPassengersParam(parcelReader);
            case 28:
                return new EswsPrefs.EswsGetPrefsPassengersResult(parcelReader);
            // Catches every index not listed above, so EswsMovePrefsFavoriteParam is built for 29
            // and also for any larger or negative index.
            default:
                return new EswsPrefs.EswsMovePrefsFavoriteParam(parcelReader);
        }
    }

    /**
     * Allocates an array of length i whose element class matches what read builds for the same
     * index. Like every new Java object array it starts filled with nulls, and a negative i throws
     * NegativeArraySizeException. Changing a case here without changing the same case in read
     * would make the two methods disagree on the class.
     */
    @Override // app.container.ApiCreator
    public final Object[] newArray(int i) {
        switch (this.type) {
            case 0:
                return new EswsPayment.EswsPaymentStartParam[i];
            case 1:
                return new EswsPayment.EswsPaymentStartResult[i];
            case 2:
                return new EswsPayment.EswsPaymentStopParam[i];
            case 3:
                return new EswsPayment.EswsPaymentStopResult[i];
            case 4:
                return new EswsPayment.EswsPaymentTypeInfo[i];
            case 5:
                return new EswsPaymentEapi19.AuthenticateData[i];
            case 6:
                return new EswsPaymentEapi19.DeviceFingerprintRequest[i];
            case 7:
                return new EswsPaymentEapi19.EswsPaymentInitParam[i];
            case 8:
                return new EswsPaymentEapi19.EswsPaymentInitResult[i];
            case 9:
                return new EswsPaymentEapi19.EswsPaymentProcessParam[i];
            case 10:
                return new EswsPaymentEapi19.EswsPaymentProcessResult[i];
            case 11:
                return new EswsPaymentEapi19.FingerprintData[i];
            case 12:
                return new EswsPaymentEapi19.SdkChallengeData[i];
            case 13:
                return new EswsPaymentEapi19.SdkFingerprintData[i];
            case 14:
                return new EswsPaymentEapi19.SdkFingerprintRequestData[i];
            case 15:
                return new EswsPrefs.EswsAddPrefsFavoriteParam[i];
            case 16:
                return new EswsPrefs.EswsAddPrefsFavoriteResult[i];
            case 17:
                return new EswsPrefs.EswsAddPrefsFavoriteWithPutParam[i];
            case 18:
                return new EswsPrefs.EswsAddPrefsFavoriteWithPutResult[i];
            case 19:
                return new EswsPrefs.EswsDeletePrefsFavoriteParam[i];
            case 20:
                return new EswsPrefs.EswsDeletePrefsFavoriteResult[i];
            case 21:
                return new EswsPrefs.EswsDeletePrefsParam[i];
            case 22:
                return new EswsPrefs.EswsDeletePrefsResult[i];
            case 23:
                return new EswsPrefs.EswsGetPrefsFormInfoParam[i];
            case 24:
                return new EswsPrefs.EswsGetPrefsFormInfoResult[i];
            case 25:
                return new EswsPrefs.EswsGetPrefsFormInfoWithPassengersParam[i];
            case 26:
                return new EswsPrefs.EswsGetPrefsFormInfoWithPassengersResult[i];
            case 27:
                return new EswsPrefs.EswsGetPrefsPassengersParam[i];
            case 28:
                return new EswsPrefs.EswsGetPrefsPassengersResult[i];
            // Mirrors the default in read, so out-of-range indices still get arrays of the class
            // that read returns for them.
            default:
                return new EswsPrefs.EswsMovePrefsFavoriteParam[i];
        }
    }
}
