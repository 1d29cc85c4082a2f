/*
 * Shows the SMS tickets from a CppGetTtSMSTicketsResult as a list grouped by city, beneath a
 * TtsSelectorFragment added to the form. The result comes either from the saved instance state or
 * from the TASK_GET_SMS_TICKET task. That task's completion stores the result in smsResult and
 * calls updateTickets to rebuild the rows. taskCallbackHelper is unregistered in onPause and
 * checked again in onResume. The action bar shadow follows the scroll position whenever the list
 * is laid out again.
 */
package cz.aldetor.cpsk.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.common.collect.ImmutableList;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.location.LocationService2;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.cpp.CppSMSTickets;
import cz.aldetor.cpsk.fragment.ScrollViewProvider;
import cz.aldetor.cpsk.fragment.TtsSelectorFragment;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.CustomScrollView;
import cz.aldetor.cpsk.view.ParamsSmsLine;

public class SmsTicketActivity extends BaseActivityWithActionBar implements
        ScrollViewProvider, TaskCompletionListener {

    /** Index of the More menu entry that opens this screen (MoreMenuClickListener). */
    public static final int SCREEN_ID = 0;

    /**
     * Bundle key under which SavedState is stored in onSaveInstanceState and looked up again in
     * onCreate.
     */
    private static final String SAVED_STATE = "cz.aldetor.cpsk.activity.SmsTicketActivity";

    /** Instance AppSession */
    public AppSession appState4;

    public LocationService2 taskExecutor;

    /**
     * True once smsResult holds a loaded or restored result. In onCreate it decides whether work
     * is handed to taskCallbackHelper or the restored list is drawn at once.
     */
    public boolean resultLoaded = false;

    public ViewGroup smsContainer;

    public TextView noTimetableText;

    /**
     * Resolved from the theme's background_color attribute in onCreate. Its resourceId colors the
     * last row before each new city header, so the attribute must point to a color resource.
     */
    public TypedValue backgroundAttr;

    /** Scroll view parent */
    public CustomScrollView scrollView;

    // Current results
    public CppSMSTickets.CppGetTtSMSTicketsResult smsResult;

    /**
     * save and the ParcelReader constructor must keep the same order: the result (optional, so it
     * may be null), the check states, then the scroll position.
     */
    public static class SavedState extends ApiBase.ApiParcelable {
        public final CppSMSTickets.CppGetTtSMSTicketsResult smsResult;
        public final ImmutableList<Boolean> smsCheckState;
        public final int scrollPosition;

        public SavedState(CppSMSTickets.CppGetTtSMSTicketsResult smsResult, ImmutableList<Boolean> smsCheckState, int scrollPosition) {
            this.smsResult = smsResult;
            this.smsCheckState = smsCheckState;
            this.scrollPosition = scrollPosition;
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.writeOpt(smsResult, flags);
            out.writeBooleans(smsCheckState);
            out.write(scrollPosition);
        }

        public static final ApiCreator CREATOR = new SavedStateCreator();

        public SavedState(ParcelReader in) {
            smsResult = (CppSMSTickets.CppGetTtSMSTicketsResult) in.readOptObject(CppSMSTickets.CppGetTtSMSTicketsResult.CREATOR);
            smsCheckState = in.readBooleans();
            scrollPosition = in.readInt();
        }
    }

    @Override
    public final String getScreenName() {
        return "SMSTicket";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appState4 = BaseTaskHost.instance;
        taskExecutor = getPlayServicesFragment();

        setContentView(R.layout.sms_ticket_activity);
        setTitle(getResources().getString(R.string.title_sms_ticket));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        backgroundAttr = new TypedValue();
        getTheme().resolveAttribute(R.attr.background_color, backgroundAttr, true);

        this.scrollView = findViewById(R.id.scroll_view);

        if (savedInstanceState != null) {
            SavedState ss = savedInstanceState.getParcelable(SAVED_STATE);

            if (ss != null) {
                this.smsResult = ss.smsResult;

                // Posted rather than run directly, so it runs after onCreate has finished and
                // updateTickets has added the rows.
                scrollView.post(new ScrollRunnable(this, ss,
                        0));

                resultLoaded = smsResult != null;
            }
        }

        smsContainer = findViewById(R.id.root_sms);

        // init the TTSelectorFragment
        TtsSelectorFragment tsf = (TtsSelectorFragment) getSupportFragmentManager()
                .findFragmentByTag("TtsSelectorFragment");
        // The fragment manager restores the fragment after recreation, so a new one is added only
        // when none is found by tag; adding it every time would stack two selectors.
        if (tsf == null) {
            tsf = new TtsSelectorFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_form, tsf, "TtsSelectorFragment").commit();
        }

        noTimetableText = findViewById(R.id.noTimetableSms);

        // Any layout change of the list, such as rebuilt rows, re-evaluates the action bar shadow.
        smsContainer.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateActionbarShadow());

        // Without a result the work is handed to taskCallbackHelper; a restored result is drawn
        // directly, with no new request.
        if (!resultLoaded) {
            taskCallbackHelper.onCombIdReceived(null);
        }
        else {
            updateTickets();
        }
    }

    @Override
    public final void onPause() {
        // Paired with checkAndRefresh in onResume, so the helper is detached whenever the screen
        // pauses.
        taskCallbackHelper.unregister(this);

        super.onPause();
    }

    @Override
    public final void onResume() {
        taskCallbackHelper.checkAndRefresh(this, false);

        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ImmutableList.Builder<Boolean> checkBoxList = ImmutableList.builder();

        // scrollY is saved so the restore in onCreate can return to the same place in the list.
        outState.putParcelable(SAVED_STATE,
                new SavedState(smsResult,
                        checkBoxList.build(), scrollView.getScrollY()));
    }

    @Override
    public final void onTaskCompleted(String taskID, TaskResult result, Bundle savedState) {
        // Only a valid TASK_GET_SMS_TICKET result replaces smsResult. A failed one leaves the
        // previous list on screen and shows an error dialog. TASK_PUT_PREFS_COMBINATION and any
        // other ID are ignored.
        switch (taskID) {
            case "TASK_GET_SMS_TICKET":
                if (result.isValidResult()) {
                    smsResult = (CppSMSTickets.CppGetTtSMSTicketsResult) result;
                    resultLoaded = true;

                    updateTickets();
                }
                else {
                    // Show the dialog with error
                    getDialogsFragment().showTaskError(
                            appState4, result, true,
                            CustomApplication
                                    .getTextPrimaryColor(),
                            CustomApplication
                                    .getDialogButtonColor(),
                            CustomApplication
                                    .getDialogBackgroundColor(),
                            CustomApplication.getSecondaryColor());
                }
                break;
            case "TASK_PUT_PREFS_COMBINATION":
                // No additional action.
                break;

        }

    }

    /**
     * Rebuilds the whole list from smsResult on each call, removing old rows first so repeated
     * calls never duplicate them. A header is added whenever a ticket's city differs from the
     * previous ticket's, so tickets must arrive grouped by city. For example, cities A, A, B, A
     * give three headers: A, B and A again. getCity must not return null.
     */
    public final void updateTickets() {
        ImmutableList<CppSMSTickets.CppSMSTicket> tickets;
        if (smsResult != null && smsResult.getSMSTickets() != null) {
            tickets = smsResult.getSMSTickets();
        } else {
            tickets = ImmutableList.of();
        }

        // if there are tickets, show them grouped by city
        if (!tickets.isEmpty()) {
            noTimetableText.setVisibility(View.GONE);
            smsContainer.setVisibility(View.VISIBLE);

            smsContainer.removeAllViews();

            LayoutInflater inflater = LayoutInflater
                    .from(this.smsContainer.getContext());

            // prepare listener
            OnClickListener lineOnClickListener = (view) -> {
            };

            String previousCity = "";
            for (CppSMSTickets.CppSMSTicket train : tickets) {
                if (!train.getCity().equals(previousCity)) {
                    // first item of a city
                    RelativeLayout head = (RelativeLayout)
                            inflater.inflate(R.layout.expandlist_city, smsContainer, false);
                    TextView text = head.findViewById(R.id.list_header_title);
                    text.setText(train.getCity());

                    // When a header follows existing rows, the last row of the previous city gets
                    // the theme background. The first header skips this because the container is
                    // still empty.
                    if (smsContainer.getChildCount() > 0)
                    {
                        // we add header, we need to change background
                        smsContainer.getChildAt(smsContainer.getChildCount() - 1).setBackgroundColor(
                                ContextCompat.getColor(this, backgroundAttr.resourceId));
                    }

                    smsContainer.addView(head);
                }

                // next items
                ParamsSmsLine pl = (ParamsSmsLine) inflater.inflate(
                        R.layout.expandlist_complex, smsContainer, false);
                pl.setParam(train);

                // click listener
                pl.setOnClickListener(lineOnClickListener);

                smsContainer.addView(pl);
                previousCity = train.getCity();
            }
        } else {
            noTimetableText.setVisibility(View.VISIBLE);
            smsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Initialized together with the instance, before onCreate runs, so the lifecycle methods above
     * can use it even though it is declared here.
     */
    public final SmsTicketCallback taskCallbackHelper =
            new SmsTicketCallback(this);

    /**
     * The action bar casts its shadow only while the ticket list is scrolled away from its top.
     */
    public final void updateActionbarShadow() {
        if (getSupportActionBar() != null) {
            // Elevation is 4 dp converted to pixels: at density 3.0 that is 12 px while scrollY is
            // positive, and 0 at the top.
            getSupportActionBar().setElevation(scrollView.getScrollY() > 0 ? 4 * getResources().getDisplayMetrics().density : 0);
        }
    }

    @Override
    public final CustomScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public final boolean hasBottomInset() {
        return true;
    }
}
