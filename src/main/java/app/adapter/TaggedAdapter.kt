/*
 * Wraps one untyped target and casts it to whatever each callback needs. runWithDataFile runs an
 * agencies task through CppDisposer. init, readData and writeData manage the item list of a
 * SavedJourneysStore. onPickerChanged keeps the day picker of a BirthdatePickerDialog inside the
 * chosen month. getTariffProfile looks up one row through a Room database. A call fails on the
 * cast when target holds a different type or is still null, so target must be set before use;
 * writeData and readData share one stream layout.
 */
package app.adapter

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import app.favorites.SavedJourneysStore
import app.log.DataStreamable
import app.log.DeviceInfo
import cz.aldetor.cpsk.cpp.CppAgencies.CppGetTtAgenciesResult
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile
import cz.aldetor.cpsk.cpp.CppNatObjects.CppDisposer
import cz.aldetor.cpsk.cpp.DataFileTask
import cz.aldetor.cpsk.cpp.GetTtAgenciesTask
import cz.aldetor.cpsk.db.SavedJourney
import cz.aldetor.cpsk.dialog.BirthdatePickerDialog
import cz.aldetor.cpsk.ids.duk.db.ProductsDatabase_Impl
import cz.aldetor.cpsk.ids.duk.models.TariffProfile
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataInputStreamWrp
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataOutputStreamWrp
import cz.aldetor.cpsk.lib.task.TaskErrors.TaskException
import cz.aldetor.cpsk.view.AlternativeOfferHost
import eu.rekisoft.android.numberpicker.NumberPicker
import java.io.IOException
import com.google.common.collect.ImmutableList
import org.joda.time.DateTime

/**
 * Shared callback and adapter object: [kind] selects the role it plays and [target] holds the
 * wrapped object. Kind 0 is the tariff profile DAO of the products database, 7 the host of the
 * alternative offer rows, 9 the value listener of the birthdate picker, 12 the passenger line a
 * passenger type dialog reports to; the agencies task param and the saved journeys store use the
 * DataFileTask and DataStreamable roles.
 */
class TaggedAdapter : AlternativeOfferHost, DataFileTask, DataStreamable, NumberPicker.OnValueChangeListener {
    @JvmField
    val kind: Int

    @JvmField
    var target: Any? = null

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * The billing flow sets target after creating the object.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    @Throws(TaskException::class)
    override fun runWithDataFile(dataFile: CppDataFile): Any? = CppDisposer.runThrows(GetTtAgenciesTask(this, dataFile)) as CppGetTtAgenciesResult

    override fun init() {
        val journeysStore = target as SavedJourneysStore
        // Resets the store to an empty immutable list.
        journeysStore.items = ImmutableList.of<Any>()
    }

    override fun onPickerChanged(numberPicker: NumberPicker) {
        val dialog = (target as BirthdatePickerDialog)
        // Day 1 is valid in every month, so only year and month matter. For example, 2024 and 2
        // give 29 days, so a day of 31 becomes 29.
        val yearMonth = DateTime(dialog.yearPicker.value, dialog.monthPicker.value, 1, 0, 0)
        val daysInMonth = yearMonth.dayOfMonth().maximumValue
        // The day is lowered first so it already fits the new, smaller maximum.
        if (dialog.dayPicker.value > daysInMonth) {
            dialog.dayPicker.value = daysInMonth
        }
        dialog.dayPicker.setMaxValue(daysInMonth)
    }

    override fun readData(input: ApiDataInputStreamWrp) {
        // Skips the version code that writeData puts before the list, keeping the stream aligned.
        input.readInt()
        (target as SavedJourneysStore).run {
            items = input.readImmutableList(SavedJourney.CREATOR)
        }
    }

    override fun writeData(output: ApiDataOutputStreamWrp) {
        val journeysStore = target as SavedJourneysStore
        output.write(DeviceInfo.getVersionCode(journeysStore.context))
        output.write(journeysStore.items, 0)
    }

    @Throws(IOException::class)
    fun getTariffProfile(id: Int): TariffProfile? {
        val query = RoomSQLiteQuery.acquire("SELECT tariff_profile.* FROM tariff_profile WHERE tariff_profile.id = ?", 1)
        // Binds the id to the single ? placeholder, which is index 1.
        query.bindLong(1, id.toLong())
        val database: RoomDatabase = target as ProductsDatabase_Impl
        database.assertNotSuspendingTransaction()
        var profile: TariffProfile? = null
        val cursor: Cursor = database.query(query, null)
        try {
            // Each lookup throws if the result lacks that column.
            val idIndex = cursor.getColumnIndexOrThrow("id")
            val daysIndex = cursor.getColumnIndexOrThrow("days")
            val endTypeIndex = cursor.getColumnIndexOrThrow("end_type")
            val typeIndex = cursor.getColumnIndexOrThrow("type")
            // Only the first row is read; with no match the method returns null.
            if (cursor.moveToFirst()) {
                val profileId = cursor.getInt(idIndex)
                // Nullable columns map SQL NULL to Kotlin null.
                val days: Int? = if (cursor.isNull(daysIndex)) null else cursor.getInt(daysIndex)
                val endType = cursor.getInt(endTypeIndex)
                val type: String? = if (!cursor.isNull(typeIndex)) cursor.getString(typeIndex) else null
                profile = TariffProfile(profileId, days, endType, type)
            }
        } finally {
            // Runs even when reading throws, closing the cursor and returning the query to Room's
            // pool.
            cursor.close()
            query.release()
        }
        return profile
    }

}
