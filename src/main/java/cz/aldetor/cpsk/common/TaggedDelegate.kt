/*
 * Builds the app's dynamic launcher shortcuts from a session held by a lazily created shared
 * instance, and formats their labels. getInstance creates the tag 0 instance with
 * BaseTaskHost.instance in second. updateShortcuts then casts second to AppSession, reads its
 * settings and its two favorites lists, and walks the settings' syncKey one character at a time to
 * decide which shortcuts to publish and in what order. Every shortcut opens SplashActivity with a
 * fromShortcut extra and stores the current language code in its extras, which the next call
 * compares to decide whether to rebuild. buildShortcutLabel and compactName turn stop names into
 * the visible labels.
 */
package cz.aldetor.cpsk.common

import app.container.BaseTaskHost
import app.log.CommonUtils
import util.LanguageCodeUtil

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.PersistableBundle

import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.activity.SplashActivity
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsTimetableObjectInfo
import cz.aldetor.cpsk.db.FdParamsDb.FdParam
import cz.aldetor.cpsk.db.FjParamsDb.FjParam

import org.json.JSONException

/**
 * Shared implementation object; [tag] selects which role an instance plays and how
 * [first] and [second] are interpreted. Tag 0 is the shared instance that builds the launcher
 * shortcuts from the session ([second]); tag 6 holds the billing product details ([first]) and
 * offer token ([second]) of a purchase flow.
 */
class TaggedDelegate {
    /**
     * Role selector, fixed at construction. The meaning of first and second depends on it, and the
     * shared instance from getInstance uses 0.
     */
    @JvmField
    val tag: Int

    /**
     * Untyped slot whose content depends on tag. On API 25 and up, updateShortcuts overwrites it
     * with the ShortcutManager on every call.
     */
    @JvmField
    var first: Any? = null

    /**
     * Untyped slot. updateShortcuts casts it to AppSession, so it must hold one before that call
     * or the cast fails.
     */
    @JvmField
    var second: Any? = null

    constructor(tag: Int) {
        this.tag = tag
    }

