package cz.welnorex.ads.data.pref

import com.chibatching.kotpref.KotprefModel

/**
 * Preferences are used to store the state of the application even when it's killed.
 */
object AdPrefs : KotprefModel() {
    /**
     * As a val, the delegate would offer no setter, so values could never be saved.
     */
    var siteName: String? by nullableStringPref()  // Do not change to val!
    var passbackTry: Int by intPref(1)
    var adProvider: Int by intPref(1)

    var serverName: String? by nullableStringPref()
    var uniqueViewIdForPlacement: Boolean by booleanPref(true)
}
