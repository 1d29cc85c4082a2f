/*
 * Funnels several unrelated interfaces through one object, and each method casts target to the
 * type it works on, so only the methods that match the current target can run. One path reads a
 * single row from the products database through Room. Two paths hand this object to native tasks,
 * three reset and persist a SessionPrefs record, and two react to UI events. The persistence
 * methods share one field order: the writer always emits the newest layout, and the reader walks
 * the same order but skips groups that the stored data version predates.
 */
package app.adapter

import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import android.view.accessibility.AccessibilityEvent
import app.log.DataStreamable
import app.log.DeviceInfo
import app.log.LineCountListener
import cz.aldetor.cpsk.cpp.AcSimilarFromToTask
import cz.aldetor.cpsk.cpp.AlgTask
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile
import cz.aldetor.cpsk.cpp.CppNatObjects.CppDisposer
import cz.aldetor.cpsk.cpp.CppTtAlg
import cz.aldetor.cpsk.cpp.DataFileTask
import cz.aldetor.cpsk.cpp.TtSmsTicketsTask
import cz.aldetor.cpsk.db.CommonDb.PassengerGroup
import cz.aldetor.cpsk.db.CommonDb.PassengerNameGroup
import cz.aldetor.cpsk.db.CommonDb.PassengerTypesAndReductions
import cz.aldetor.cpsk.db.CommonDb.UsedEmailGroup
import cz.aldetor.cpsk.db.CommonDb.UserProfile
import cz.aldetor.cpsk.dialog.DateTimePickerDialog
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentTypeInfo
import cz.aldetor.cpsk.ids.duk.db.ProductsDatabase_Impl
import cz.aldetor.cpsk.ids.duk.models.AllowedSuperZones
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataInputStreamWrp
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataOutputStreamWrp
import cz.aldetor.cpsk.view.FjParamExtParams
import eu.rekisoft.android.numberpicker.NumberPicker
import java.io.IOException
import java.security.SecureRandom
import java.util.Random
import java.util.UUID
import app.favorites.SessionPrefs
import com.google.common.collect.ImmutableList
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * A single object whose behaviour depends on which interface method is called. Each method casts
 * target to the type it needs, so calling a method whose type does not match the current target
 * throws ClassCastException. Kind 0 is the products database DAO or a timetable task param, 9 the
 * hour and minute listener of the date and time dialog, 11 the line count listener of the
 * journey form's extra params, 13 the store of SessionPrefs and 21 the gesture callback of a
 * ticket detail view.
 */
