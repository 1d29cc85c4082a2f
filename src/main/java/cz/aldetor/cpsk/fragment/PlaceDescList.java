/*
 * Bundles four callbacks for TicketHistoryFragment. A retry after an activation failure and an
 * activity result of RESULT_OK both reload tickets with true. isReady allows scroll actions only
 * once 400 ms have passed since the fragment's timestamp. A pull to refresh fetches older tickets
 * through the task fragment unless that task is already running, and it refreshes the adapter in
 * either case.
 */
package cz.aldetor.cpsk.fragment;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import cz.aldetor.cpsk.dialog.ActivationFailureListener;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsGetHistoryTicketsParam;
import cz.aldetor.cpsk.view.RefreshListener;
import cz.aldetor.cpsk.view.ScrollChildCheck;
import org.joda.time.DateTime;

public final class PlaceDescList implements RefreshListener, ScrollChildCheck, ActivationFailureListener, ActivityResultCallback<ActivityResult> {
    public final TicketHistoryFragment fragment;

    public PlaceDescList(TicketHistoryFragment ticketHistoryFragment) {
        this.fragment = ticketHistoryFragment;
    }

    @Override // cz.aldetor.cpsk.dialog.ActivationFailureListener
    public final void onRetry() {
        String str = TicketHistoryFragment.schemaBundleKey;
        this.fragment.loadTickets(true);
    }

    @Override // cz.aldetor.cpsk.view.ScrollChildCheck
    public final boolean isReady() {
        String str = TicketHistoryFragment.schemaBundleKey;
        TicketHistoryFragment ticketHistoryFragment = this.fragment;
        // Example: a timestamp of 2 000 with now at 2 350 gives 350, not ready; at 2 401 it is
        // ready.
        return Math.abs(SystemClock.elapsedRealtime() - ticketHistoryFragment.timestamp) > 400;
    }

    @Override // cz.aldetor.cpsk.view.RefreshListener
    public final void onRefresh() {
        TicketHistoryAdapter ticketHistoryAdapter = this.fragment.adapter;
        TicketHistoryFragment ticketHistoryFragment = ticketHistoryAdapter.fragment;
        // The task is looked up under the fragment's owner id, so only this fragment's own load
        // counts as running.
        boolean running = ticketHistoryFragment.taskFragment.containsTask("TASK_GET_OLDER_TICKETS", ticketHistoryFragment.taskOwnerId);
        if (!running) {
            ticketHistoryFragment.refreshLayout.setRefreshing(true);
            // The fragment's other tasks are cancelled before the older-ticket load is queued.
            ticketHistoryFragment.cancelTasks();
            // Without a user profile the email is "anonymous", and without a history reference
            // time the current time is used; 3 and true are passed as given.
            EswsCustomer.EswsGetHistoryTicketsParam eswsCustomer$EswsGetHistoryTicketsParam = new EswsCustomer.EswsGetHistoryTicketsParam(ticketHistoryFragment.appState.getSettings().userProfile != null ? ticketHistoryFragment.appState.getSettings().userProfile.getEmail() : "anonymous", ticketHistoryFragment.appState.getUserId(), 3, ticketHistoryFragment.historyReferenceTime != null ? ticketHistoryFragment.historyReferenceTime : new DateTime(System.currentTimeMillis()), true);
            ticketHistoryFragment.taskFragment.executeTask("TASK_GET_OLDER_TICKETS", eswsCustomer$EswsGetHistoryTicketsParam, new Bundle(), true, ticketHistoryFragment.taskOwnerId);
            ticketHistoryFragment.appState.analyticsTracker.logAction("Tickets", "Tickets", "OnSwipe", "PreviousTickets");
        }
        // The adapter is notified even when the task was already running.
        ticketHistoryAdapter.notifyDataSetChanged();
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(ActivityResult obj) {
        ActivityResult activityResult = (ActivityResult) obj;
        String str = TicketHistoryFragment.schemaBundleKey;
        TicketHistoryFragment ticketHistoryFragment = this.fragment;
        // -1 is Activity.RESULT_OK; other results leave the list as it is.
        if (activityResult.getResultCode() == -1) {
            ticketHistoryFragment.loadTickets(true);
        }
    }
}