    /**
     * Rebuilds the dynamic launcher shortcuts when none exist, the stored language differs
     * or an update is forced.
     */
    fun updateShortcuts(context: Context, forceUpdate: Boolean) {
        // The cast comes before the version check, so a missing or wrong session fails even on
        // devices where no shortcuts are built.
        val session = second as AppSession
        val settings = session.getSettings()
        // ShortcutManager exists from API 25 (N_MR1). Below that, the method does nothing beyond
        // the cast and the settings read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            first = context.getSystemService(ShortcutManager::class.java)
            val shortcutManager = first as ShortcutManager
            val shortcutInfos: MutableList<ShortcutInfo> = ArrayList()
            // Both flags read the current dynamic list. languageChanged inspects only the first
            // shortcut, since every shortcut built here carries the same language extra, and a
            // shortcut with no extras counts as a change.
            val noShortcuts = shortcutManager.dynamicShortcuts.isEmpty()
            val languageChanged = shortcutManager.dynamicShortcuts.isNotEmpty() &&
                (shortcutManager.dynamicShortcuts[0].extras == null ||
                    shortcutManager.dynamicShortcuts[0].extras!!.getString("language")!!
                    != LanguageCodeUtil.getLanguageCode(settings.mode))
            // syncKey is read as a layout string in which each character selects one shortcut, in
            // order. A null or empty key skips the rebuild entirely and leaves the existing
            // shortcuts in place, even when forceUpdate is true.
            val shortcutsMap: String? = settings.syncKey
            if ((noShortcuts || forceUpdate || languageChanged) && shortcutsMap != null && shortcutsMap.isNotEmpty()) {
                shortcutManager.removeAllDynamicShortcuts()
                // Separate cursors into the two favorites lists, so the n-th 's' takes the n-th
                // connection favorite and the n-th 'o' the n-th departure favorite. For example,
                // "sos" yields connection 0, departure 0, connection 1. Letters past a list's
                // size, and any characters other than s, o, h and j, add nothing.
                var fjIndex = 0
                var fdIndex = 0
                for (c in shortcutsMap.toCharArray()) {
                    if (c == 's' && fjIndex < session.getSyncManager().favorites.size) {
                        val fjFdParam = session.getSyncManager().favorites[fjIndex++] as FjParam
                        val departureShortcutIntent = Intent(context, SplashActivity::class.java)
                        departureShortcutIntent.action = Intent.ACTION_VIEW
                        departureShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        // If createJSON throws, the error is logged and the shortcut is still
                        // published, carrying fromShortcut but no fjParamShortcut extra.
                        try {
                            departureShortcutIntent.putExtra("fromShortcut", true)
                            departureShortcutIntent.putExtra("fjParamShortcut", fjFdParam.createJSON().toString())
                        } catch (e: JSONException) {
                            CommonUtils.logError("i", "Failed to create connection shortcut", e)
                        }
                        val departureExtras = PersistableBundle()
                        departureExtras.putString("language", LanguageCodeUtil.getLanguageCode(settings.mode))
                        // Region-stripped names feed both the id and the labels. Names starting
                        // with #loc: stand for the current location and are shown as the localized
                        // "my location" text.
                        val fromName = CrwsObjectName.getNameWithoutRegion(fjFdParam.getFrom3().getItem().getName())
                        val toName = CrwsObjectName.getNameWithoutRegion(fjFdParam.getTo2().getItem().getName())
                        // The id is the plain route text "from - to". The short label compacts
                        // each name, so "Main Street" becomes "M S", while the long label keeps
                        // the names whole.
                        val builder = ShortcutInfo.Builder(context, "$fromName - $toName")
                        val departureShortcutInfo = builder
                            .setShortLabel((if (fromName.startsWith("#loc:")) context.resources.getString(R.string.fj_param_my_location) else compactName(fromName)) + " - " + (if (toName.startsWith("#loc:")) context.resources.getString(R.string.fj_param_my_location) else compactName(toName)))
                            .setLongLabel(buildShortcutLabel(context, fromName, toName, false))
                            .setIcon(Icon.createWithResource(context, R.mipmap.ic_shortcut_search_favorite))
                            .setExtras(departureExtras)
                            .setIntents(arrayOf(departureShortcutIntent))
                            .build()
                        shortcutInfos.add(departureShortcutInfo)
                    } else if (c == 'o' && fdIndex < session.getDbHelper().favorites.size) {
                        // Departure favorite. Its id and both labels come from the origin stop
                        // name alone, with buildShortcutLabel in departures mode.
                        val fjFdParam = session.getDbHelper().favorites[fdIndex++] as FdParam
                        val departureShortcutIntent = Intent(context, SplashActivity::class.java)
                        departureShortcutIntent.action = Intent.ACTION_VIEW
                        departureShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        // Same failure handling as the connection branch: on a JSON error, the
                        // shortcut still opens SplashActivity, just without fdParamShortcut.
                        try {
                            departureShortcutIntent.putExtra("fromShortcut", true)
                            departureShortcutIntent.putExtra("fdParamShortcut", fjFdParam.createJSON().toString())
                        } catch (e: JSONException) {
                            CommonUtils.logError("i", "Failed to create departure shortcut", e)
                        }
                        val departureExtras = PersistableBundle()
                        departureExtras.putString("language", LanguageCodeUtil.getLanguageCode(settings.mode))
                        val stop: CrwsTimetableObjectInfo = fjFdParam.from
                        val departureShortcutInfo = ShortcutInfo.Builder(context, CrwsObjectName.getNameWithoutRegion(stop.getItem().getName()))
                            .setShortLabel(buildShortcutLabel(context, CrwsObjectName.getNameWithoutRegion(stop.getItem().getName()), null, true))
                            .setLongLabel(buildShortcutLabel(context, CrwsObjectName.getNameWithoutRegion(stop.getItem().getName()), null, true))
                            .setIcon(Icon.createWithResource(context, R.mipmap.ic_shortcut_departure_favorite))
                            .setExtras(departureExtras)
                            .setIntents(arrayOf(departureShortcutIntent))
                            .build()
                        shortcutInfos.add(departureShortcutInfo)
                    } else if (c == 'h') {
                        val shortcutIntent = Intent(context, SplashActivity::class.java)
                        shortcutIntent.action = Intent.ACTION_VIEW
                        shortcutIntent.putExtra("fromShortcut", true)
                        shortcutIntent.putExtra("lastHistoryItem", true)
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        val extras = PersistableBundle()
                        extras.putString("language", LanguageCodeUtil.getLanguageCode(settings.mode))
                        val departureShortcutInfo = ShortcutInfo.Builder(context, "lastHistoryItem")
                            .setShortLabel(context.resources.getString(R.string.shortcuts_last_history_item))
                            .setLongLabel(context.resources.getString(R.string.shortcuts_last_history_item))
                            .setIcon(Icon.createWithResource(context, R.mipmap.ic_shortcut_search_history))
                            .setExtras(extras)
                            .setIntents(arrayOf(shortcutIntent))
                            .build()
                        shortcutInfos.add(departureShortcutInfo)
                    } else if (c == 'j') {
                        val shortcutIntent = Intent(context, SplashActivity::class.java)
                        shortcutIntent.action = Intent.ACTION_VIEW
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        shortcutIntent.putExtra("fromShortcut", true)
                        shortcutIntent.putExtra("ticketHistory", true)
                        val extras = PersistableBundle()
                        extras.putString("language", LanguageCodeUtil.getLanguageCode(settings.mode))
                        val departureShortcutInfo = ShortcutInfo.Builder(context, "ticketHistory")
                            .setShortLabel(context.resources.getString(R.string.title_tickets))
                            .setLongLabel(context.resources.getString(R.string.title_tickets))
                            .setIcon(Icon.createWithResource(context, R.mipmap.ic_shortcut_tickets))
                            .setExtras(extras)
                            .setIntents(arrayOf(shortcutIntent))
                            .build()
                        shortcutInfos.add(departureShortcutInfo)
                    }
                }
                // Replaces the whole dynamic set with the list in syncKey order. A key with no
                // usable letters produces an empty list, which leaves no dynamic shortcuts.
                shortcutManager.setDynamicShortcuts(shortcutInfos)
            }
        }
    }

    companion object {
        /**
         * Volatile, so a thread passing the unsynchronized null check in getInstance sees the
         * instance only after its second field was set.
         */
        @Volatile
        @JvmField
        var instance: TaggedDelegate? = null

        /**
         * Returns the shortcut label: only [from] for departures, otherwise "from - to".
         * Names of the current location are replaced by the localized "my location" text.
         */
        @JvmStatic
        fun buildShortcutLabel(context: Context, from: String, to: String?, departures: Boolean): String {
            // In departures mode, to is ignored and may be null. Otherwise it must be non-null, or
            // the !! below throws.
            if (departures) {
                return if (from.startsWith("#loc:")) {
                    context.resources.getString(R.string.fj_param_my_location)
                } else from
            }
            return (if (from.startsWith("#loc:")) {
                context.resources.getString(R.string.fj_param_my_location)
            } else from) + " - " + (if (to!!.startsWith("#loc:")) {
                context.resources.getString(R.string.fj_param_my_location)
            } else to)
        }

        /**
         * Shortens a multi-word name to the first character of each letter/digit run,
         * keeping all other characters.
         *
         * @param name Name that we want to compact.
         * @return Compacted name - shortcut label.
         */
        @JvmStatic
        fun compactName(name: String): String {
            var result = name
            // Names without a space are returned unchanged, so "Central" keeps its full text.
            if (!name.contains(" ")) {
                return result
            }
            val stringBuilder = StringBuilder()
            // space is true at the start and after any non-alphanumeric character. It marks that
            // the next letter or digit begins a run and is kept.
            var space = true
            // Covers every character; the lookahead at i + 1 is only read while in bounds. For
            // example, "ab cd" gives "a c".
            for (i in 0 until name.length) {
                if (!Character.isLetter(name[i]) && !Character.isDigit(name[i])) {
                    stringBuilder.append(name[i])
                    space = true
                    continue
                } else if (space) {
                    stringBuilder.append(name[i])
                    // Only a following letter or digit clears space. A one-character run, such as
                    // the b in "a b", leaves it true, and the next character is non-alphanumeric,
                    // which would set it again anyway.
                    if (i + 1 < name.length && (Character.isLetter(name[i + 1]) || Character.isDigit(name[i + 1]))) {
                        space = false
                    }
                }
            }
            result = stringBuilder.toString()
            return result
        }

        @JvmStatic
        fun getInstance(): TaggedDelegate {
            // Double-check locking
            if (instance == null) {
                // Locks on the class object. The second null check inside the lock stops two
                // threads that both saw null from each creating an instance.
                synchronized(TaggedDelegate::class.java) {
                    if (instance == null) {
                        // The shared instance uses tag 0 and holds the application session in
                        // [second].
                        val delegate = TaggedDelegate(0)
                        delegate.second = BaseTaskHost.instance
                        instance = delegate
                    }
                }
            }
            return instance!!
        }
    }
}
