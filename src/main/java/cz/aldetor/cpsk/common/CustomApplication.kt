/*
 * Sets up process-wide state when the application starts. onCreate registers the foreground
 * observer and configures the audience SDK. It then creates the AppSession and stores it in two
 * global holders, guarding against a second run. Notification channels, ads, the prepacked
 * products database, server time sync, one-time settings defaults and remote config follow. Its
 * last step applies the remote config defaults. The companion holds the session and a darkTheme
 * flag set once from the session's daytime state. Its colour getters read that flag on every call
 * and return light or dark colour resource IDs.
 */
package cz.aldetor.cpsk.common

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import app.auth.AccessTokenManagerHolder
import app.container.BaseTaskHost
import app.log.CommonUtils
import app.log.DeviceInfo
import app.log.ServerTimeSync
import app.sdk.AppContextProvider
import app.util2.FlushExecutor
import com.gemius.sdk.Config
import com.gemius.sdk.audience.AudienceConfig
import com.gemius.sdk.internal.Dependencies
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.ids.duk.db.CustomRoomDatabase
import cz.aldetor.cpsk.ids.duk.db.ProductsDatabase
import cz.welnorex.ads.WelnorexAds

open class CustomApplication : MultiDexApplication() {

    /**
     * Being final, subclasses cannot replace this startup sequence.
     */
    final override fun onCreate() {
        super.onCreate()

        ProcessLifecycleOwner.get().lifecycle.addObserver(AppForegroundObserver())

        // extra setup only in the ACRA crash-report process
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Application.getProcessName().endsWith(":acra")) {
            // Android 9 and later do not let two processes share one WebView data directory, so
            // this process gets its own suffix. Every other step of onCreate still runs in this
            // process as well.
            android.webkit.WebView.setDataDirectorySuffix("acra")
        }

        // Dependencies.init runs before the Config and AudienceConfig calls below. The audience
        // singleton is then set up with SDK logging and power saving mode off.
        Dependencies.init(this)
        Config.setLoggingEnabled(false)
        Config.setAppInfo("CPsk", "Android")
        val config = AudienceConfig.getSingleton()
        config.setHitCollectorHost("https://gask.hit.gemius.pl")
        config.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_IDENTIFIER")
        config.setPowerSavingMode(false)
        // drop the persisted Audience SDK event manager state
        getSharedPreferences("AudienceSDK", Context.MODE_PRIVATE).edit().remove("pref_audience_event_manager_state").apply()

        // Must set up application component first
        val component = AppSession(this)
        // A second initialization in the same process throws. The component must be stored here
        // before anything reads BaseTaskHost.instance or CustomApplication.component.
        if (BaseTaskHost.instance != null) {
            throw RuntimeException("init called more than one time!")
        }
        BaseTaskHost.instance = component
        // Both holders reference the same AppSession, so code using either sees the same settings
        // and state.
        CustomApplication.component = component
        component.getSettings().applyServerUrls()

        // initialize context providing singleton with application context
        AppContextProvider.init(getApplicationContext())

