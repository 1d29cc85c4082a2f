/*
 * Builds the Google Pay request pieces from payment data held in EswsPayment objects.
 * buildPaymentMethodJson assembles a card payment method with its auth methods, card networks,
 * billing address settings and gateway tokenization. buildTransactionInfoJson turns a price in
 * hundredths into a two-decimal total with status, country and currency. Both are static and pass
 * on any JSONException from the org.json puts.
 */
package app.ui;


import com.squareup.picasso.DataHelpers;

import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentStart2Info;
import cz.aldetor.cpsk.esws.EswsPayment.googlePayInfo;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.common.collect.UnmodifiableListIterator;

public abstract class GooglePayJson {

    /**
     * List entries are copied in their given order. The billing address format is nested under
     * billingAddressParameters inside parameters.
     */
    public static JSONObject buildPaymentMethodJson(EswsPayment.googlePayInfo googlePayInfo) throws JSONException {
        JSONObject paymentMethod = new JSONObject();
        paymentMethod.put("type", googlePayInfo.getPaymentMethodType());

        JSONObject parameters = new JSONObject();
        JSONArray methods = new JSONArray();
        final UnmodifiableListIterator listIterator = googlePayInfo.getAllowedCardAuthMethods().listIterator(0);
        while(listIterator.hasNext()) methods.put((String)listIterator.next());
        // the returned array collects the card networks
        JSONArray networks = DataHelpers.s(parameters, "allowedAuthMethods", methods);

        // Networks are appended to the array that DataHelpers.s returned, and that array is then
        // stored under allowedCardNetworks.
        final UnmodifiableListIterator listIterator2 = googlePayInfo.getAllowedCardNetworks().listIterator(0);
        while(listIterator2.hasNext()){
            networks.put((String)listIterator2.next());
        }
        parameters.put("allowedCardNetworks", networks);
        parameters.put("billingAddressRequired", googlePayInfo.isBillingAddressRequired());
        JSONObject parametersParameters = new JSONObject();
        parametersParameters.put("format", googlePayInfo.getBillingAddressParametersFormat());
        parameters.put("billingAddressParameters", parametersParameters);
        paymentMethod.put("parameters", parameters);

        // The tokenization objects are PaymentJson instances and carry the gateway name and the
        // gateway merchant id.
        JSONObject tokenizationSpecification = new PaymentJson();
        tokenizationSpecification.put("type", googlePayInfo.getTokenizationSpecificationType());
        JSONObject tokenizationParameters = new PaymentJson();
        tokenizationParameters.put("gateway", googlePayInfo.getGateway());
        tokenizationParameters.put("gatewayMerchantId", googlePayInfo.getGatewayMerchantId());
        tokenizationSpecification.put("parameters", tokenizationParameters);
        paymentMethod.put("tokenizationSpecification", tokenizationSpecification);

        return paymentMethod;
    }

    public static final int NONE = (int) 0.0f;

    private static final BigDecimal MICROS = new BigDecimal(100.0);

    /**
     * The status and country code come from the parsed Google Pay info. The currency code is the
     * caller's argument, used as it is.
     */
    public static JSONObject buildTransactionInfoJson(EswsPayment.EswsPaymentStart2Info info, String currency) throws JSONException {
        EswsPayment.googlePayInfo gpInfo = info.getGooglePayInfoParsed();
        JSONObject transactionInfo = new JSONObject();
        // The price is in hundredths, so 12345 becomes "123.45". Amounts are always written
        // with two decimals, so 1000 becomes "10.00".
        transactionInfo.put("totalPrice", BigDecimal.valueOf((long)info.getPrice(), 2).toPlainString());
        transactionInfo.put("totalPriceStatus", gpInfo.getTotalPriceStatus());
        transactionInfo.put("countryCode", gpInfo.getCountryCode());
        transactionInfo.put("currencyCode", currency);
        return transactionInfo;
    }
}
