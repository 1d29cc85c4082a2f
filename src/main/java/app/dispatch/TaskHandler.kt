package app.dispatch

import android.content.Context
import android.content.Intent
import app.container.k
import app.util2.i_2
import com.google.common.collect.ImmutableList
import cz.aldetor.cpsk.common.AppSession
import cz.aldetor.cpsk.db.TicketsHistoryDb.TicketHistory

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
        val db = e7.a_2(this, "TicketsHistoryDb.obj", 9, Int.MIN_VALUE, 8, 0, 4)
        tertiary = db
        val saver = k7.e(this, 14)
        quaternary = saver
        val context = session.context
        primary = context
        // saveHistory passes the same context, db and saver to i_2.q.
        i_2.p(context, db, saver)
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
        val action = e7.o_2.c
        k.c(context, Intent(action))
        i_2.q(primary as Context, tertiary as e7.a_2, quaternary as k7.e)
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

}
