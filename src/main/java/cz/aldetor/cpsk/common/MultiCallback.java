/*
 * Many listener interfaces are handled by one class, and the integer kind chosen at construction
 * selects the branch each callback takes. The payload holds the target object, which each method
 * casts to the type it expects: TicketDetailFragment for kind 9, TicketHistoryFragment in most
 * default branches, RecentJourneysStore for the stream methods, and DateTimePickerDialog for the
 * picker. A callback whose payload does not match its kind fails at that cast. requestConsent
 * replaces the payload with consent information, and getInstance shares a single instance with
 * kind 0.
 */
package cz.aldetor.cpsk.common;

import app.concurrent.TaskRunnable;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.dialog.ActivationTypeDialog;
import cz.aldetor.cpsk.dialog.DateTimePickerDialog;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsGetTicketTrainSchemaParam;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.FragmentCallbacks;
import cz.aldetor.cpsk.fragment.TicketDetailFragment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.fragment.TicketsFragment;
import cz.aldetor.cpsk.ids.ideska.view.IdeskaTicketDetailView;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.model.TicketPlacesWrapper;
import cz.aldetor.cpsk.model.TicketTrainSchemaRequest;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.SearchResultListener;
import cz.aldetor.cpsk.view.TicketsCallback;
import cz.aldetor.cpsk.view.ViewActionCallback;

import app.adapter.DelegatingAdapter;
import app.log.DataStreamable;
import app.log.DeviceInfo;
import app.favorites.RecentJourneysStore;
import app.util2.CommonUtils;

import eu.rekisoft.android.numberpicker.NumberPicker;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

public final class MultiCallback implements NumberPicker.OnValueChangeListener, ViewActionCallback, SearchResultListener, DataStreamable, TicketsCallback {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile MultiCallback instance;
    /**
     * Fixed at construction. Kind 9, and kind 10 in onError and onCancel, pick explicit branches;
     * any other value falls to the default branch.
     */
    public final int kind;
    /**
     * Mutable because requestConsent overwrites it after construction.
     */
    public Object payload;

    /**
     * Lazily builds the shared instance with kind 0 and no payload. A concurrent caller blocked on
     * the lock sees it already set on the second check.
     */
    public static MultiCallback getInstance() {
        if (instance == null) {
            synchronized (MultiCallback.class) {
                if (instance == null) {
                    instance = new MultiCallback(0, false);
                }
            }
        }
        return instance;
    }

    /**
     * Error codes 2 and 4 map to the connection-communication message; any other code, such as 1,
     * gets the unknown-error message.
     */
    public static String getErrorMessage(Context context, FormError error) {
        int code = error.getErrorCode();
        return context.getString((code == 2 || code == 4) ? R.string.err_connection_error_communication : R.string.err_unknown_error);
    }

    /**
     * The boolean argument is ignored, and the payload stays null until set elsewhere.
     */
    public MultiCallback(int i, boolean z) {
        this.kind = i;
    }

    public MultiCallback(Object obj, int i) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public void init() {
        // Resets the store to an empty immutable list.
        RecentJourneysStore store = (RecentJourneysStore) this.payload;
        UnmodifiableListIterator immutableList = ImmutableList.of().listIterator();
        store.items = ImmutableList.of();
    }

    private final void noop() {
    }

    private final void noopString(String str) {
    }