class TaggedDelegate(@JvmField var target: Any?, @JvmField val kind: Int) :
    AlgTask, DataFileTask, LineCountListener, DataStreamable, NumberPicker.OnValueChangeListener {

    /**
     * Returns the first row matching both ids, or null when none matches. For example, with ids 3
     * and 5 and no such row, moveToFirst fails and the initial null is returned. A missing column
     * makes getColumnIndexOrThrow throw before any row is read.
     */
    @Throws(IOException::class)
    fun queryAllowedSuperZones(fromSuperZoneId: Int, toSuperZoneId: Int): AllowedSuperZones? {
        // The pooled statement declares two arguments to match the two placeholders. It goes back
        // to Room's pool in the finally block, so it must not be used after this method returns.
        val stmt = RoomSQLiteQuery.acquire(
            "SELECT allowed_super_zones.* FROM allowed_super_zones WHERE from_super_zone_id = ? AND to_super_zone_id = ?", 2
        )
        // Bind indexes are 1-based and follow the placeholder order: the from id first, then the
        // to id.
        stmt.bindLong(1, fromSuperZoneId.toLong())
        stmt.bindLong(2, toSuperZoneId.toLong())
        // Throws ClassCastException unless target is the generated products database
        // implementation.
        val dbInner: RoomDatabase = target as ProductsDatabase_Impl
        // This is Room's guard against running this blocking query inside a suspending
        // transaction; it throws instead of proceeding.
        dbInner.assertNotSuspendingTransaction()
        var zones: AllowedSuperZones? = null
        val cursor = dbInner.query(stmt, null)
        try {
            val col1 = cursor.getColumnIndexOrThrow("id")
            val col2 = cursor.getColumnIndexOrThrow("from_super_zone_id")
            val col3 = cursor.getColumnIndexOrThrow("to_super_zone_id")
            val col4 = cursor.getColumnIndexOrThrow("super_zones")
            if (cursor.moveToFirst()) {
                val i1 = cursor.getInt(col1)
                val i2 = cursor.getInt(col2)
                val i3 = cursor.getInt(col3)
                // super_zones is nullable, so a NULL value stays null instead of being read as a
                // string. The three id columns are read as ints with no null check.
                val str = if (!cursor.isNull(col4)) cursor.getString(col4) else null
                zones = AllowedSuperZones(i1, i2, i3, str)
            }
        } finally {
            // Runs on every path, including a failed column lookup, so the cursor is closed before
            // the statement is released.
            cursor.close()
            stmt.release()
        }
        return zones
    }

    /**
     * Wraps this delegate and the given algorithm in a task and returns whatever
     * CppDisposer.runThrows yields. Nothing here catches, so any exception it throws passes
     * straight to the caller.
     */
    override fun runWithAlg(alg: CppTtAlg): Any? = CppDisposer.runThrows(AcSimilarFromToTask(this, alg))
    /**
     * Same pattern as runWithAlg, but pairs this delegate with a data file in a different task
     * type.
     */
    override fun runWithDataFile(file: CppDataFile): Any? = CppDisposer.runThrows(TtSmsTicketsTask(this, file))

    /**
     * Sets every persisted field to its default. readData leaves untouched any field that the
     * stored data version lacks, so those fields keep these values if init ran first.
     */
    override fun init() {
        val settings = target as SessionPrefs
        settings.retryCount = 0
        // This value equals the XOR mask used by readData and writeData, so a freshly initialised
        // record writes its flags as 0.
        settings.flags = 3302048
        settings.combId = ""
        val random: Random = SecureRandom()
        // The high 64 bits come from SecureRandom and the low 64 bits from the current time in
        // milliseconds, and the result is rendered in standard UUID string form.
        settings.uuid = UUID(random.nextLong(), System.currentTimeMillis()).toString()
        settings.combinations = ImmutableList.of<Any>()
        settings.state = 0
        settings.lastUpdateMillis = 0L
        settings.lastInput = ""
        settings.blockedUntil = 0L
        settings.userProfile = null
        // This property is reached through the class, so the reset clears a value shared by every
        // SessionPrefs instance, not just target.
        SessionPrefs.passengerTypesAndReductions = null
        settings.passengerGroup = null
        settings.passengerNameGroup = null
        settings.tag = null
        settings.serverLabel = null
        settings.serverUrlAlt = null
        settings.serverUrl = null
        settings.serverUrlResources = null
        settings.eswsServerUrl = null
        settings.orderingBaseUrl = null
        settings.lastStamp = 0L
        // These notification indexes default to -1, unlike the 0 defaults used for most other int
        // fields.
        settings.notifyDepartureIndex = -1
        settings.notifyArrivalIndex = -1
        settings.notifyForAllDepartures = -1
        settings.mode = 0
        settings.flagsSet = 0
        settings.notifyShowNow = -1
        settings.forceReloadAfterRestoreIfNotSetDefaultValue = 0
        settings.usedEmailGroup = null
        settings.reloading = false
        settings.level = 3
        settings.ticketServer = null
        settings.syncKey = "sshj"
        settings.enabled = true
        settings.refreshLevel = 0
        settings.lastPaymentType = null
        settings.pendingPaymentType = null
        settings.paymentType = null
        settings.paused = false
        settings.consentTimeMillis = 0L
        settings.defaultTabIndex = 0
        settings.countS = 0
        settings.flagV = false
        settings.netMode = 2
        settings.dirty = true
        settings.pendingSync = false
        settings.pendingFlag = false
        settings.hideBannerActive = false
        settings.analyticsMessageActive = false
        // Uses the epoch instant in UTC instead of null, so lastAnswer starts with a non-null
        // value.
        settings.lastAnswer = DateTime(0L, DateTimeZone.UTC)
        settings.active = false
        settings.flagW = false
        settings.lastShown = 0L
        settings.reloadPending = false
        settings.fetchCountE = 0
        settings.fetchState = 0
    }

    /**
     * Must read fields in exactly the order writeData writes them. The first block is
     * unconditional, and each later block is read only when the stream's data version exceeds its
     * threshold. For example, a version 12 stream stops after flagsSet and leaves every later
     * field untouched.
     */
    override fun readData(wrp: ApiDataInputStreamWrp) {
        val settings = target as SessionPrefs
        settings.retryCount = wrp.readInt()
        // XOR is its own inverse, so applying the writer's mask again restores the original bits.
        // A stored 0 becomes the init value.
        val storedFlags = wrp.readInt()
        // Flags are stored XOR-masked with 0x3262a0
        settings.flags = (storedFlags and 0x3262a0.inv()) or (0x3262a0 and (storedFlags and 0x3262a0).inv())
        settings.combId = wrp.readString()
        settings.uuid = wrp.readString()
        settings.combinations = wrp.readStrings()
        settings.state = wrp.readInt()
        settings.lastUpdateMillis = wrp.readLong()
        settings.lastInput = wrp.readString()
        // This version code sits between lastInput and the optional objects in both readData and
        // writeData.
        val savedVersionCode = wrp.readInt()
        // The build that wrote the data: SessionPrefs.isDataUpToDate compares it with this build
        settings.appVersionCode = savedVersionCode.toString()
        // Clears bit 0 only for a stream saved by a different build whose code is below 140. For
        // example, a code of 139 read by a newer build loses bit 0, while a stream from the
        // current build keeps its flags.
        if (savedVersionCode != DeviceInfo.getVersionCode(settings.context) && savedVersionCode < 140) {
            settings.flags = settings.flags and 1.inv()
        }
        // The thresholds rise by one per block. A stream of version 11 or lower holds only the
        // eight leading fields plus the version code.
        if (wrp.getDataVersion() > 11) {
            settings.userProfile = wrp.readOptObject(UserProfile.CREATOR) as UserProfile?
            SessionPrefs.passengerTypesAndReductions =
                wrp.readOptObject(PassengerTypesAndReductions.CREATOR) as PassengerTypesAndReductions?
            settings.passengerGroup = wrp.readOptObject(PassengerGroup.CREATOR) as PassengerGroup?
            settings.passengerNameGroup = wrp.readOptObject(PassengerNameGroup.CREATOR) as PassengerNameGroup?
            settings.tag = wrp.readOptString()
            settings.serverLabel = wrp.readOptString()
            settings.serverUrlAlt = wrp.readOptString()
            settings.serverUrl = wrp.readOptString()
            settings.serverUrlResources = wrp.readOptString()
            settings.eswsServerUrl = wrp.readOptString()
            settings.orderingBaseUrl = wrp.readOptString()
            settings.lastStamp = wrp.readLong()
            settings.notifyDepartureIndex = wrp.readInt()
            settings.notifyArrivalIndex = wrp.readInt()
            settings.notifyForAllDepartures = wrp.readInt()
            settings.mode = wrp.readInt()
            settings.flagsSet = wrp.readInt()
        }
        if (wrp.getDataVersion() > 12) {
            settings.notifyShowNow = wrp.readInt()
        }
        if (wrp.getDataVersion() > 13) {
            settings.forceReloadAfterRestoreIfNotSetDefaultValue = wrp.readInt()
            settings.usedEmailGroup = wrp.readOptObject(UsedEmailGroup.CREATOR) as UsedEmailGroup?
            settings.reloading = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 14) {
            settings.level = wrp.readInt()
            settings.ticketServer = wrp.readOptString()
            settings.blockedUntil = wrp.readLong()
        }
        if (wrp.getDataVersion() > 15) {
            settings.syncKey = wrp.readOptString()
            settings.enabled = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 16) {
            settings.refreshLevel = wrp.readInt()
        }
        if (wrp.getDataVersion() > 17) {
            val creator = EswsPaymentTypeInfo.CREATOR
            settings.lastPaymentType = wrp.readOptObject(creator) as EswsPaymentTypeInfo?
            settings.pendingPaymentType = wrp.readOptObject(creator) as EswsPaymentTypeInfo?
            settings.paymentType = wrp.readOptObject(creator) as EswsPaymentTypeInfo?
        }
        if (wrp.getDataVersion() > 18) {
            settings.paused = wrp.readBoolean()
            settings.consentTimeMillis = wrp.readLong()
            settings.defaultTabIndex = wrp.readInt()
        }
        if (wrp.getDataVersion() > 19) {
            settings.countS = wrp.readInt()
            settings.flagV = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 20) {
            settings.netMode = wrp.readInt()
        }
        if (wrp.getDataVersion() > 21) {
            settings.dirty = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 22) {
            settings.pendingSync = wrp.readBoolean()
            settings.pendingFlag = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 23) {
            settings.lastAnswer = wrp.readOptDateTime()
            settings.active = wrp.readBoolean()
            settings.flagW = wrp.readBoolean()
            settings.lastShown = wrp.readLong()
            settings.reloadPending = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 24) {
            settings.fetchCountE = wrp.readInt()
        }
        if (wrp.getDataVersion() > 25) {
            settings.hideBannerActive = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 26) {
            settings.analyticsMessageActive = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 27) {
            // This is the last versioned block. A field added after fetchState needs a new
            // threshold here and a matching write at the end of writeData.
            settings.fetchState = wrp.readInt()
        }
    }

    /**
     * Always writes the full newest layout with no version checks, in the same order that readData
     * consumes it.
     */
    override fun writeData(wrp: ApiDataOutputStreamWrp) {
        val settings = target as SessionPrefs
        wrp.write(settings.retryCount)
        val flags = settings.flags
        // Only a local copy is masked. settings.flags itself stays unmasked, and the unmasked
        // value is what the writeOpt calls below receive.
        wrp.write((flags and 0x3262a0.inv()) or (0x3262a0 and (flags and 0x3262a0).inv()))
        wrp.write(settings.combId)
        wrp.write(settings.uuid)
        wrp.writeStrings(settings.combinations)
        wrp.write(settings.state)
        wrp.write(settings.lastUpdateMillis)
        wrp.write(settings.lastInput)
        // Records the running build's version code, not the one read earlier. A record loaded from
        // an older stream is therefore stamped with this build when it is written back.
        wrp.write(DeviceInfo.getVersionCode(settings.context))
        wrp.writeOpt(settings.userProfile, settings.flags)
        wrp.writeOpt(SessionPrefs.passengerTypesAndReductions, settings.flags)
        wrp.writeOpt(settings.passengerGroup, settings.flags)
        wrp.writeOpt(settings.passengerNameGroup, settings.flags)
        wrp.writeOpt(settings.tag)
        wrp.writeOpt(settings.serverLabel)
        wrp.writeOpt(settings.serverUrlAlt)
        wrp.writeOpt(settings.serverUrl)
        wrp.writeOpt(settings.serverUrlResources)
        wrp.writeOpt(settings.eswsServerUrl)
        wrp.writeOpt(settings.orderingBaseUrl)
        wrp.write(settings.lastStamp)
        wrp.write(settings.notifyDepartureIndex)
        wrp.write(settings.notifyArrivalIndex)
        wrp.write(settings.notifyForAllDepartures)
        wrp.write(settings.mode)
        wrp.write(settings.flagsSet)
        wrp.write(settings.notifyShowNow)
        wrp.write(settings.forceReloadAfterRestoreIfNotSetDefaultValue)
        wrp.writeOpt(settings.usedEmailGroup, settings.flags)
        wrp.write(settings.reloading)
        wrp.write(settings.level)
        wrp.writeOpt(settings.ticketServer)
        wrp.write(settings.blockedUntil)
        wrp.writeOpt(settings.syncKey)
        wrp.write(settings.enabled)
        wrp.write(settings.refreshLevel)
        wrp.writeOpt(settings.lastPaymentType, settings.flags)
        wrp.writeOpt(settings.pendingPaymentType, settings.flags)
        wrp.writeOpt(settings.paymentType, settings.flags)
        wrp.write(settings.paused)
        wrp.write(settings.consentTimeMillis)
        wrp.write(settings.defaultTabIndex)
        wrp.write(settings.countS)
        wrp.write(settings.flagV)
        wrp.write(settings.netMode)
        wrp.write(settings.dirty)
        wrp.write(settings.pendingSync)
        wrp.write(settings.pendingFlag)
        wrp.writeOpt(settings.lastAnswer)
        wrp.write(settings.active)
        wrp.write(settings.flagW)
        wrp.write(settings.lastShown)
        wrp.write(settings.reloadPending)
        wrp.write(settings.fetchCountE)
        wrp.write(settings.hideBannerActive)
        wrp.write(settings.analyticsMessageActive)
        // Must stay last to mirror the final version block in readData.
        wrp.write(settings.fetchState)
    }

    override fun onLineCountChanged(lineCount: Int) {
        // This only ever switches to the short label, and only once the text exceeds one line.
        // Nothing here switches back to the long label.
        if (lineCount > 1) {
            // The cast happens only when the count exceeds one, so a single-line callback never
            // touches target.
            val view = target as FjParamExtParams
            if (!view.minInterchangeShortLabel) {
                // Reapplies the current minimum interchange time with true as the second argument.
                // The check above skips this call when the short label flag is already set, so
                // repeated callbacks do not reapply it.
                view.applyMinInterchangeTime(view.minInterchangeTime, true)
            }
        }
    }

    /**
     * Marks the dialog as changed on every call. The rest runs only while an accessibility manager
     * exists, is enabled and has touch exploration on.
     */
    override fun onPickerChanged(picker: NumberPicker) {
        val dialog = target as DateTimePickerDialog
        dialog.changed = true
        val manager = dialog.accessibilityManager
        if (manager != null && manager.isEnabled && dialog.accessibilityManager.isTouchExplorationEnabled) {
            val pending = dialog.timeRunnable
            if (pending != null) {
                // Cancels the previously scheduled action, so rapid picker changes leave just one
                // pending.
                dialog.handler.removeCallbacks(pending)
            }
            // Builds the action around this delegate and stores it in timeRunnable, so the next
            // change can cancel it.
            val runnable = androidx.constraintlayout.helper.widget.DeferredViewAction(this, 12)
            dialog.timeRunnable = runnable
            // Acts as a debounce. With changes at 0 ms and 100 ms, the first post is removed and
            // the action runs once at 350 ms.
            dialog.handler.postDelayed(runnable, 250L)
        }
    }
}
