/*
 * Shows one of the session's purchased tickets as a journey card and runs the refund flow for it.
 * onCreate copies the ticket list from AppSession and picks a ticket by index. The ticket's list
 * item comes from buildItems, and showItems puts it in the adapter. For a refundable ticket,
 * requestOperationMask asks the server for a bit mask, and onTaskCompleted turns that mask into
 * showing or hiding the refund button. A refund then goes start task, then a confirm dialog, then
 * a finish or release task, each started through the shared task fragment after
 * cancelPendingTasks. currentTicket, operationMask, refundHandle and operationMaskState are kept
 * across recreation in SavedState.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.circlegate.roboto.RobotoButton;
import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.dialog.RefundBothDirectionDialog;
import cz.aldetor.cpsk.dialog.RefundFinishDialog;
import cz.aldetor.cpsk.dialog.RefundOnlyBothDirectionDialog;
import cz.aldetor.cpsk.dialog.RefundStartDialog;
import cz.aldetor.cpsk.utils.FareInfoFormatter;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.lib.adapter.base.ListAdapterBase;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.base.Observers;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.lib.view.PaddedLinearLayout;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the three refund dialog listener interfaces so those dialogs can call back into this
 * activity. Every network call lands in onTaskCompleted, which tells results apart by task tag.
 */
public class TicketDetailActivity extends BaseActivityWithActionBar implements RefundOnlyBothDirectionDialog.RefundOnlyBothDirectionDialogListener, RefundStartDialog.RefundStartDialogListener, RefundBothDirectionDialog.RefundBothDirectionDialogListener, cz.aldetor.cpsk.lib.task.TaskCompletionListener {
    protected static final String TAG = TicketDetailActivity.class.getName();
    /**
     * Task tags for the task fragment. The same string names a task when it is started, when it is
     * cancelled and when its result is dispatched.
     */
    private final static String
    TASK_GET_TICKET_INFO = "TASK_GET_TICKET_INFO",
             TASK_GET_RETURN_OPERATION_MASK = "TASK_GET_RETURN_OPERATION_MASK",
             TASK_REFUND_TICKET_START = "TASK_REFUND_TICKET_START",
             TASK_REFUND_TICKET_RELEASE = "TASK_REFUND_TICKET_RELEASE",
             TASK_REFUND_TICKET_FINISH = "TASK_REFUND_TICKET_FINISH";

    /**
     * Key used for both the intent extra and the saved-instance entry that holds the index of the
     * ticket shown.
     */
    private static final String KEY_CURRENT_TICKET_INDEX = "currentTicketIndex";
    private RobotoTextView ticketIdText;
    private RobotoButton refundButton;
    private LinearLayout operationMaskLayout;
    private RobotoTextView operationMaskStateText;
    private RobotoTextView operationMaskCheckAgainText;
    private ProgressBar operationMaskProgress;
    private PaddedLinearLayout supportLayout;
    private RobotoTextView detailSupportText;

    private FjResultJourney.FjResultJourneyViewCache journeyViewCache;

    /**
     * Copy of AppSession's ticket list. It stays null when the session has no tickets, and then
     * onCreate closes the activity.
     */
    private List<EswsBasket.EswsBasketTicketsInfo> tickets;
    /**
     * Index into tickets. Prev and next change it, and updateMenuState keeps it within 0 and size
     * - 1.
     */
    private int currentIndex;
    /**
     * Ticket shown now. It is usually tickets.get(currentIndex), but after recreation it is the
     * copy restored from SavedState, and a ticket-info result replaces it.
     */
    private EswsBasket.EswsBasketTicketsInfo currentTicket;
    /**
     * Bit mask from the return-operation-mask task. It stays 0 until that task succeeds, so
     * requestRefund then falls through to startRefundTask(2).
     */
    private int operationMask = 0;
    /**
     * Handle returned by the refund start task. The finish and release requests need it, so it
     * must be set before onRefundConfirmed runs.
     */
    private String refundHandle;
    /**
     * True only when the ticket's direction is 3 and isBack() is false. It selects the leg that
     * buildItems shows and the refund direction code.
     */
    private boolean isThereDirection;

    private TicketAdapter adapter;
    private RefundStartDialog refundStartDialog;
    /**
     * 0 before any mask result, 1 when the mask request failed, 2 when refund is not possible, 3
     * when the refund button is shown. onCreate replays these values after recreation.
     */
    private int operationMaskState = 0;

    MenuItem prevItem;
    MenuItem nextItem;
    MenuItem copyCheckInCodeItem;
    MenuItem refundItem;
    private AppSession session;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CustomListView listView;

