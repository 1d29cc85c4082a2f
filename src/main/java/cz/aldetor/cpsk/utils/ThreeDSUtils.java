/*
 * Wraps the 3-D Secure SDK singleton from ThreeDS2ServiceInstance.get() in static helpers for a
 * payment flow. One of the two init methods configures and starts the service first. authenticate
 * then opens a Transaction for a directory server and message version, and challenge runs the ACS
 * challenge on such a Transaction. getFingerprintForEshop packs the SDK's authentication request
 * parameters into EswsPaymentEapi19 fingerprint data. cleanup tears the service down, and the two
 * public static flags are process-wide state that cleanup reads and resets.
 */
package cz.aldetor.cpsk.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.internal.util.client.d;
import com.albedor.threeds.sdk.ThreeDS2ServiceInstance;
import com.albedor.threeds.sdk.api.ThreeDS2Service;
import com.albedor.threeds.sdk.api.configparameters.builder.ConfigurationBuilder;
import com.albedor.threeds.sdk.api.configparameters.builder.SchemeConfiguration;
import com.albedor.threeds.sdk.api.exceptions.InvalidInputException;
import com.albedor.threeds.sdk.api.exceptions.SDKAlreadyInitializedException;
import com.albedor.threeds.sdk.api.exceptions.SDKNotInitializedException;
import com.albedor.threeds.sdk.api.exceptions.SDKRuntimeException;
import com.albedor.threeds.sdk.api.transaction.AuthenticationRequestParameters;
import com.albedor.threeds.sdk.api.transaction.Transaction;
import com.albedor.threeds.sdk.api.transaction.challenge.ChallengeParameters;
import com.albedor.threeds.sdk.api.transaction.challenge.ChallengeStatusReceiver;
import com.albedor.threeds.sdk.api.transaction.challenge.events.RuntimeErrorEvent;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.AuthenticateData;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.FingerprintData;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.SdkChallengeData;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.SdkFingerprintData;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.SdkFingerprintRequestData;

import app.log.CommonUtils;

import app.crypto.StringDecoder;

import java.util.HashMap;

public class ThreeDSUtils {

    /**
     * cleanup only touches the service while this is true, and it clears the flag when it does, so
     * a second call does nothing to the service.
     */
    public static boolean isInitialized = false;
    /**
     * cleanup resets this to false on every call, whatever else happens.
     */
    public static boolean isPaymentStopped = false;

    /**
     * Copies five values from parameters plus maxTimeOut, which goes fourth between the ephemeral
     * public key and the reference number, into an SdkFingerprintData, then wraps that in a
     * FingerprintData; parameters must be non-null.
     */
    public static EswsPaymentEapi19.FingerprintData getFingerprintForEshop(AuthenticationRequestParameters parameters, int maxTimeOut) {
        return new EswsPaymentEapi19.FingerprintData(new EswsPaymentEapi19.SdkFingerprintData(parameters.getSDKAppID(), parameters.getDeviceData(), parameters.getSDKEphemeralPublicKey(), maxTimeOut, parameters.getSDKReferenceNumber(), parameters.getSDKTransactionID()));
    }

    /**
     * Initializes the shared service with only a key, the locale from R.string.locale_iso_2 and an
     * empty map, with no scheme configuration. Unlike init3dsSdkTest, nothing is caught here, so
     * any exception thrown by initialize reaches the caller. Otherwise the outcome arrives through
     * initializationCallback.
     */
    public static void init3dsSdk(Context context, ThreeDS2Service.InitializationCallback initializationCallback) {
        ThreeDS2Service service = ThreeDS2ServiceInstance.get(); // 3DS SDK initialization
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        // lazily create the holder and decode the API key
        if (d.b == null) {
            d.b = new d();
        }
        d apiKeyHolder = d.b;
        // The decoded value is cached on the static shared instance, so decoding runs once and
        // later calls in either init method reuse it.
        if (apiKeyHolder.a == null) {
            apiKeyHolder.a = StringDecoder.decode(-1785570104L, StringDecoder.table);
        }
        service.initialize(context,
                configurationBuilder.apiKey(apiKeyHolder.a).build(),
                context.getString(R.string.locale_iso_2),
                new HashMap<>(),
                initializationCallback);
    }

