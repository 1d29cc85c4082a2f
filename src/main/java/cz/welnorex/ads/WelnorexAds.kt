/*
 * Holds the library's global setup: init stores the settings, builds the data use case and the
 * consent source, reads the app id from resources, and starts loading in the background. init must
 * run before atLeastOneVendorEnabled, because the lateinit fields are set only there. The
 * background result can later overwrite uniqueViewIdForPlacement.
 */
package cz.welnorex.ads

import android.content.Context
import cz.welnorex.ads.data.datasource.local.IConsentInfoDataSource
import cz.welnorex.ads.di.WelnorexModule
import cz.welnorex.ads.domain.entity.Result
import cz.welnorex.ads.domain.usecase.InitializeDataUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

public object WelnorexAds {
    private lateinit var initializeDataUseCase: InitializeDataUseCase
    private lateinit var consentInfoDataSource: IConsentInfoDataSource
    var buildNumber: Int = 0
    var visibilityTrackingEnabled = true
    var uniqueViewIdForPlacement = true

    fun atLeastOneVendorEnabled(): Boolean {
        // True when the stored vendors consent string contains a 1 anywhere.
        return consentInfoDataSource.vendorsConsent.contains("1")
    }

    fun init(context: Context, buildNumber:Int, visibilityTrackingEnabled: Boolean = true) {
        this.visibilityTrackingEnabled = visibilityTrackingEnabled
        initializeDataUseCase = InitializeDataUseCase(context)
        consentInfoDataSource = WelnorexModule.provideConsentInfoDataSource(context)
        this.buildNumber = buildNumber
        val appId = context.getString(R.string.welnorex_ads_id)
        initApp(appId)
    }

    private fun initApp(appId: String) {
        // Runs on the IO dispatcher, and a failed result leaves uniqueViewIdForPlacement
        // unchanged.
        MainScope().launch(Dispatchers.IO) {
            val result = initializeDataUseCase.execute(appId)
            if (result is Result.Success) {
                uniqueViewIdForPlacement = result.data.uniqueViewIdForPlacement
            }
        }

    }

    /**
     * After removal, the next viewIdForScreenId call for this screen makes and stores a new id.
     */
    fun resetScreenId(screenId: String) {
        AdViewHolder.screenViewIdMap.remove(screenId)
    }
}
