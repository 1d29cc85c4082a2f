/*
 * Turns one click into one of seven actions chosen by the action code, casting owner and arg to
 * the types that code expects. Codes 0 to 3 need a FjDetailFragment owner, 4 needs a
 * FjResultFragment, and 5 and any other code need a TripDetailFragment; a mismatched owner or arg
 * throws ClassCastException at click time. The actions open a ticket popup menu, restriction web
 * pages, a transfer description, a cannot-buy dialog, a task error dialog or a train's delay
 * history.
 */
package cz.aldetor.cpsk.fragment

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import app.fragment.MainFragment
import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.activity.DelayHistoryActivity
import cz.aldetor.cpsk.activity.TransferDescriptionActivity
import cz.aldetor.cpsk.activity.WebActivity
import cz.aldetor.cpsk.common.CustomApplication
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsLinkHintInfo
import cz.aldetor.cpsk.crws.TripDescriptor
import cz.aldetor.cpsk.dialog.CannotBuyTicketDialog
import cz.aldetor.cpsk.lib.task.TaskResult
import serialization.LinkHintSerializer
import app.state.LinkHintWrapper

/**
 * owner and arg are untyped, so only the code that builds the listener keeps action, owner type
 * and arg type matched.
 */
class DetailClickListener(val owner: MainFragment, val arg: Any, val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val f = owner as FjDetailFragment
                val aListener = arg as View.OnClickListener
                // The menu is anchored to buyMoreButton, not to the clicked view v.
                PopupMenu(f.hostContext, f.buyMoreButton).apply {
                    menuInflater.inflate(R.menu.fj_buy_ticket_popup, menu)
                    // On a return trip the add-back-trip item is hidden.
                    if(f.returnTrip) {
                        menu.findItem(R.id.menu_add_back_trip).isVisible = false
                    }
                    // Item clicks go to a HistoryState built from the fragment, the listener
                    // passed in arg, and code 0.
                    setOnMenuItemClickListener(HistoryState(f, aListener, 0))
                }.show()
            }
            1 -> {
                val f = owner as FjDetailFragment
                val line = arg as TripDescriptor
                f.startActivity(WebActivity.createIntent(f.hostContext, line.description, f.getString(R.string.traffic_restrictions_with_beeps), false, null, "ConnectionRestrictionWithBeeps"))
            }
            2 -> {
                val obj = owner as FjDetailFragment
                val linkHintInfo = arg as CrwsLinkHintInfo
                // The link hint is serialized into a state id, and only that id travels in the
                // "state_id" extra.
                val stateId = LinkHintSerializer.serialize(LinkHintWrapper(linkHintInfo))
                obj.startActivity(Intent(v.context, TransferDescriptionActivity::class.java).putExtra("state_id", stateId))
            }
            3 -> {
                val f = owner as FjDetailFragment
                val message = arg as String
                CannotBuyTicketDialog.newInstance(message).show(f.mainActivity.supportFragmentManager, "CannotBuyTicketWithRetry")
            }
            4 -> {
                val f = owner as FjResultFragment
                val taskResult = arg as TaskResult
                f.dialogsFragment.showTaskError(f.globalContext, taskResult, false, CustomApplication.textPrimaryColor, CustomApplication.dialogButtonColor, CustomApplication.dialogBackgroundColor, CustomApplication.secondaryColor)
            }
            5 -> {
                val f = owner as TripDetailFragment
                val line = arg as TripDescriptor
                f.startActivity(WebActivity.createIntent(f.hostContext, line.description, f.getString(R.string.traffic_restrictions_with_beeps), false, null, "TrainRestrictionWithBeeps"))
            }
            else -> {
                val f = owner as TripDetailFragment
                val trainInfo = arg as CrwsConnectionTrainInfo
                f.startActivity(DelayHistoryActivity.createIntent(f.hostContext, trainInfo))
            }
        }
    }
}