    /**
     * Registers Visa and Mastercard schemes whose encryption and root keys both come from the
     * asset test_cert.crt, then initializes as init3dsSdk does. Input and runtime errors,
     * including those from reading the asset, are reported and dropped, so initializationCallback
     * may never be called. An already-initialized service is ignored silently, so a repeat call
     * after success has no visible effect.
     */
    public static void init3dsSdkTest(Context context, ThreeDS2Service.InitializationCallback initializationCallback) {
        ThreeDS2Service service = ThreeDS2ServiceInstance.get(); // 3DS SDK initialization
        try {
            ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();

            // Add 'VISA' scheme configuration
            configurationBuilder.configureScheme(
                    SchemeConfiguration.visaSchemeConfiguration()
                            // directory server encryption public key
                            .encryptionPublicKeyFromAssetCertificate(context.getAssets(), "test_cert.crt")
                            // CA - Root public Key
                            .rootPublicKeyFromAssetCertificate(context.getAssets(), "test_cert.crt")
                            .build());

            // Add 'MASTERCARD' scheme configuration
            configurationBuilder.configureScheme(
                    SchemeConfiguration.mastercardSchemeConfiguration()
                            // directory server encryption public key
                            .encryptionPublicKeyFromAssetCertificate(context.getAssets(), "test_cert.crt")
                            // CA - Root public Key
                            .rootPublicKeyFromAssetCertificate(context.getAssets(), "test_cert.crt")
                            .build());

            // lazily create the holder and decode the API key
            if (d.b == null) {
                d.b = new d();
            }
            d apiKeyHolder = d.b;
            if (apiKeyHolder.a == null) {
                apiKeyHolder.a = StringDecoder.decode(-1785570104L, StringDecoder.table);
            }
            service.initialize(context,
                    configurationBuilder.apiKey(apiKeyHolder.a).build(),
                    context.getString(R.string.locale_iso_2),
                    new HashMap<>(),
                    initializationCallback);
        } catch (InvalidInputException | SDKRuntimeException e) {
            CommonUtils.reportError("3ds", "ThreeDSUtils: init3dsSdkTest error: " + e);
        } catch (SDKAlreadyInitializedException e) {
            e.toString();
        }
    }

    /**
     * Returns null after reporting if the SDK is not initialized or rejects the directory server
     * id or message version, so callers must check for null before passing the result to
     * challenge.
     */
    public static Transaction authenticate(EswsPaymentEapi19.SdkFingerprintRequestData requestData) {
        ThreeDS2Service service = ThreeDS2ServiceInstance.get();
        Transaction transaction = null;
        try {
            transaction = service.createTransaction(
                    requestData.getDirectoryServerId(), requestData.getMessageVersion());
            return transaction;
        } catch (SDKNotInitializedException | InvalidInputException | SDKRuntimeException e) {
            CommonUtils.reportError("3ds", "ThreeDSUtils: authenticate: " + e);
        }
        return null;
    }

    /**
     * Starts the ACS challenge on the given activity. au must carry challenge data, or the getter
     * chain throws NullPointerException. Input and runtime errors from doChallenge are reported
     * and passed to receiver as a runtime error; every result arrives through receiver.
     */
    public static void challenge(Transaction transaction, Activity mActivity, EswsPaymentEapi19.AuthenticateData au, ChallengeStatusReceiver receiver, int timeout, String threeDsRequestorAppUrl) {

        // build challenge parameters
        ChallengeParameters challengeParameters = new ChallengeParameters();

        // The four ACS values come from the backend's challenge data; only the requestor app URL
        // comes from the caller.
        EswsPaymentEapi19.SdkChallengeData sdkChallengeData = au.getSdkChallengeData();
        challengeParameters.set3DSServerTransactionID(sdkChallengeData.getThreeDSServerTransId());
        challengeParameters.setAcsRefNumber(sdkChallengeData.getAcsReferenceNumber());
        challengeParameters.setAcsSignedContent(sdkChallengeData.getAcsSignedContent());
        challengeParameters.setAcsTransactionID(sdkChallengeData.getAcsTransId());
        challengeParameters.setThreeDSRequestorAppURL(threeDsRequestorAppUrl);

        try {
            transaction.doChallenge(mActivity, challengeParameters, receiver, timeout);
        } catch (InvalidInputException | SDKRuntimeException e) {
            CommonUtils.reportError("3ds", "ThreeDSUtils: challenge error: " + e);
            // Failures are also pushed to the receiver with the exception text as message, so the
            // caller sees them through the same callback as failures the SDK reports itself.
            receiver.runtimeError(new RuntimeErrorEvent("", e.toString()));
        }
    }

    /**
     * isPaymentStopped is cleared on every call. The service is cleaned only when isInitialized is
     * true and context is non-null, so a call with a null context leaves isInitialized set and a
     * later call can still clean up.
     */
    public static void cleanup(Context context) {
        isPaymentStopped = false;
        if (isInitialized && context != null) {
            isInitialized = false;
            ThreeDS2Service service = ThreeDS2ServiceInstance.get();
            service.cleanup(context);
        }
    }
}