    @Override
    public void onBasketTickets(EswsBasket.EswsBasketTicketsInfo ticketsInfo) {
        // Kind 9 hands the info straight to the detail fragment. Otherwise the history list is
        // searched for the first ticket with the same id, direction flag and reference time, and
        // the pager is opened at that position. If nothing matches, nothing happens.
        int length;
        switch (this.kind) {
            case 9:
                TicketDetailFragment.showTicketsInfo((TicketDetailFragment) this.payload, ticketsInfo);
                return;
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                // Holds the last index, so the loop bound is inclusive. For an empty list it is -1
                // and the loop body never runs.
                length = ticketHistoryFragment.tickets.size() - 1;
                for (int i = 0; i <= length; i++) {
                    if (((EswsBasket.EswsBasketTicketsInfo) ticketHistoryFragment.tickets.get(i)).getId().equals(ticketsInfo.getId()) && ((EswsBasket.EswsBasketTicketsInfo) ticketHistoryFragment.tickets.get(i)).isBack() == ticketsInfo.isBack() && ((EswsBasket.EswsBasketTicketsInfo) ticketHistoryFragment.tickets.get(i)).getRefTime().equals(ticketsInfo.getRefTime())) {
                        // The pager's arguments carry only an index, so the list that index points
                        // into is stored on the shared app state before the pager is pushed.
                        ticketHistoryFragment.appState.tickets = ticketHistoryFragment.tickets;
                        MainActivity mainActivity = ticketHistoryFragment.mainActivity;
                        Bundle bundle = new Bundle();
                        // For example, a match at position 2 opens the pager with
                        // currentTicketIndex set to 2.
                        bundle.putInt("currentTicketIndex", i);
                        TicketsFragment ticketPagerFragment = new TicketsFragment();
                        ticketPagerFragment.setArguments(bundle);
                        mainActivity.pushFragment(ticketPagerFragment);
                        return;
                    }
                }
                return;
        }
    }

