/*
 * Reads the IAB TCF vendor consents string from SharedPreferences, giving "" when it is absent.
 */
package cz.welnorex.ads.data.datasource.local

import android.content.SharedPreferences

class ConsentInfoDataSource(private val preferences: SharedPreferences) : IConsentInfoDataSource {

    override fun getVendorsConsent(): String =
        preferences.getString("IABTCF_VendorConsents", "") ?: ""
}
