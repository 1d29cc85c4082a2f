/*
 * Dispatches a deferred action by an integer code: the constructor stores the code with two
 * untyped references, and run() casts them to the types that code expects before acting. One
 * branch turns a number picker's value into a day offset, formats that date, announces it for
 * accessibility and writes it into the dialog. The other branches pass a history line and a ticket
 * to a static validity method on TicketHistoryPassengerLine.
 */
package app.concurrent

import android.view.accessibility.AccessibilityEvent

import cz.aldetor.cpsk.common.MultiCallback
import cz.aldetor.cpsk.dialog.DateTimePickerDialog
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine

import app.ui.TimeFormats
import eu.rekisoft.android.numberpicker.NumberPicker

/**
 * Runs one of several deferred actions, selected by [kind], on [target] and [argument]. Kind 17
 * announces and shows the date picked in a DateTimePickerDialog; kinds 18 to 22 apply the
 * validity of an activated regional ticket to a ticket history line.
 */
class TaskRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {

    override fun run() {
        // Any kind outside 17 to 22 matches no branch, so run() does nothing. A target or argument
        // of the wrong type throws ClassCastException when run() executes, not when the task is
        // constructed.
        when (kind) {
            17 -> {
                val outerTarget = target as MultiCallback
                val outerArgument = argument as NumberPicker
                val capturedDialog = outerTarget.payload as DateTimePickerDialog
                val selectedValue = outerArgument.getValue()
                // The picker value is offset by 350 days from the dialog's model date: a value of
                // 350 gives that date itself, 353 gives three days later and 340 gives ten days
                // earlier.
                val formattedText = TimeFormats.formatDayAndDate(capturedDialog.context,
                    capturedDialog.dateTimeModel.plusDays(selectedValue - 350),
                    true,
                    true,
                    false
                )
                val event = AccessibilityEvent.obtain()
                event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
                event.text.add(formattedText)
                val accessibilityManager = capturedDialog.accessibilityManager
                // Without an accessibility manager the announcement is dropped, but the date text
                // below is still updated.
                if (accessibilityManager != null) {
                    accessibilityManager.sendAccessibilityEvent(event)
                }
                capturedDialog.dateText.text = formattedText
            }
            18 -> {
                val localHistoryLine = target as TicketHistoryPassengerLine
                TicketHistoryPassengerLine.applyIdpkActivatedTicketValidity(localHistoryLine, argument as IdpkTicket)
            }
            19 -> {
                val localHistoryLine = target as TicketHistoryPassengerLine
                TicketHistoryPassengerLine.applyIdeskaActivatedTicketValidity(localHistoryLine, argument as IdeskaTicket)
            }
            20 -> {
                val localHistoryLine = target as TicketHistoryPassengerLine
                TicketHistoryPassengerLine.applyIdsJmkActivatedTicketValidity(localHistoryLine, argument as IdsJmkTicket)
            }
            // Kinds 21 and 22 work like 18 to 20, only without the local variable.
            21 -> TicketHistoryPassengerLine.applyIdsOkActivatedTicketValidity(target as TicketHistoryPassengerLine, argument as IdsOkTicket)
            22 -> TicketHistoryPassengerLine.applyIdzkActivatedTicketValidity(target as TicketHistoryPassengerLine, argument as IdzkTicket)
        }
    }
}
