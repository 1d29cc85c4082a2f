/*
 * Builds and caches one shared instance each of the SDK's data sources, the Retrofit API, the
 * preferences model and the Room database, creating each lazily on first request and returning
 * that same object on every later call. Providers are linked through default arguments: a data
 * source that needs storage calls provideRoom or provideAdPrefs, which cache too, so every
 * consumer shares one database and one preferences model. Whatever arguments accompany the first
 * call to a provider are the ones its cached instance is built from. Anything touching storage
 * needs a Context.
 */
package cz.welnorex.ads.di

import android.content.Context

import androidx.preference.PreferenceManager
import androidx.room.Room

import com.chibatching.kotpref.Kotpref
import com.google.gson.Gson

import cz.welnorex.ads.data.api.IAdsApi
import cz.welnorex.ads.data.datasource.local.AdDefinitionDataSource
import cz.welnorex.ads.data.datasource.local.AdSimplifiedConfigDataSource
import cz.welnorex.ads.data.datasource.local.AdUnitIdLocalDataSource
import cz.welnorex.ads.data.datasource.local.ConsentInfoDataSource
import cz.welnorex.ads.data.datasource.local.IConsentInfoDataSource
import cz.welnorex.ads.data.datasource.local.SaveAdConfigLocalDataSource
import cz.welnorex.ads.data.datasource.remote.AdConfigRemoteDataSource
import cz.welnorex.ads.data.datasource.remote.ImpressionsPingDataSource
import cz.welnorex.ads.data.datasource.remote.WelnorexAdDataSource
import cz.welnorex.ads.data.datasource.remote.TrackAdVisibilityDataSource
import cz.welnorex.ads.data.db.AppDatabase
import cz.welnorex.ads.data.db.MIGRATION_1_2
import cz.welnorex.ads.data.pref.AdPrefs
import cz.welnorex.ads.domain.datasource.ad.IImpressionsPingDataSource
import cz.welnorex.ads.domain.datasource.ad.IWelnorexAdDataSource
import cz.welnorex.ads.domain.datasource.ad.ITrackAdVisibilityDataSource
import cz.welnorex.ads.domain.datasource.adgroup.IAdDefinitionDataSource
import cz.welnorex.ads.domain.datasource.adgroup.IAdUnitIdDataSource
import cz.welnorex.ads.domain.datasource.config.IAdConfigDataSource
import cz.welnorex.ads.domain.datasource.config.ISaveAdConfigDataSource
import cz.welnorex.ads.domain.datasource.config.ISimpleAdConfigDataSource

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Initialization of interfaces and their implementations.
 */
object WelnorexModule {

    /**
     * Base URL for every request through the API; Retrofit requires it to end with a slash so that
     * relative endpoint paths resolve beneath exportapi.
     */
    private const val BASE_API_URL = "https://ads-api.example/exportapi/"

    // DataSources
    private var saveAdConfigDataSource: ISaveAdConfigDataSource? = null

    /**
     * Each cached field stays null until its provider first runs, then holds that instance for the
     * rest of the process; nothing in this object resets it.
     */
    private var adConfigDataSource: IAdConfigDataSource? = null
    private var impressionsPingDataSource: IImpressionsPingDataSource? = null
    private var welnorexAdDataSource: IWelnorexAdDataSource? = null

    private var adDefinitionDataSource: IAdDefinitionDataSource? = null
    private var adUnitIdDataSource: IAdUnitIdDataSource? = null

    private var simpleAdConfigDataSource: ISimpleAdConfigDataSource? = null
    private var trackAdVisibilityDataSource: ITrackAdVisibilityDataSource? = null
    private var consentInfoDataSource: IConsentInfoDataSource? = null

    // Other
    private var adsApi: IAdsApi? = null
    private var adPrefs: AdPrefs? = null
    private var appDatabase: AppDatabase? = null

    /**
     * Creates the Retrofit client once with Gson conversion and keeps the generated IAdsApi
     * implementation; being private, it is reached from outside only through the default argument
     * of provideIAdConfigDataSource.
     */
    private fun provideApi(): IAdsApi {
        if (adsApi == null) {
            val builder = Retrofit.Builder()
            builder.baseUrl(BASE_API_URL)
            // Register the Gson converter
            builder.addConverterFactory(GsonConverterFactory.create(Gson()))
            adsApi = builder.build().create(IAdsApi::class.java)
        }
        return adsApi!!
    }