        // force class initialization of the shared executor
        FlushExecutor.instance
        AccessTokenManagerHolder.init(this, null)
        // Example: isDaytime true gives darkTheme false, so every colour getter below returns its
        // light resource.
        darkTheme = !component.isDaytime

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both channel IDs come from string resources. Creating a channel that already exists
            // does not reset its importance or sound, so running this on every start leaves user
            // changes in place.
            val channel = NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            )

            val silenceChannel = NotificationChannel(
                    getString(R.string.silence_notification_channel_id),
                    getString(R.string.notification_silence_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            // Clearing the sound makes this channel silent even though its importance matches the
            // default channel.
            silenceChannel.setSound(null, null)

            val notificationManager = getSystemService(NotificationManager::class.java)
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel)
                notificationManager.createNotificationChannel(silenceChannel)
            }
        }

        //
        // Init of Advertisement component
        //
        val packageName = applicationContext.packageName
        // Welnorex ads are initialized only when the package name has this prefix.
        if (packageName.startsWith("cz.welnorex.jizdnirady", false)) {
            WelnorexAds.init(this, DeviceInfo.getVersionCode(this), true)
        }

        // A RuntimeException from the ads SDK is reported rather than rethrown, so startup
        // continues without ads.
        try {
            MobileAds.initialize(applicationContext)
            MobileAds.setAppMuted(true)
        } catch (e: RuntimeException) {
            CommonUtils.reportErrorWithCause("CustomApplication", "Mobile Ads initialization failed", e)
        }
        // The copy runs while holding both the class monitor and ProductsDatabase.lock. Code that
        // takes either of them waits until the copy is done.
        synchronized(ProductsDatabase::class.java) {
            ProductsDatabase.lock.lock()
            CustomRoomDatabase.copyPrepackedIfOutdated(
                    this,
                    ProductsDatabase.instance,
                    ProductsDatabase.prefsHolder
            )
            ProductsDatabase.lock.unlock()
        }

        // Same one-time guard as for the session: a second call in one process throws instead of
        // replacing the instance.
        if (ServerTimeSync.instance != null) {
            throw RuntimeException("ServerTime init called more than one time!")
        }
        ServerTimeSync.instance = ServerTimeSync(this)

        // one-time defaults for the settings
        if (!component.getSettings().defaultsApplied) {
            // The flag is set first, so this block runs only once. A theme level of 0 is replaced
            // with mode 3 only on that first run.
            component.getSettings().defaultsApplied = true
            if (component.getSettings().level == 0) {
                component.getSettings().setHeaderLevel(3)
            }
        }

        // The fetch interval is 60 * 60 * 24 = 86400, times 2L, giving 172800 seconds, two days.
        // Because of 2.toLong() the product is computed as a Long.
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60 * 60 * 24 * 2.toLong())
                .build()
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
                .addOnCompleteListener(com.google.gson.internal.MiscCallbacks(5))
        // The XML defaults supply values until fetched values are activated.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
        // once onCreate starts.
        MultiDex.install(this)
    }

    companion object {
        /**
         * Reading this before onCreate has assigned it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var component: AppSession
        /**
         * Public and mutable. The getters read it on every call, so a later change alters the
         * resources they return from then on.
         */
        @JvmField
        var darkTheme = false

        /**
         * This and the getters below return R.color resource IDs, not colour values, so callers
         * must still resolve them against a Context.
         */
        @JvmStatic
        val textPrimaryColor: Int
            get() = if (darkTheme) R.color.text_primary_color_dark else R.color.text_primary_color_light

        @JvmStatic
        val dialogBackgroundColor: Int
            get() = if (darkTheme) R.color.dialog_background_dark else R.color.dialog_background_light

        @JvmStatic
        val dialogButtonColor: Int
            get() = if (darkTheme) R.color.dialog_button_color_dark else R.color.dialog_button_color_light

        @JvmStatic
        val secondaryColor: Int
            get() = if (darkTheme) R.color.secondary_xxlight else R.color.secondary_dark

        /**
         * Titles always follow the primary text colour of the current theme.
         */
        @JvmStatic
        val dialogTitleColor: Int
            get() = textPrimaryColor

        @JvmStatic
        val dialogAccentColor: Int
            get() = if (darkTheme) R.color.dialog_button_color_dark else R.color.accent

        @JvmStatic
        val dialogDividerColor: Int
            get() = if (darkTheme) R.color.dialog_divider_dark else R.color.dialog_divider_light

        @JvmStatic
        val fixedCodeColorRes: Int
            get() = if (darkTheme) R.color.secondary_xxlight else R.color.text_secondary_light

        // The message bar at the bottom of a list: colour resources against the theme, and how
        // long it stays.
        @JvmStatic
        val messageBackgroundColor: Int
            get() = if (darkTheme) R.color.background_color_light else R.color.background_color_dark

        /**
         * The text takes the opposite theme's primary colour, to contrast with the inverted
         * background above.
         */
        @JvmStatic
        val messageTextColor: Int
            get() = if (darkTheme) R.color.text_primary_color_light else R.color.text_primary_color_dark

        @JvmStatic
        val messageActionColor: Int
            get() = dialogAccentColor

        /**
         * This is a Snackbar duration constant, meant to be passed to Snackbar, not a time in
         * milliseconds.
         */
        @JvmStatic
        val messageDuration: Int
            get() = com.google.android.material.snackbar.Snackbar.LENGTH_LONG
    }
}
