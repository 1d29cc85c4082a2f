/*
 * Maps a small int to one of thirty nested types, EswsCustomer ones for kinds 0 to 18 and
 * EswsPayment ones from kind 19 on. Through read it builds an instance from a ParcelReader, and
 * through newArray it allocates an array of the same type. The kind is fixed in the constructor,
 * and both switches use the same numbers, so results and arrays from one creator agree. Any kind
 * outside 0 to 28 falls to the default, EswsPaymentStartInfo.
 */
package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class EswsCustomerPaymentCreator extends ApiCreator {
	/**
	 * Being final, it ties this creator to one type, consulted on every read and newArray call.
	 */
	public final int kind;

	/**
	 * Accepts any int as is; nothing checks it against the 0 to 28 range, so an unknown value maps
	 * to the default branch.
	 */
	public EswsCustomerPaymentCreator(int kind) {
		this.kind = kind;
	}

	/**
	 * Passes the reader directly to the chosen type's constructor and returns the object untyped;
	 * kind 22, for example, gives an EswsPaymentCheckParam built from in.
	 */
	@Override
	public final Object read(ParcelReader in) {
		switch (kind) {
		case 0:
			return new EswsCustomer.EswsLoginExtParam(in);
		case 1:
			return new EswsCustomer.EswsLoginExtResult(in);
		case 2:
			return new EswsCustomer.EswsLoginExtWithBasketParam(in);
		case 3:
			return new EswsCustomer.EswsLoginExtWithBasketResult(in);
		case 4:
			return new EswsCustomer.EswsLoginInfo(in);
		case 5:
			return new EswsCustomer.EswsLoginParam(in);
		case 6:
			return new EswsCustomer.EswsLoginResult(in);
		case 7:
			return new EswsCustomer.EswsLoginWithBasketParam(in);
		case 8:
			return new EswsCustomer.EswsLoginWithBasketResult(in);
		case 9:
			return new EswsCustomer.EswsPreferenceInfo(in);
		case 10:
			return new EswsCustomer.EswsRegisterCustomerInfo(in);
		case 11:
			return new EswsCustomer.EswsRegisterCustomerParam(in);
		case 12:
			return new EswsCustomer.EswsRegisterCustomerResult(in);
		case 13:
			return new EswsCustomer.EswsResetPwdParam(in);
		case 14:
			return new EswsCustomer.EswsResetPwdResult(in);
		case 15:
			return new EswsCustomer.EswsSaveCustomerPrefParam(in);
		case 16:
			return new EswsCustomer.EswsSaveCustomerPrefResult(in);
		case 17:
			return new EswsCustomer.EswsSaveCustomerPrefsParam(in);
		case 18:
			return new EswsCustomer.EswsSaveCustomerPrefsResult(in);
		// The EswsPayment types start here, with numbering carried on from the EswsCustomer ones
		// above.
		case 19:
			return new EswsPayment.EswsGetPaymentTypes2Info(in);
		case 20:
			return new EswsPayment.EswsGetPaymentTypes2Param(in);
		case 21:
			return new EswsPayment.EswsGetPaymentTypes2Result(in);
		case 22:
			return new EswsPayment.EswsPaymentCheckParam(in);
		case 23:
			return new EswsPayment.EswsPaymentCheckResult(in);
		case 24:
			return new EswsPayment.EswsPaymentFinished2Param(in);
		case 25:
			return new EswsPayment.EswsPaymentFinished2Result(in);
		case 26:
			return new EswsPayment.EswsPaymentStart2Info(in);
		case 27:
			return new EswsPayment.EswsPaymentStart2Param(in);
		case 28:
			return new EswsPayment.EswsPaymentStart2Result(in);
		// Used for kind 29 and for every other value outside 0 to 28, such as -1, so a wrong kind
		// gives an EswsPaymentStartInfo rather than an exception.
		default:
			return new EswsPayment.EswsPaymentStartInfo(in);
		}
	}

	/**
	 * Needs the same case-to-type table as read, so kind 22 gives an EswsPaymentCheckParam array
	 * of length size; new types must be added to both switches under the same number.
	 */
	@Override
	public final Object[] newArray(int size) {
		switch (kind) {
		case 0:
			return new EswsCustomer.EswsLoginExtParam[size];
		case 1:
			return new EswsCustomer.EswsLoginExtResult[size];
		case 2:
			return new EswsCustomer.EswsLoginExtWithBasketParam[size];
		case 3:
			return new EswsCustomer.EswsLoginExtWithBasketResult[size];
		case 4:
			return new EswsCustomer.EswsLoginInfo[size];
		case 5:
			return new EswsCustomer.EswsLoginParam[size];
		case 6:
			return new EswsCustomer.EswsLoginResult[size];
		case 7:
			return new EswsCustomer.EswsLoginWithBasketParam[size];
		case 8:
			return new EswsCustomer.EswsLoginWithBasketResult[size];
		case 9:
			return new EswsCustomer.EswsPreferenceInfo[size];
		case 10:
			return new EswsCustomer.EswsRegisterCustomerInfo[size];
		case 11:
			return new EswsCustomer.EswsRegisterCustomerParam[size];
		case 12:
			return new EswsCustomer.EswsRegisterCustomerResult[size];
		case 13:
			return new EswsCustomer.EswsResetPwdParam[size];
		case 14:
			return new EswsCustomer.EswsResetPwdResult[size];
		case 15:
			return new EswsCustomer.EswsSaveCustomerPrefParam[size];
		case 16:
			return new EswsCustomer.EswsSaveCustomerPrefResult[size];
		case 17:
			return new EswsCustomer.EswsSaveCustomerPrefsParam[size];
		case 18:
			return new EswsCustomer.EswsSaveCustomerPrefsResult[size];
		case 19:
			return new EswsPayment.EswsGetPaymentTypes2Info[size];
		case 20:
			return new EswsPayment.EswsGetPaymentTypes2Param[size];
		case 21:
			return new EswsPayment.EswsGetPaymentTypes2Result[size];
		case 22:
			return new EswsPayment.EswsPaymentCheckParam[size];
		case 23:
			return new EswsPayment.EswsPaymentCheckResult[size];
		case 24:
			return new EswsPayment.EswsPaymentFinished2Param[size];
		case 25:
			return new EswsPayment.EswsPaymentFinished2Result[size];
		case 26:
			return new EswsPayment.EswsPaymentStart2Info[size];
		case 27:
			return new EswsPayment.EswsPaymentStart2Param[size];
		case 28:
			return new EswsPayment.EswsPaymentStart2Result[size];
		// Matches read's fallback, giving an EswsPaymentStartInfo array for any kind outside 0 to
		// 28.
		default:
			return new EswsPayment.EswsPaymentStartInfo[size];
		}
	}
}
