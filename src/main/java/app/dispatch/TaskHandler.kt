package app.dispatch

import android.content.Context
import android.content.Intent
import app.container.LocalEventReceiver
import app.favorites.VersionMapProvider
import app.log.DataStreamable
import app.log.DeviceInfo
import app.util2.CommonUtils
import com.google.common.collect.ImmutableList
import cz.aldetor.cpsk.common.AppSession
import cz.aldetor.cpsk.db.TicketsHistoryDb
import cz.aldetor.cpsk.db.TicketsHistoryDb.TicketHistory
import cz.aldetor.cpsk.lib.base.ApiDataIO

/**
 * Each instance serves one role chosen by kind. The four untyped fields hold different objects per
 * kind, and every method casts them for the kind it serves. Kind 22 is the ticket history store of
 * the session: it loads TicketsHistoryDb.obj on creation and saves it after each change.
 */
class TaskHandler {

    @JvmField
    val kind: Int
    @JvmField
    var primary: Any? = null
    @JvmField
    var secondary: Any? = null
    @JvmField
    var tertiary: Any? = null
    @JvmField
    var quaternary: Any? = null

    constructor(session: AppSession) {
        kind = 22
        ImmutableList.of<TicketHistory>().listIterator()
        secondary = ImmutableList.of<TicketHistory>()
        val db = VersionMapProvider(this, "TicketsHistoryDb.obj", 9, Int.MIN_VALUE, 8, 0, 4)
        tertiary = db
        val saver = historySaver()
        quaternary = saver
        val context = session.context
        primary = context
        // saveHistory passes the same context, db and saver to CommonUtils.readCacheInBackground.
        CommonUtils.readCacheFile(context, db, saver)
    }

    /** The stored ticket history (kind 22). */
    @Suppress("UNCHECKED_CAST")
    var history: ImmutableList<TicketHistory>
        get() = secondary as ImmutableList<TicketHistory>
        set(value) {
            secondary = value
        }

    @Synchronized
    fun loadHistory(): ImmutableList<TicketHistory> = history

    @Synchronized
    fun saveHistory() {
        val context = primary as Context
        val action = TicketsHistoryDb.TicketsHistoryChangeReceiver.ACTION
        LocalEventReceiver.send(context, Intent(action))
        CommonUtils.readCacheInBackground(primary as Context, tertiary as VersionMapProvider, quaternary as DataStreamable)
    }

    @Synchronized
    fun clearHistory() {
        // A non-empty history is replaced with an empty list. saveHistory then runs in every case.
        if (!history.isEmpty()) {
            ImmutableList.of<TicketHistory>().listIterator()
            secondary = ImmutableList.of<TicketHistory>()
        }
        saveHistory()
    }

    /** Reads and writes the stored history: the app version code first, then the list. */
    private fun historySaver(): DataStreamable = object : DataStreamable {
        override fun init() {
            secondary = ImmutableList.of<TicketHistory>()
        }

        override fun writeData(stream: ApiDataIO.ApiDataOutputStreamWrp) {
            stream.write(DeviceInfo.getVersionCode(primary as Context))
            stream.write(history, 0)
        }

        override fun readData(stream: ApiDataIO.ApiDataInputStreamWrp) {
            stream.readInt()
            secondary = stream.readImmutableList(TicketHistory.CREATOR)
        }
    }
}
