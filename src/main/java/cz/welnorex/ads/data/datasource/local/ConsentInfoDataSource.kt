package cz.welnorex.ads.data.datasource.local

import android.content.SharedPreferences

class ConsentInfoDataSource(private val preferences: SharedPreferences) : IConsentInfoDataSource {

    /**
     * IAB TCF vendor consent string. Empty when none is stored.
     */
    override val vendorsConsent: String
        get() = preferences.getString("IABTCF_VendorConsents", "") ?: ""
}