    @Override
    public void onConnection(CrwsConnections.CrwsConnectionInfo connectionInfo) {
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                // Detail is shown only for a non-null connection with a non-empty combination id.
                // A null or empty id shows the journey-detail error instead.
                if (connectionInfo != null && connectionInfo.getCombId() != null && connectionInfo.getCombId().length() > 0) {
                    ticketDetailFragment.startActivity(MainActivity.fjDetailIntent(ticketDetailFragment.session.context, null, null, false, true, connectionInfo));
                    return;
                } else {
                    ticketDetailFragment.showMessage(0, ticketDetailFragment.getString(R.string.tickets_summary_journey_detail_error));
                    return;
                }
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                // The same validity rule as the kind 9 branch, written negated. In this branch a
                // valid connection is pushed as an FjDetailFragment on the host activity instead
                // of being started as a new activity.
                if (connectionInfo == null || connectionInfo.getCombId() == null || connectionInfo.getCombId().length() <= 0) {
                    ticketHistoryFragment.showMessage(0, ticketHistoryFragment.getString(R.string.tickets_summary_journey_detail_error));
                    return;
                } else {
                    String str = TicketHistoryFragment.schemaBundleKey;
                    ((MainActivity) ticketHistoryFragment.connectionListener).pushFragment(FjDetailFragment.newInstance(null, null, false, true, false, null, connectionInfo));
                    return;
                }
        }
    }

    @Override
    public void onError(String str) {
        TicketDetailFragment ticketDetailFragment;
        // The string argument matters only for kind 10, where it is the ticket id for the dialog.
        // Kind 9 uses its fragment's own ticket id, and other kinds do nothing.
        switch (this.kind) {
            case 9:
                ticketDetailFragment = (TicketDetailFragment) this.payload;
                ActivationTypeDialog newInstance = ActivationTypeDialog.newInstance(ticketDetailFragment.ticket.getId());
                // The FragmentCallbacks codes 2 and 3 tell the dialog's listener which of the two
                // sources opened it.
                newInstance.listener = new FragmentCallbacks(this, 2);
                newInstance.show(ticketDetailFragment.getActivity().getSupportFragmentManager(), ActivationTypeDialog.TAG);
                return;
            case 10:
                ActivationTypeDialog newInstance2 = ActivationTypeDialog.newInstance(str);
                newInstance2.listener = new FragmentCallbacks(this, 3);
                newInstance2.show(((TicketHistoryFragment) this.payload).getActivity().getSupportFragmentManager(), ActivationTypeDialog.TAG);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCancel() {
        // Kind 10 ignores the cancel. The default branch reaches the detail fragment through the
        // payload view's callback, which must be a DelegatingAdapter targeting a
        // TicketDetailFragment.
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                String str = TicketDetailFragment.TRAIN_SCHEMA_KEY;
                ticketDetailFragment.mainActivity.openOptionsMenu();
                return;
            case 10:
                return;
            default:
                TicketDetailFragment detailFragment = (TicketDetailFragment) ((DelegatingAdapter) ((IdeskaTicketDetailView) this.payload).callback).target;
                String str2 = TicketDetailFragment.TRAIN_SCHEMA_KEY;
                detailFragment.mainActivity.openOptionsMenu();
                return;
        }
    }

    @Override
    public void onTicketsLoaded(EswsBasket.EswsBasketTicketsInfo ticketsInfo) {
        // The kind is ignored here; the payload must always be an IdeskaTicketDetailView whose
        // callback delegates to a TicketDetailFragment.
        TicketDetailFragment.showTicketsInfo((TicketDetailFragment) ((DelegatingAdapter) ((IdeskaTicketDetailView) this.payload).callback).target, ticketsInfo);
    }

    @Override
    public void readData(ApiDataIO.ApiDataInputStreamWrp inputStream) {
        // Discards the leading integer that writeData stores (the version code), so the list read
        // next starts at the right position.
        inputStream.readInt();
        RecentJourneysStore store = (RecentJourneysStore) this.payload;
        store.items = inputStream.readImmutableList(WatchedJourneysDb.WatchedJourney.CREATOR);
    }

    @Override
    public void onTicketPlaces(TicketPlacesWrapper placesWrapper) {
        // A train-schema fetch starts only when the fragment reports ready and a schema request
        // can be built from the places. A null request leaves the screen unchanged, with no
        // refresh indicator.
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                if (ticketDetailFragment.isReady()) {
                    TicketTrainSchemaRequest createTrainSchemaRequest = CommonUtils.createTrainSchemaRequest(placesWrapper);
                    if (createTrainSchemaRequest != null) {
                        // Pending tasks owned by the fragment are cancelled before the new schema
                        // task is submitted.
                        ticketDetailFragment.cancelPendingTasks();
                        EswsTicket.EswsGetTicketTrainSchemaParam buildTrainSchemaParam = CommonUtils.buildTrainSchemaParam(ticketDetailFragment.mainActivity, createTrainSchemaRequest);
                        buildTrainSchemaParam.toString();
                        Bundle bundle = new Bundle();
                        // The request travels in the task bundle under the fragment's schema key,
                        // alongside the task parameters built from it.
                        bundle.putParcelable(TicketDetailFragment.TRAIN_SCHEMA_KEY, createTrainSchemaRequest);
                        // The refresh indicator is switched on before the task is submitted.
                        ticketDetailFragment.swipeRefresh.setRefreshing(true);
                        ticketDetailFragment.taskFragment.executeTask("TASK_GET_TICKET_TRAIN_SCHEMA", buildTrainSchemaParam, bundle, false, ticketDetailFragment.taskOwnerId);
                        return;
                    }
                    return;
                }
                return;
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                if (ticketHistoryFragment.isReady()) {
                    TicketTrainSchemaRequest createTrainSchemaRequest2 = CommonUtils.createTrainSchemaRequest(placesWrapper);
                    if (createTrainSchemaRequest2 != null) {
                        ticketHistoryFragment.cancelTasks();
                        EswsTicket.EswsGetTicketTrainSchemaParam buildTrainSchemaParam2 = CommonUtils.buildTrainSchemaParam(ticketHistoryFragment.mainActivity, createTrainSchemaRequest2);
                        buildTrainSchemaParam2.toString();
                        Bundle bundle2 = new Bundle();
                        bundle2.putParcelable(TicketHistoryFragment.schemaBundleKey, createTrainSchemaRequest2);
                        ticketHistoryFragment.refreshLayout.setRefreshing(true);
                        // Same sequence as the kind 9 branch, using the history fragment's
                        // cancelTasks, refresh layout, bundle key and owner id.
                        ticketHistoryFragment.taskFragment.executeTask("TASK_GET_TICKET_TRAIN_SCHEMA", buildTrainSchemaParam2, bundle2, false, ticketHistoryFragment.taskOwnerId);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    @Override
    public void onPickerChanged(NumberPicker numberPicker) {
        DateTimePickerDialog dialog = (DateTimePickerDialog) this.payload;
        // Marks the dialog as edited on every value change, whether or not accessibility is on.
        dialog.changed = true;
        AccessibilityManager am = dialog.accessibilityManager;
        // The delayed runnable is used only while touch exploration is enabled.
        if (am != null && am.isEnabled() && dialog.accessibilityManager.isTouchExplorationEnabled()) {
            TaskRunnable runnable = dialog.dateRunnable;
            if (runnable != null) {
                // Removing the previous pending runnable debounces rapid changes. Only the last
                // change runs, 250 ms after it happened.
                dialog.handler.removeCallbacks(runnable);
            }
            TaskRunnable dateRunnable = new TaskRunnable(17, this, numberPicker);
            dialog.dateRunnable = dateRunnable;
            dialog.handler.postDelayed(dateRunnable, 250L);
        }
    }

    @Override
    public void onDataChanged() {
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                // Only child views attached to the list at this moment are walked; rows off screen
                // are covered by the adapter notification that follows.
                for (int i = 0; i < ticketDetailFragment.ticketList.getChildCount(); i++) {
                    if (ticketDetailFragment.ticketList.getChildAt(i) instanceof FjResultJourney) {
                        ((FjResultJourney) ticketDetailFragment.ticketList.getChildAt(i)).updateDelayViews();
                    }
                }
                ticketDetailFragment.ticketAdapter.notifyDataSetChanged();
                return;
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                for (int i2 = 0; i2 < ticketHistoryFragment.listView.getChildCount(); i2++) {
                    if (ticketHistoryFragment.listView.getChildAt(i2) instanceof FjResultJourney) {
                        ((FjResultJourney) ticketHistoryFragment.listView.getChildAt(i2)).updateDelayViews();
                    }
                }
                ticketHistoryFragment.adapter.notifyDataSetChanged();
                return;
        }
    }

    @Override
    public void writeData(ApiDataIO.ApiDataOutputStreamWrp wrp) {
        RecentJourneysStore store = (RecentJourneysStore) this.payload;
        // Writes the version code first and then the items. readData must consume them in the same
        // order.
        wrp.write(DeviceInfo.getVersionCode(store.context));
        wrp.write(store.items, 0);
    }

    @Override
    public void onSelected(String str, String str2, String str3) {
        // Both branches forward the three selection strings unchanged to the host activity's
        // openFjSearch.
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                String str4 = TicketDetailFragment.TRAIN_SCHEMA_KEY;
                ticketDetailFragment.mainActivity.openFjSearch(str, str2, str3);
                return;
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                String str5 = TicketHistoryFragment.schemaBundleKey;
                ticketHistoryFragment.mainActivity.openFjSearch(str, str2, str3);
                return;
        }
    }

    public void requestConsent(Activity activity, boolean isCollectingDeviceInformation) {
        // Requests with default parameters. The callbacks receive this instance and the activity,
        // and can reach the consent information through the payload stored just below.
        ConsentRequestParameters requestParameters = new ConsentRequestParameters.Builder().build();
        // Overwrites whatever payload was set before, so later callbacks that cast the payload to
        // another type will fail on this instance.
        this.payload = UserMessagingPlatform.getConsentInformation(activity);
        ((ConsentInformation) this.payload).requestConsentInfoUpdate(activity, requestParameters, new ConsentInfoCallback(this, activity, isCollectingDeviceInformation), new ConsentFailureCallback(this, activity));
    }
}