    /**
     * The index must be valid for AppSession's ticket list at the time the activity starts,
     * because onCreate calls tickets.get with it directly.
     */
    public static Intent createIntent(Context ctx, int currentTicketIndex) {
        return new Intent(ctx, TicketDetailActivity.class).putExtra(KEY_CURRENT_TICKET_INDEX, currentTicketIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);

        setTitle(getResources().getString(R.string.title_activity_ticket_detail));

        if (getSupportActionBar() != null) {
            getSupportActionBar().b(true);
            getSupportActionBar().c(true);
        }

        session = AppSession.getInstance();

        // A copy is taken so that later changes to the session list do not shift the indexes used
        // by prev and next.
        if (session.getTickets() != null && !session.getTickets().isEmpty()) {
            tickets = new ArrayList<>(session.getTickets());
        }

        // A saved index wins over the intent extra, which in turn defaults to 0. The extra is also
        // the fallback when the bundle has no saved index.
        currentIndex = savedInstanceState != null
                 ? savedInstanceState.getInt(KEY_CURRENT_TICKET_INDEX, getIntent().getIntExtra(KEY_CURRENT_TICKET_INDEX, 0))
                 : getIntent().getIntExtra(KEY_CURRENT_TICKET_INDEX, 0);

        // Without session tickets there is nothing to index, so the screen shows a toast and
        // closes before any view is looked up.
        if (tickets == null) {
            Toast.makeText(this, R.string.ticket_detail_cannot_show_ticket, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        currentTicket = tickets.get(currentIndex);
        isThereDirection = currentTicket.getDirection() == 3 && !currentTicket.isBack();

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        listView = findViewById(R.id.list);
        ticketIdText = findViewById(R.id.tv_ticket_id_value);
        refundButton = findViewById(R.id.btn_refund_ticket);
        operationMaskLayout = findViewById(R.id.ll_operation_mask_state);
        operationMaskStateText = findViewById(R.id.tv_operation_mask_state);
        operationMaskCheckAgainText = findViewById(R.id.tv_operation_mask_check_again);
        operationMaskProgress = findViewById(R.id.pb_operation_mask);
        supportLayout = findViewById(R.id.ll_support);
        detailSupportText = findViewById(R.id.tv_detail_support);

        journeyViewCache = new FjResultJourney.FjResultJourneyViewCache(session, this);

        // Swipe-to-refresh is disabled as a gesture. Only its refreshing spinner is driven,
        // through setRefreshingState.
        swipeRefreshLayout.setEnabled(false);

        adapter = new TicketAdapter(listView);
        listView.setAdapter(adapter);

        refundButton.setOnClickListener(this::onRefundButtonClick);
        supportLayout.setOnClickListener(this::onSupportClick);

        // On a first start, updateScreenBrightness also starts the mask request for a refundable
        // ticket. On recreation, the saved operationMaskState rebuilds the refund UI without a new
        // request, except for state 0.
        if (savedInstanceState == null) {
            showItems(buildItems(currentTicket));
            updateScreenBrightness();
        } else {
            // Fields restored here override the ticket just taken from the list, so a ticket
            // refreshed before recreation survives.
            SavedState ss = savedInstanceState.getParcelable(TAG);

            currentTicket = ss.currentTicket;
            operationMask = ss.operationMask;
            refundHandle = ss.refundHandle;
            operationMaskState = ss.operationMaskState;

            // Refundable means no refund status flag is set and the reference time is still in the
            // future. This is the same test updateScreenBrightness uses.
            boolean isRefundAvailableButtonVisible = !currentTicket.isRefunded() && !currentTicket.isRefundInProgress() && !currentTicket.isRefundInProcess()
                     && !currentTicket.isRefundDeclined() && currentTicket.getRefTime().isAfterNow();

            if (isRefundAvailableButtonVisible) {

                // State 0 means no result arrived before recreation, so the mask is requested
                // again. States 1 and 2 show their saved message with the spinner hidden, and
                // state 3 shows the refund button.
                switch (operationMaskState) {
                    case 0:
                        setRefundButtonVisibility(View.GONE);
                        operationMaskStateText.setVisibility(View.VISIBLE);
                        requestOperationMask();
                        break;
                    case 1:
                        setRefundButtonVisibility(View.GONE);
                        operationMaskLayout.setVisibility(View.VISIBLE);
                        operationMaskStateText.setText(getString(R.string.ticket_detail_operation_mask_not_returned));
                        operationMaskProgress.setVisibility(View.GONE);
                        break;
                    case 2:
                        setRefundButtonVisibility(View.GONE);
                        operationMaskLayout.setVisibility(View.VISIBLE);
                        operationMaskProgress.setVisibility(View.GONE);
                        operationMaskStateText.setText(getString(R.string.ticket_detail_operation_mask_not_possible));
                        break;
                    case 3:
                        operationMaskLayout.setVisibility(View.GONE);
                        setRefundButtonVisibility(View.VISIBLE);
                        break;
                }
            } else if (currentTicket.isRefundInProgress()) {
                setRefundButtonVisibility(View.GONE);
                operationMaskLayout.setVisibility(View.VISIBLE);
                operationMaskProgress.setVisibility(View.GONE);
                operationMaskStateText.setText(getString(R.string.tickets_history_refund_in_progress));
                operationMaskCheckAgainText.setVisibility(View.VISIBLE);
                operationMaskCheckAgainText.setText(R.string.update);
            } else {
                setRefundButtonVisibility(View.GONE);
                operationMaskLayout.setVisibility(View.GONE);
            }

            // Recomputed because currentTicket may have been replaced by the saved copy above.
            // buildItems reads this flag.
            isThereDirection = currentTicket.getDirection() == 3 && !currentTicket.isBack();
            showItems(buildItems(currentTicket));

            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // -1 hands brightness back to the system setting for tickets with any refund status.
            // Every other ticket gets full brightness (1) so the ticket stays readable.
            layout.screenBrightness = (currentTicket.isRefunded() || currentTicket.isRefundInProgress() || currentTicket.isRefundInProcess() || currentTicket.isRefundDeclined()) ? -1f : 1f;
            getWindow().setAttributes(layout);
        }
        // Both texts are wrapped in a ClickableSpan only for its default underline and link
        // colour. The actual clicks go to the view listeners set in onCreate.
        underlineSupportText();
        underlineCheckAgainText();

        operationMaskCheckAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same link serves two states: while a refund is in progress it opens the
                // ticket history filtered to this ticket id, and otherwise it retries the mask
                // request.
                if (currentTicket.isRefundInProgress()) {
                    startActivity(TicketHistoryActivity.newIntent(session.getAndroidContext(), true, currentTicket.getId()));
                } else {
                    requestOperationMask();
                }
            }
        });
    }

    private void onRefundButtonClick(View view) {
        requestRefund();
    }

    /**
     * Name comes from the signed-in account's full name, else the first passenger's name, else an
     * empty string. Email comes from the account, else the ticket's mail.
     */
    private void onSupportClick(View view) {
        startActivity(TicketSupportActivity.createIntent(view.getContext(),
                 session.getCommonDb().getAccount() != null
                          ? session.getCommonDb().getAccount().getFullName() : (currentTicket.getPassengers() != null && !currentTicket.getPassengers().isEmpty() ? currentTicket.getPassengers().get(0).getName() : ""),
                 session.getCommonDb().getAccount() != null ? session.getCommonDb().getAccount().getEmail() : currentTicket.getMail(),
                 currentTicket.getId()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.ticket_detail_activity_menu, menu);

        prevItem = menu.findItem(R.id.prev);
        nextItem = menu.findItem(R.id.next);
        // Prev and next appear only when there is more than one ticket to step through.
        prevItem.setVisible(tickets != null && tickets.size() > 1);
        nextItem.setVisible(tickets != null && tickets.size() > 1);
        copyCheckInCodeItem = menu.findItem(R.id.copy_check_in_code);
        refundItem = menu.findItem(R.id.refund_ticket);

        // Must run after the four menu fields are set, because updateMenuState dereferences
        // prevItem, nextItem and refundItem without null checks.
        updateMenuState();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.prev:
                // At the first ticket the press is consumed but does nothing. Moving builds a
                // fresh adapter and list, and re-runs the brightness and mask logic for the new
                // ticket.
                if (currentIndex > 0) {
                    currentIndex--;
                    currentTicket = tickets.get(currentIndex);
                    isThereDirection = currentTicket.getDirection() == 3 && !currentTicket.isBack();
                    adapter = new TicketAdapter(listView);
                    listView.setAdapter(adapter);
                    showItems(buildItems(currentTicket));
                    updateScreenBrightness();
                    updateMenuState();
                }
                return true;
            case R.id.next:
                // Mirror of prev: at the last index, next is a no-op that still returns true.
                if (currentIndex < tickets.size() - 1) {
                    currentIndex++;
                    currentTicket = tickets.get(currentIndex);
                    isThereDirection = currentTicket.getDirection() == 3 && !currentTicket.isBack();
                    adapter = new TicketAdapter(listView);
                    listView.setAdapter(adapter);
                    showItems(buildItems(currentTicket));
                    updateScreenBrightness();
                    updateMenuState();
                }
                return true;

            case R.id.refund_ticket:
                requestRefund();
                return true;

            case R.id.copy_check_in_code:
                cz.aldetor.cpsk.lib.utils.ClipboardUtils.copyToClipboard(session.getAndroidContext(), currentTicket.getTicketCode());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_TICKET_INDEX, currentIndex);
        // The mask, the handle and the state are saved with the ticket so that recreation does not
        // lose a refund started between the start and finish tasks.
        outState.putParcelable(TAG, new SavedState(
                 this.currentTicket,
                 this.operationMask,
                 this.refundHandle,
                 operationMaskStateText.getVisibility() == View.VISIBLE,
                 operationMaskState
        ));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is kept on while the ticket is visible, and the flag is cleared after 180000
        // ms (3 minutes). Removing the callback first keeps only one timer pending across repeated
        // resumes.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        keepScreenOnHandler.removeCallbacks(clearKeepScreenOnRunnable);
        keepScreenOnHandler.postDelayed(clearKeepScreenOnRunnable, 180000);

        // Registered only while resumed. Each data change triggers a list redraw.
        dataObserver.register(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing drops the pending timer, so FLAG_KEEP_SCREEN_ON stays set until the next resume
        // restarts the countdown.
        keepScreenOnHandler.removeCallbacks(clearKeepScreenOnRunnable);
        dataObserver.unregister(this);
    }

    /**
     * Handler created on the main thread. Its runnable clears the keep-screen-on flag that
     * onResume set.
     */
    private final Handler keepScreenOnHandler = new Handler();
    private final Runnable clearKeepScreenOnRunnable = new Runnable() {
        @Override
        public void run() {
            TicketDetailActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Sets brightness and the refund area for currentTicket, and starts the mask request when the
     * ticket is refundable. It is called on a first start and after every prev or next.
     */
    public void updateScreenBrightness() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // Refundable ticket: the mask result decides whether the button appears, so the request is
        // started here and the button stays hidden until the result arrives.
        if (!currentTicket.isRefunded() && !currentTicket.isRefundInProgress() && !currentTicket.isRefundInProcess() && !currentTicket.isRefundDeclined() && currentTicket.getRefTime().isAfterNow()) {
            requestOperationMask();
            layout.screenBrightness = 1f;
        } else if (currentTicket.isRefunded() || currentTicket.isRefundInProgress() || currentTicket.isRefundInProcess() || currentTicket.isRefundDeclined()) {
            // In progress shows the status text and an "update" link. Other refund states hide the
            // whole area.
            if (currentTicket.isRefundInProgress()) {
                setRefundButtonVisibility(View.GONE);
                operationMaskLayout.setVisibility(View.VISIBLE);
                operationMaskProgress.setVisibility(View.GONE);
                operationMaskStateText.setText(getString(R.string.tickets_history_refund_in_progress));
                operationMaskCheckAgainText.setVisibility(View.VISIBLE);
                operationMaskCheckAgainText.setText(R.string.update);
                layout.screenBrightness = -1f;
            } else {
                setRefundButtonVisibility(View.GONE);
                operationMaskLayout.setVisibility(View.GONE);
                // State 2 records that no refund is possible, so recreation shows the not-possible
                // state instead of re-requesting the mask.
                operationMaskState = 2;
                layout.screenBrightness = -1f;
            }
        } else {
            // Reached when no refund flag is set but the reference time has passed. The ticket is
            // still shown bright, but refund is hidden.
            layout.screenBrightness = 1f;
            operationMaskLayout.setVisibility(View.GONE);
            setRefundButtonVisibility(View.GONE);
        }
        getWindow().setAttributes(layout);
    }

    /**
     * Callbacks handed to each journey card. A new instance is built for each item.
     */
    private FjResultJourney.JourneyCallbacks createJourneyCallbacks() {
        return new FjResultJourney.JourneyCallbacks() {
            @Override
            public void onTransportConditionsClick(EswsBasket.EswsBasketTicketsInfo basketOption) {
                // Concatenates the formatted fare text of every price entry on the ticket into one
                // HTML string.
                StringBuilder out = new StringBuilder();
                for (EswsBasket.EswsBasketOffersPricesInfo i : basketOption.getPrices()) {
                    out.append(FareInfoFormatter.getFareInfoText(TicketDetailActivity.this, i.getFareType(), i.getWarning(), i.getTarInfo(), i.getAnnul(), basketOption.getTicketCode()));
                }

                // In the dark theme, a CSS style block setting a dark background and white text is
                // prepended to the HTML. The light theme gets the bare text.
                Intent intent = WebActivity.createIntent(TicketDetailActivity.this
                          , ""
                          , getString(R.string.tickets_summary_restrictions)
                          , false
                          , (session.isLightTheme() ? "" : "<style type=\\\"text/css\\\">body {background:#00101A; color:#FFFFFF;}</style>") + out.toString());
                startActivity(intent);

                session.getAnalytics().sendEvent(getScreenName(), getScreenName(), "OnTap:Action"
                          , "ShowTransportConditions", 0);
            }

            @Override
            public void onJourneyDetailClick(CrwsConnections.CrwsConnectionInfo connection) {
                // Detail needs a connection with a non-empty comb id. Otherwise the user gets an
                // error toast.
                if (connection == null || connection.getCombId() == null || connection.getCombId().length() <= 0) {
                    Toast.makeText(session.getAndroidContext()
                              , getString(R.string.tickets_summary_journey_detail_error), Toast.LENGTH_SHORT).show();
                } else {
                    TicketDetailActivity.this.startActivity(FjDetailActivity.intentForConnection(session.getAndroidContext(), connection, true));
                }
            }

            @Override
            public void onMenuClick() {
                openOptionsMenu();
            }
        };
    }

    /**
     * An empty item list means the ticket has no displayable leg, and the activity closes instead
     * of showing a blank list.
     */
    private void showItems(List<ItemBase> items) {
        // buildItems yields at most one item, so this branch swaps the whole list contents.
        if (items == null || items.isEmpty()) {
            finish();
        } else {
            ticketIdText.setText(currentTicket.getId());
            isThereDirection = currentTicket.getDirection() == 3 && !currentTicket.isBack();
            adapter.clearItems();
            adapter.addItems(items, 1);
        }
    }

    public void updateMenuState() {
        // At either end of the list the arrow is disabled and its icon alpha drops from 255 to 130
        // to look dimmed.
        prevItem.setEnabled(currentIndex > 0);
        prevItem.getIcon().setAlpha(currentIndex > 0 ? 255 : 130);
        nextItem.setEnabled(tickets != null && currentIndex < tickets.size() - 1);
        nextItem.getIcon().setAlpha(tickets != null && currentIndex < tickets.size() - 1 ? 255 : 130);

        // Keeps the menu refund action in step with the on-screen refund button.
        refundItem.setVisible(refundButton.getVisibility() == View.VISIBLE);
    }

    /**
     * Each view is an FjResultJourney bound to one ItemBase. The activity's isThereDirection and
     * currentTicket are also read at bind time.
     */
    private class TicketAdapter extends ListAdapterBase<ItemBase> {
        public TicketAdapter(CustomListView listView) {
            super(listView);
        }

        @Override
        protected View getItemView(int position, View oldView, ViewGroup parent) {
            // Items always come from buildItems, so a null item throws.
            ItemBase item = (ItemBase) getItem(position);
            if (item == null) {
                throw new Exceptions.NotImplementedException();
            }
            // Recycled views are assumed to be FjResultJourney. New ones share journeyViewCache
            // with the other cards.
            FjResultJourney result = (FjResultJourney) oldView;
            if (result == null) {
                result = new FjResultJourney(TicketDetailActivity.this);
                result.setViewCache(journeyViewCache);
            }

            FjResultJourney.JourneyCallbacks callbacks = item.callbacks;
            List<CrwsConnections.CrwsConnectionTrainInfo> outJourneyTrains = item.trains;

            EswsBasket.EswsBasketTicketsInfo ticketInfo = item.ticketsInfo;
            // bind takes a list of basket options, so the single ticket is wrapped in a
            // one-element list.
            List basketOptions = new ArrayList<>();
            basketOptions.add(item.ticketsInfo);
            result.bind(ticketInfo, outJourneyTrains, callbacks, false,
                     true, false, basketOptions, isThereDirection, currentTicket.getRefTime().getMillis());

            return result;
        }
    }

    /**
     * Yields one item or none. The list is empty when the ticket is null, the chosen leg or its
     * train list is null, or the leg's connection has no trains.
     */
    private List<ItemBase> buildItems(EswsBasket.EswsBasketTicketsInfo tickets) {
        List<ItemBase> result = new ArrayList<>();
        if (tickets != null) {
            EswsBasket.EswsBasketTicketsThereAndBackInfo outJourney;

            // Only direction 3 can show the back leg: when isThereDirection is false. Directions
            // 0, 1, 2 and any other value all use getThere().
            if (tickets.getDirection() == 3) {
                if (isThereDirection) {
                    outJourney = tickets.getThere();
                } else {
                    outJourney = tickets.getBack();
                }
            } else if (tickets.getDirection() == 0) {
                outJourney = tickets.getThere();
            } else if (tickets.getDirection() == 1) {
                outJourney = tickets.getThere();
            } else if (tickets.getDirection() == 2) {
                outJourney = tickets.getThere();
            } else {
                outJourney = tickets.getThere();
            }

            // Each ticket train names a connection index. For example, connIndex values 0 and 2
            // pick the first and third trains of the leg's connection, in ticket order.
            List<CrwsConnections.CrwsConnectionTrainInfo> outJourneyTrains = new ArrayList<>();
            if (outJourney != null && outJourney.getTrains() != null) {
                List<CrwsConnections.CrwsConnectionTrainInfo> allTrains = outJourney.getConn().getTrains();
                if (allTrains != null && !allTrains.isEmpty()) {
                    for (EswsBasket.EswsBasketTicketsTrainsInfo x : outJourney.getTrains()) {
                        outJourneyTrains.add(allTrains.get(x.getConnIndex()));
                    }

                    result.add(new ItemBase(tickets, outJourneyTrains, createJourneyCallbacks()));
                }
            }
        }
        return result;
    }

    /**
     * Dispatches on tag. A failed ticket-info load closes the screen, while the other tasks show
     * the error toast and update the refund UI.
     */
    @Override
    public void onTaskCompleted(String tag, cz.aldetor.cpsk.lib.task.TaskResult baseValidResult, Bundle extra) {
        if (tag.equals(TASK_GET_TICKET_INFO)) {

            if (baseValidResult.isValidResult()) {
                EswsTicket.EswsGetTicketInfoResult ticketInfoResult = (EswsTicket.EswsGetTicketInfoResult) baseValidResult;
                currentTicket = ticketInfoResult.getInfo();
                isThereDirection = currentTicket.getDirection() == 3 && !currentTicket.isBack();
                showItems(buildItems(currentTicket));

                // Only an unrefunded ticket whose reference time is still ahead gets a fresh mask
                // request.
                if (!ticketInfoResult.getInfo().isRefunded() && !ticketInfoResult.getInfo().isRefundInProgress() && currentTicket.getRefTime().isAfterNow()) {
                    requestOperationMask();
                }
            } else {
                baseValidResult.getError().showToast(session);
                finish();
                return;
            }

        } else if (tag.equals(TASK_GET_RETURN_OPERATION_MASK)) {

            if (baseValidResult.isValidResult()) {
                EswsTicket.EswsGetReturnOperationMaskResult opMask = ((EswsTicket.EswsGetReturnOperationMaskResult) baseValidResult);
                operationMask = opMask.getInfo().getData();
                // Refund is offered when the mask is non-zero and any of these holds: bit 0x4 is
                // set, the ticket is not on the there leg, bit 0x1 is set, or bit 0x2 is clear.
                // For example, mask 0x2 with isThereDirection true fails every test and gives
                // state 2, and mask 0 always gives state 2.
                if (operationMask != 0 && ((operationMask & 0x4) != 0 || !isThereDirection || (operationMask & 0x1) != 0 || (operationMask & 0x2) == 0)) {
                    operationMaskLayout.setVisibility(View.GONE);
                    setRefundButtonVisibility(View.VISIBLE);
                    operationMaskState = 3;
                } else {
                    setRefundButtonVisibility(View.GONE);
                    operationMaskLayout.setVisibility(View.VISIBLE);
                    operationMaskProgress.setVisibility(View.GONE);
                    operationMaskStateText.setText(getString(R.string.ticket_detail_operation_mask_not_possible));
                    operationMaskState = 2;
                }
            } else {
                // A failed request is recorded as state 1, so the user sees the "not returned"
                // message and can retry through the check-again link.
                baseValidResult.getError().showToast(session);

                setRefundButtonVisibility(View.GONE);
                operationMaskLayout.setVisibility(View.VISIBLE);
                operationMaskStateText.setText(getString(R.string.ticket_detail_operation_mask_not_returned));
                operationMaskProgress.setVisibility(View.GONE);
                operationMaskState = 1;
            }
        } else if (tag.equals(TASK_REFUND_TICKET_START)) {

            if (baseValidResult.isValidResult()) {
                EswsTicket.EswsRefundTicketStartResult resultInfo = (EswsTicket.EswsRefundTicketStartResult) baseValidResult;
                // The handle must be kept for the later finish or release call. The dialog shows
                // the start result next to the ticket's price.
                refundHandle = resultInfo.getInfo().getRefundHandle();
                refundStartDialog = RefundStartDialog.newInstance(resultInfo.getInfo(), currentTicket.getPrice());
                refundStartDialog.show(getSupportFragmentManager(), "RefundTicketStartDialog");
            } else {
                baseValidResult.getError().showToast(session);
                // Undoes the busy state set by requestRefund, re-enabling the refund button.
                setRefreshingState(false);
                return;
            }

        } else if (tag.equals(TASK_REFUND_TICKET_FINISH)) {

            if (baseValidResult.isValidResult()) {
                EswsTicket.EswsRefundTicketFinishResult res = (EswsTicket.EswsRefundTicketFinishResult) baseValidResult;
                // Flag and id come from the response: a non-empty new ticket id switches the
                // finish dialog to that id. Otherwise the current ticket id is shown.
                boolean fullyRefundedOrFreeReturn = res.getInfo().getNewTicket() != null && res.getInfo().getNewTicket().getTicketId() != null && res.getInfo().getNewTicket().getTicketId().length() > 0;
                RefundFinishDialog.newInstance(currentTicket.getMail(), fullyRefundedOrFreeReturn, fullyRefundedOrFreeReturn ? res.getInfo().getNewTicket().getTicketId() : currentTicket.getId()).show(getSupportFragmentManager(), "RefundTicketStartDialog");
            } else {
                baseValidResult.getError().showToast(session);
                setRefreshingState(false);
                return;
            }

        } else if (tag.equals(TASK_REFUND_TICKET_RELEASE)) {

            // Whether release succeeds or fails, the refresh state is cleared after it.
            if (baseValidResult.isValidResult()) {
                EswsTicket.EswsReleaseRefundResult resultInfo = (EswsTicket.EswsReleaseRefundResult) baseValidResult;
            } else {
                baseValidResult.getError().showToast(session);
            }

            setRefreshingState(false);
        }
    }

    /**
     * While busy, the spinner runs and the refund button is disabled and recoloured to the
     * secondary colour.
     */
    private void setRefreshingState(boolean state) {
        swipeRefreshLayout.setRefreshing(state);
        refundButton.setEnabled(!state);
        refundButton.setTextColor(ContextCompat.getColor(this, state ?  R.color.secondary_normal : R.color.btn_raised_primary_text));
    }

    /**
     * Shows the spinner and the in-progress text, and hides refund, before starting the request.
     * onTaskCompleted later sets operationMaskState from the result.
     */
    public void requestOperationMask() {
        // Cancelling every tag first keeps at most one of this screen's requests running.
        cancelPendingTasks();
        operationMaskLayout.setVisibility(View.VISIBLE);
        operationMaskProgress.setVisibility(View.VISIBLE);
        operationMaskStateText.setText(getString(R.string.ticket_detail_operation_mask_in_progress));
        setRefundButtonVisibility(View.GONE);

        // Without a signed-in account, the literal "anonymous" is sent as the account id.
        EswsTicket.EswsGetReturnOperationMaskParam p = new EswsTicket.EswsGetReturnOperationMaskParam(currentTicket.getId(), session.getCommonDb().getAccount() != null ? session.getCommonDb().getAccount().getAccountId() : "anonymous");
        getTaskFragment().executeTask(TASK_GET_RETURN_OPERATION_MASK, p, null, true, null);
    }


    /**
     * Choosing both directions sends code 4. Otherwise the code is 1 on the there leg and 2 on any
     * other.
     */
    @Override
    public void onRefundTypeSelected(boolean returnIsBothDirections) {
        if (returnIsBothDirections) {
            startRefundTask(4);
        } else {
            startRefundTask(isThereDirection ? 1 : 2);
        }
    }

    /**
     * The abandon callback also starts the refund with code 4.
     */
    @Override
    public void onRefundAbandoned() {
        startRefundTask(4);
    }

    /**
     * A confirmation completes the refund held by refundHandle, and a refusal releases it. Each
     * sends its own analytics event.
     */
    @Override
    public void onRefundConfirmed(boolean confirm) {
        cancelPendingTasks();

        if (confirm) {
            EswsTicket.EswsRefundTicketFinishParam p = new EswsTicket.EswsRefundTicketFinishParam(refundHandle);
            getTaskFragment().executeTask(TASK_REFUND_TICKET_FINISH, p, null, true, null);
            session.getAnalytics().sendEvent(getScreenName(), getScreenName(), "OnTap:Action"
                      , "ConfirmRefund", 0);
        } else {
            EswsTicket.EswsReleaseRefundParam p = new EswsTicket.EswsReleaseRefundParam(refundHandle);
            getTaskFragment().executeTask(TASK_REFUND_TICKET_RELEASE, p, null, true, null);
            session.getAnalytics().sendEvent(getScreenName(), getScreenName(), "OnTap:Action"
                      , "CancelRefund", 0);
        }
    }

    /**
     * Starts the first server step of a refund. Its result, with the handle, arrives under
     * TASK_REFUND_TICKET_START.
     */
    public void startRefundTask(int ticketRefund) {
        cancelPendingTasks();

        EswsTicket.EswsRefundTicketStartParam p = new EswsTicket.EswsRefundTicketStartParam(currentTicket.getId()
                 , session.getCommonDb().getAccount() != null ? session.getCommonDb().getAccount().getAccountId() : "anonymous", ticketRefund);
        getTaskFragment().executeTask(TASK_REFUND_TICKET_START, p, null, true, null);
    }


    private void underlineSupportText() {
        // ClickableSpan's default drawing gives the text underline and link colour. The onClick is
        // empty because supportLayout's listener handles taps.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }

            @Override
            public void onClick(View widget) {
            }
        };

        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        spanTxt.append(this.detailSupportText.getText());
        // The span covers the whole current text. Text set later with setText does not carry this
        // span.
        spanTxt.setSpan(clickableSpan, 0, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.detailSupportText.setText(spanTxt);
    }

    private void underlineCheckAgainText() {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }

            @Override
            public void onClick(View widget) {
            }
        };

        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        spanTxt.append(this.operationMaskCheckAgainText.getText());
        spanTxt.setSpan(clickableSpan, 0, spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.operationMaskCheckAgainText.setText(spanTxt);
    }

    /**
     * refundItem is null until the options menu is created, so before that only the button
     * changes.
     */
    public void setRefundButtonVisibility(int visibility) {
        this.refundButton.setVisibility(visibility);
        if (this.refundItem != null) {
            refundItem.setVisible(visibility == View.VISIBLE);
        }
    }

    /**
     * Marks the screen busy, then picks a path from the mask. A mask with 0x4 together with 0x1 or
     * 0x2 (such as 0x5) opens the two-choice dialog, a mask with only 0x4 among these bits opens
     * the both-directions-only dialog, and any other mask starts the refund directly.
     */
    public void requestRefund() {
        setRefreshingState(true);
        if ((operationMask & (0x4)) != 0 && (operationMask & (0x1)) != 0 || (operationMask & (0x4)) != 0 && (operationMask & (0x2)) != 0) {
            RefundBothDirectionDialog.newInstance().show(getSupportFragmentManager(), "RefundBothDirectionTicketDialog");
        } else if ((operationMask & (0x4)) != 0) {
            RefundOnlyBothDirectionDialog.newInstance().show(getSupportFragmentManager(), "RefundOnlyBothDirectionTicketDialog");
        } else {
            // Code 1 when bit 0x1 is set, else code 2. For example, mask 0x2 gives 2, and mask 0x3
            // gives 1.
            startRefundTask((operationMask & 0x1) == 0 ? 2 : 1);
        }
        session.getAnalytics().sendEvent(getScreenName(), getScreenName(), "OnTap:Action"
                  , "Refund", 0);
    }

    /**
     * Cancels all five tags, so a result from a replaced request can no longer reach
     * onTaskCompleted.
     */
    public void cancelPendingTasks() {
        getTaskFragment().cancelTask(TASK_GET_RETURN_OPERATION_MASK, null);
        getTaskFragment().cancelTask(TASK_GET_TICKET_INFO, null);
        getTaskFragment().cancelTask(TASK_REFUND_TICKET_START, null);
        getTaskFragment().cancelTask(TASK_REFUND_TICKET_RELEASE, null);
        getTaskFragment().cancelTask(TASK_REFUND_TICKET_FINISH, null);
    }

    private final Observers.DataObserver dataObserver = new Observers.DataObserver() {
        @Override
        public void onDataChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public String getScreenName() {
        return "TicketDetail";
    }

    /**
     * Immutable row model: the ticket, the trains of the chosen leg, and the card callbacks.
     */
    private static class ItemBase {
        public final EswsBasket.EswsBasketTicketsInfo ticketsInfo;
        public final List<CrwsConnections.CrwsConnectionTrainInfo> trains;
        public final FjResultJourney.JourneyCallbacks callbacks;

        public ItemBase(EswsBasket.EswsBasketTicketsInfo ticketsInfo, List<CrwsConnections.CrwsConnectionTrainInfo> trains, FjResultJourney.JourneyCallbacks callbacks) {
            this.ticketsInfo = ticketsInfo;
            this.trains = trains;
            this.callbacks = callbacks;
        }
    }

    /**
     * Parcelable-style snapshot written through ApiDataIO. The reader constructor must read fields
     * in exactly the order save writes them.
     */
    private static class SavedState extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
            private SavedState readSavedState(ApiDataIO.ApiDataReader r) {
                return new SavedState(r);
            }

            private SavedState[] newSavedStateArray(int c) {
                return new SavedState[c];
            }

            @Override
            public final SavedState create(ApiDataIO.ApiDataReader r) {
                return this.readSavedState(r);
            }

            @Override
            public final SavedState[] newArray(int c) {
                return this.newSavedStateArray(c);
            }
        };

        public final EswsBasket.EswsBasketTicketsInfo currentTicket;
        public final int operationMask;
        public final String refundHandle;
        public final boolean tvOperationMaskNotReturnedIsVisible;
        public final int operationMaskState;

        public SavedState(EswsBasket.EswsBasketTicketsInfo currentTicket,
                         int operationMask,
                         String refundHandle,
                         boolean tvOperationMaskNotReturnedIsVisible,
                         int operationMaskState) {
            this.currentTicket = currentTicket;
            this.operationMask = operationMask;
            this.refundHandle = refundHandle;
            this.tvOperationMaskNotReturnedIsVisible = tvOperationMaskNotReturnedIsVisible;
            this.operationMaskState = operationMaskState;
        }

        /**
         * Read order: ticket, mask, optional handle, boolean, state. A null refundHandle works
         * because it goes through readOptString and writeOpt.
         */
        public SavedState(ApiDataIO.ApiDataReader r) {
            currentTicket = r.readObject(EswsBasket.EswsBasketTicketsInfo.CREATOR);
            operationMask = r.readInt();
            refundHandle = r.readOptString();
            tvOperationMaskNotReturnedIsVisible = r.readBoolean();
            operationMaskState = r.readInt();
        }

        /**
         * Write order must match the reader constructor above. Adding a field means adding it at
         * the same position in both.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter w, int i) {
            w.write(currentTicket, i);
            w.write(operationMask);
            w.writeOpt(refundHandle);
            w.write(tvOperationMaskNotReturnedIsVisible);
            w.write(operationMaskState);
        }
    }
}
