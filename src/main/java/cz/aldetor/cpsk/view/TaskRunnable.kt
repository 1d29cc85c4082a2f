/*
 * Runs one deferred UI step chosen by the action code, casting target to the type that code
 * expects. Codes 0 to 3 open the autocomplete drop-down of a passenger line's name or surname
 * field, 14 shows a ticket detail view's validity texts, and 18 finishes a pending broadcast
 * result.
 */
package cz.aldetor.cpsk.view

import android.content.BroadcastReceiver
import android.view.View
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView

class TaskRunnable(val target: Any?, val action: Int) : Runnable {

    override fun run() {
        // Codes with no branch do nothing.
        when (action) {
            0 -> {
                (target as PassengerLineFocusListener).line.etUserName.showDropDown()
            }
            1 -> {
                (target as PassengerLineTextWatcher).line.etUserName.showDropDown()
            }
            2 -> {
                (target as PassengerLineFocusListener).line.etUserSurname.showDropDown()
            }
            3 -> {
                (target as PassengerLineTextWatcher).line.etUserSurname.showDropDown()
            }
            14 -> {
                (target as DukTicketDetailView).apply {
                    validSinceText.visibility = View.VISIBLE
                    validUntilText.visibility = View.VISIBLE
                }
            }
            // A null target is skipped by the safe call.
            18 -> {
                (target as BroadcastReceiver.PendingResult?)?.finish()
            }
        }
    }
}