    /**
     * The api argument is used only on the first call, and later calls ignore it. The default
     * expression still calls provideApi each time, which just returns the cached client after the
     * first build.
     */
    fun provideIAdConfigDataSource(api: IAdsApi = provideApi()): IAdConfigDataSource {
        if (adConfigDataSource == null) {
            adConfigDataSource = AdConfigRemoteDataSource(api)
        }
        return adConfigDataSource!!
    }

    /**
     * The database argument matters only when the instance is first created; evaluating the
     * default opens the shared Room database or reuses it.
     */
    fun provideIAdDefinitionDataSource(
        context: Context,
        appDatabase: AppDatabase = provideRoom(context)
    ): IAdDefinitionDataSource {
        if (adDefinitionDataSource == null) {
            adDefinitionDataSource = AdDefinitionDataSource(appDatabase)
        }
        return adDefinitionDataSource!!
    }

    fun provideIAdUnitIdDataSource(
        context: Context,
        appDatabase: AppDatabase = provideRoom(context)
    ): IAdUnitIdDataSource {
        if (adUnitIdDataSource == null) {
            adUnitIdDataSource = AdUnitIdLocalDataSource(appDatabase)
        }
        return adUnitIdDataSource!!
    }

    /**
     * Needs both the database and the preferences, so a first call may create both shared
     * singletons as a side effect.
     */
    fun provideISaveAdConfigDataSource(
        context: Context,
        appDatabase: AppDatabase = provideRoom(context),
        prefs: AdPrefs = provideAdPrefs(context)
    ): ISaveAdConfigDataSource {
        if (saveAdConfigDataSource == null) {
            saveAdConfigDataSource = SaveAdConfigLocalDataSource(appDatabase, prefs)
        }
        return saveAdConfigDataSource!!
    }

    fun provideISimpleAdConfigDataSource(
        context: Context,
        prefs: AdPrefs = provideAdPrefs(context)
    ): ISimpleAdConfigDataSource {
        if (simpleAdConfigDataSource == null) {
            simpleAdConfigDataSource = AdSimplifiedConfigDataSource(prefs)
        }
        return simpleAdConfigDataSource!!
    }

    fun provideAdPrefs(context: Context): AdPrefs {
        if (adPrefs == null) {
            // Skipping init when Kotpref is already initialised keeps the context that was
            // registered first.
            if (!Kotpref.isInitialized) {
                // Preferences need an application context before first use
                Kotpref.init(context.applicationContext.applicationContext)
            }
            // AdPrefs is a Kotlin object, so this only stores a reference to that singleton and
            // the same instance is returned every time.
            adPrefs = AdPrefs
        }
        return adPrefs!!
    }

    /**
     * Consent state is kept in the app's default SharedPreferences for the given context, not in
     * AdPrefs.
     */
    fun provideConsentInfoDataSource(context: Context): IConsentInfoDataSource {
        if (consentInfoDataSource == null) {
            val defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            consentInfoDataSource = ConsentInfoDataSource(defaultSharedPreferences)
        }
        return consentInfoDataSource
            ?: throw IllegalArgumentException("WelnorexAds SDK not initialized call WelnorexAds.init()")
    }

    /**
     * This provider and the visibility and ad providers below take no dependencies and construct
     * their sources with no arguments.
     */
    fun provideIImpressionsPingDataSource(): IImpressionsPingDataSource {
        if (impressionsPingDataSource == null) {
            impressionsPingDataSource = ImpressionsPingDataSource()
        }
        return impressionsPingDataSource!!
    }

    fun provideIWelnorexAdDataSource(): IWelnorexAdDataSource {
        if (welnorexAdDataSource == null) {
            welnorexAdDataSource = WelnorexAdDataSource()
        }
        return welnorexAdDataSource!!
    }

    /**
     * Room receives the given context directly; MIGRATION_1_2 lets an existing version 1 database
     * be upgraded in place when it is opened.
     */
    fun provideRoom(context: Context): AppDatabase {
        if (appDatabase == null) {
            appDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "welnorex-ads-db")
                .addMigrations(MIGRATION_1_2)
                .build()
        }
        return appDatabase!!
    }

    fun provideTrackAdVisibilityDataSource(): ITrackAdVisibilityDataSource {
        if (trackAdVisibilityDataSource == null) {
            trackAdVisibilityDataSource = TrackAdVisibilityDataSource()
        }
        return trackAdVisibilityDataSource!!
    }
}
