/*
 * Local source that supplies the stored vendor consent string.
 */
package cz.welnorex.ads.data.datasource.local;

public interface IConsentInfoDataSource {

    String getVendorsConsent();
}
