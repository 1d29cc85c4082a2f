/*
 * Shows the detail of one train trip. A batch task fetches the train route together with an
 * optional delay query, and for some train types a second request is chained whose HTML is then
 * shown in a WebView. The fetched results live in trainResult, delayResult and orderingResult, and
 * renderTrain redraws every section from them. showRestrictions must run before showStops, because
 * it rebuilds the restrictionList that showStops reads. The results and the scroll offset survive
 * recreation through SavedState, a Handler repeats silent refreshes while the activity is resumed,
 * and a lifecycle listener redraws the position circle and the delay text between fetches.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.o;

import com.google.a.b.m;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseCpskActivity;
import cz.aldetor.cpsk.dialog.LegendDialog;
import cz.aldetor.cpsk.b.RetryDialog;
import cz.aldetor.cpsk.dialog.TransporterContactDialog;
import cz.aldetor.cpsk.c.LinkExtractor;
import cz.aldetor.cpsk.c.NavigationUtils;
import cz.aldetor.cpsk.c.TimeFormatter;
import cz.aldetor.cpsk.c.ViewHierarchy;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.crws.CrwsDelay;
import cz.aldetor.cpsk.crws.CrwsRestrictions;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.base.LifecycleHelper;
import cz.aldetor.cpsk.lib.task.TaskCommon;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.task.ws.WsBase;
import log.AppLog;
import cz.aldetor.cpsk.lib.utils.ViewSelectors;
import cz.aldetor.cpsk.style.CustomHtml;
import cz.aldetor.cpsk.view.DetailNote;
import cz.aldetor.cpsk.view.PathSegment;
import cz.aldetor.cpsk.view.PathSegmentState;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;
import cz.aldetor.cpsk.view.TripDetailCurrPosCircle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.b.a.c_2;

/**
 * Acts both as the listener for RetryDialog and as the completion listener for its own tasks, so
 * every network result arrives in onTaskCompleted, where it is told apart by task tag.
 */
public class TripDetailActivity extends BaseCpskActivity
        implements RetryDialog.RetryDialogListener, cz.aldetor.cpsk.lib.task.TaskCompletionListener {
    /**
     * Used as the key for the Intent extra in createIntent and also for the SavedState entry in
     * the instance-state Bundle; the two never share a Bundle.
     */
    private static final String PARAM_KEY = TripDetailActivity.class.getName();

    private SwipeRefreshLayout swipeRefresh;
    private ScrollView scrollView;
    private ViewGroup rootContent;
    private TextView vehicleIcon;
    private TextView vehicleName;
    private ViewGroup stopsContainer;
    private TripDetailCurrPosCircle currPosCircle;
    private TextView delayText;
    private View dividerLastStation;
    private View lastStationButton;
    private TextView positionText;
    private View dividerRestrictions;
    private View restrictionsTitle;
    private View dividerWebView;
    private TextView webViewTitle;
    private WebView orderingWebView;
    private View dividerNotes;
    private View notesTitle;

    /**
     * Session singleton used here for settings, analytics, night mode and error toasts.
     */
    private AppSession appContext;

    /**
     * Read once from the launch Intent; its param drives every train fetch and every map launch,
     * and its searchTime decides whether auto refresh starts.
     */
    private TripDetailActivityParam activityParam;
    /**
     * Null until the first successful load. While it is null the scroll view stays invisible, and
     * a failed manual load closes the activity instead of only showing a toast.
     */
    private CrwsTrains.CrwsMapRoute trainResult;
    /**
     * Stays null when the param has no delay query, or when the second batch entry is missing, of
     * another type or invalid.
     */
    private CrwsDelay.CrwsDelayQueryResult delayResult;
    /**
     * Set only when the chained ordering request succeeds, and reset to null when a train outside
     * the ordering set is loaded.
     */
    private OrderingResult orderingResult;
    /**
     * Rebuilt by showRestrictions on every render and read by showStops in the same render.
     */
    private List<CrwsRestrictions.TrafficRestriction> restrictionList;
    /**
     * Created in onResume only when auto refresh applies, so it can stay null; onPause checks it
     * before removing callbacks.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;

    /**
     * Redraws only the time-dependent parts, the circle position and the delay text, from the
     * stored results without fetching anything; it is registered in onResume and unregistered in
     * onPause.
     */
    private final LifecycleHelper.LifecycleListener lifecycleListener = new LifecycleHelper.LifecycleListener() {
        @Override
        public void refreshView() {
            if(trainResult != null) {
                updateTrainPosition(trainResult.getInfo(), getDelayMinutes());
                showDelay(getDelayMinutes(), trainResult.getInfo().getTimestamp());
            }
        }
    };

    /**
     * The param is stored under PARAM_KEY, which is where onCreate reads it back.
     */
    public static Intent createIntent(Context context, TripDetailActivityParam param) {
        return new Intent(context, TripDetailActivity.class)
                .putExtra(PARAM_KEY, param);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_detail_activity);
        setTitle(getResources().getString(R.string.trip_detail_title));
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        rootContent = (ViewGroup) findViewById(R.id.root_content);
        vehicleIcon = (TextView) findViewById(R.id.txt_veh_icon);
        vehicleName = (TextView) findViewById(R.id.txt_veh_name);
        stopsContainer = (ViewGroup) findViewById(R.id.root_stops);
        currPosCircle = (TripDetailCurrPosCircle) findViewById(R.id.curr_pos_circle);
        delayText = (TextView) findViewById(R.id.txt_delay);
        dividerLastStation = findViewById(R.id.divider_last_station);
        lastStationButton = findViewById(R.id.root_last_station_btn);
        dividerRestrictions = findViewById(R.id.divider_traffic_restrictions);
        restrictionsTitle = findViewById(R.id.txt_traffic_restrictions);
        dividerWebView = findViewById(R.id.divider_web_view);
        webViewTitle = (TextView) findViewById(R.id.txt_web_view);
        orderingWebView = (WebView) findViewById(R.id.web_view);
        dividerNotes = findViewById(R.id.divider_notes);
        notesTitle = findViewById(R.id.txt_notes);
        // The position text lives inside the last-station button layout, so it is looked up in
        // that view and not in the activity.
        positionText = (TextView) lastStationButton.findViewById(R.id.text);

        appContext = AppSession.getInstance();

        activityParam = getIntent().getParcelableExtra(PARAM_KEY);

        updateToolbar(true);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(){
                // A swipe is a manual refresh, so automaticRefresh is false and any error is
                // reported to the user.
                fetchTrain(false);
                appContext.getAnalytics().trackEvent(
                        getScreenName(),
                        getScreenName(),
                        "Swipe",
                        "Update",
                        0L);
            }
        });

        lastStationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same map screen as the map menu item, built from a copy of the param
                // made by cloneWithCoors(true).
                startActivity(TripMapActivity.createIntent(TripDetailActivity.this,
                        new JourneyMapActivity.JourneyMapActivityParam(
                                activityParam.param.cloneWithCoors(true), true, null),
                        activityParam.searchTime.c()));
            }
        });

        // When the results were saved, the fetch below is skipped and the stored train, delay and
        // ordering results are rendered straight away.
        if(savedInstanceState != null) {
            final SavedState saved = savedInstanceState.getParcelable(PARAM_KEY);
            trainResult = saved.trainResult;
            delayResult = saved.optDelayResult;
            orderingResult = saved.optOrderingResult;
            scrollView.setVisibility(View.VISIBLE);
            // Posted so that the restored offset is applied after layout has given the content its
            // height; applying it at once could be clamped while the content is still empty.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.setScrollY(saved.scrollPosition);
                }
            });
        }

        // This also runs after a restore whose saved trainResult was null, for example when the
        // activity was recreated before its first load finished.
        if(trainResult == null) {
            fetchTrain(false);
        }

        // Renders even without data, which keeps the scroll view invisible until a result arrives.
        renderTrain();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleListener.register(this, true);
        // Auto refresh starts only when both checks of searchTime against values derived from
        // today pass and the refresh interval setting is non-zero.
        final c_2 today = new c_2();
        if(activityParam.searchTime.c(today.f(1))
            && activityParam.searchTime.a(today.b(1))
            && appContext.getSettings().getRefreshInterval() != 0) {
            // A new handler and runnable are made on every qualifying resume; onPause removed the
            // callbacks of the previous ones.
            refreshHandler = new Handler();
            // The runnable calls scheduleAutoRefresh, which posts the same runnable again, so a
            // loop forms that only removeCallbacks in onPause stops.
            refreshRunnable = () -> TripDetailActivity.this.scheduleAutoRefresh();
            // Runs straight away, so each qualifying resume begins with an immediate silent fetch.
            refreshRunnable.run();
        }
    }

    /**
     * Starts a silent fetch and then schedules the next tick after the refresh delay from
     * settings. fetchTrain does nothing while an earlier chain is still running, but the next tick
     * is posted anyway.
     */
    private void scheduleAutoRefresh() {
        fetchTrain(true);
        refreshHandler.postDelayed(refreshRunnable, appContext.getSettings().getRefreshDelay());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with enableWebView in showOrdering, which re-enables the view on the next render
        // that has ordering HTML.
        ViewHierarchy.disableWebView((ViewGroup) orderingWebView, (Object) this);
        lifecycleListener.unregister(this);
        if(refreshHandler != null) {
            // Stops the refresh loop; refreshHandler keeps its old value until the next qualifying
            // resume replaces it.
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is saved together with the results, so onCreate can restore both and
        // skip the network.
        outState.putParcelable(PARAM_KEY, new SavedState(trainResult, delayResult, orderingResult,
                scrollView.getScrollY()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trip_detail_activity_menu, menu);
        // The legend item is hidden when there is no train yet or the train has no legends; the
        // legend menu case below checks this again before opening the dialog.
        if(trainResult == null || trainResult.getInfo().getLegends().size() == 0) {
            menu.findItem(R.id.legend).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.update:
                // Same manual refresh as the swipe, with errors shown; only the analytics label
                // differs.
                fetchTrain(false);
                appContext.getAnalytics().trackEvent(
                        getScreenName(),
                        getScreenName(),
                        "OnTap:Action",
                        "Update",
                        0L);
                return true;
            case R.id.map:
                // Sends the analytics event after the map activity is started.
                startActivity(TripMapActivity.createIntent(this,
                        new JourneyMapActivity.JourneyMapActivityParam(
                                activityParam.param.cloneWithCoors(true), true, null),
                        activityParam.searchTime.c()));
                appContext.getAnalytics().trackEvent(
                        getScreenName(),
                        getScreenName(),
                        "OnTap:Action",
                        "Map",
                        0L);
                return true;
            case R.id.legend:
                // Guards against a tap arriving when the data cannot back a legend dialog.
                if(trainResult != null && trainResult.getInfo().getLegends().size() > 0) {
                    LegendDialog.newInstance(
                            new LegendDialog.LegendDialogParam(trainResult.getInfo().getLegends(), null))
                            .show(j(), LegendDialog.TAG);
                    appContext.getAnalytics().trackEvent(
                            getScreenName(),
                            getScreenName(),
                            "OnTap:Action",
                            "Legend",
                            0L);
                }
                return true;
            case R.id.share:
                if(trainResult != null) {
                    final CrwsTrains.CrwsTrainDataInfo train = trainResult.getInfo();
                    // The shared text is the full train name, a blank line, then one line per stop
                    // as "name: arrival - departure", followed by an optional delay block and an
                    // optional restrictions block, each after an empty line.
                    StringBuilder sb = new StringBuilder();
                    sb.append(train.getInfo().getFullName());
                    sb.append("\n");
                    Iterator<?> routeIterator = train.getRoute().listIterator();
                    while(routeIterator.hasNext()) {
                        CrwsTrains.CrwsTrainRouteInfo r = (CrwsTrains.CrwsTrainRouteInfo) routeIterator.next();
                        sb.append("\n");
                        sb.append(r.getStation().getName());
                        sb.append(": ");
                        // A stop with both times prints the arrival, " - " and the departure; a
                        // stop with only a departure prints that time; a stop with neither prints
                        // just its name and the colon.
                        if(r.getOptArrDateTime() != null) {
                            sb.append(TimeFormatter.formatTime(this,
                                    r.getArrDateTimeValid(),true));
                            if(r.getOptDepDateTime() != null) {
                                sb.append(" - ");
                                sb.append(TimeFormatter.formatTime(this,
                                        r.getDepDateTimeValid(), false));
                            }
                        } else if(r.getOptDepDateTime() != null) {
                            sb.append(TimeFormatter.formatTime(this,
                                    r.getDepDateTimeValid(), false));
                        }
                    }
                    CrwsDelay.CrwsTrainPositionInfo position = delayResult != null
                            ? delayResult.getInfo() : null;
                    // The delay is added only when the delay info holds exactly one entry. A
                    // negative delay is clamped to 0, and a non-numeric value is skipped without
                    // logging, unlike getDelayMinutes, which logs it.
                    if(position != null && position.getInfo().size() == 1) {
                        String sDelay = ((CrwsDelay.CrwsTrainPositionCore) position.getInfo().get(0)).getDelay();
                        try {
                            String strDelay = CustomHtml.toHtml(this, CustomHtml.formatDelay(
                                    this, Math.max( 0, Integer.parseInt(sDelay)), "",false,
                                    false)).toString();
                            // formatDelay can produce empty text, and then no blank lines are
                            // added.
                            if(strDelay.length() > 0) {
                                sb.append("\n\n");
                                sb.append(strDelay);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // Restrictions are turned into plain text by LinkExtractor and appended as the
                    // last block.
                    if(train.getRestrictions().size() > 0) {
                        sb.append("\n\n");
                        sb.append(LinkExtractor.extractRestrictions(this, train.getRestrictions()));
                    }
                    // The full train name becomes the share subject and the assembled text its
                    // body.
                    startActivity(ShareDialogActivity.createIntent(this, new ShareDialogActivity.ShareParam(
                            train.getInfo().getFullName(), sb.toString(), null, getScreenName())));
                    appContext.getAnalytics().trackEvent(
                            getScreenName(),
                            getScreenName(),
                            "OnTap:Action",
                            "Share",
                            0L);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTaskCompleted(String taskTag, cz.aldetor.cpsk.lib.task.TaskResult result, Bundle extras) {
        // TASK_GET_TRAIN carries the batch of train and delay queries; TASK_GET_ORDERING carries
        // the chained request, with the train and delay results held in its extras.
        if (taskTag.equals("TASK_GET_TRAIN")) {
            if(result.isValidResult()) {
                // A valid batch holds the train result at index 0 and, when a delay query was
                // sent, the delay result at index 1, in the order fetchTrain built them.
                TaskCommon.BatchTaskResult batch = (TaskCommon.BatchTaskResult) result;
                CrwsTrains.CrwsMapRoute train = (CrwsTrains.CrwsMapRoute) batch.getResults().get(0);
                if (train.isValidResult()) {
                    CrwsDelay.CrwsDelayQueryResult delayResult = null;
                    // The delay result is used only when it is present, of the expected type and
                    // valid; otherwise the train is shown without a delay.
                    if (batch.getResults().size() > 1
                            && batch.getResults().get(1) instanceof CrwsDelay.CrwsDelayQueryResult
                            && ((cz.aldetor.cpsk.lib.task.TaskResult) batch.getResults().get(1)).isValidResult()) {
                        delayResult = (CrwsDelay.CrwsDelayQueryResult) batch.getResults().get(1);
                    }
                    CrwsTrains.CrwsTrainInfo info = train.getInfo().getInfo();
                    // Only when the train type id maps to 1 and the type code is in this list is
                    // the ordering request chained; any other train is committed and rendered
                    // right away.
                    if(CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(info.getId()) == 1
                            && Arrays.asList("LE","RJ","Rx","SC","EC","EN","IC","Ex","R",
                            "D","F","rj").contains(info.getType())) {
                        int stationIndex;
                        // For an arrival param the stop is getTo()-1 when that index exists and
                        // isCzechStation says so, otherwise getTo(); for a departure param it is
                        // getFrom(). For example, getTo()=5 with stop 4 Czech gives 4, and
                        // getTo()=0 gives 0.
                        if(activityParam.param.getIsArr()) {
                            if(train.getTo() > 0 && train.getInfo().getRoute()
                                    .get(train.getTo() - 1).getStation().isCzechStation()) {
                                stationIndex = train.getTo() - 1;
                            } else {
                                stationIndex = train.getTo();
                            }
                        } else {
                            stationIndex = train.getFrom();
                        }
                        // The ordering request takes the chosen stop's name, the train's getNum1()
                        // value and that stop's valid departure passed through toDateMidnight.
                        OrderingParam oParam = new OrderingParam(train.getInfo().getRoute()
                                .get(stationIndex).getStation().getName(), info.getNum1(),
                                train.getInfo().getRoute().get(stationIndex)
                                        .getDepDateTimeValid().toDateMidnight());

                        // The new train and delay results travel in the task extras and are stored
                        // only when TASK_GET_ORDERING completes, so the new train, its delay and
                        // the ordering result are rendered together.
                        final Bundle oBundle = new Bundle();
                        oBundle.putParcelable("trainResult", train);
                        oBundle.putParcelable("optDelayResult", delayResult);
                        // The flag is passed on so that errors from the chained request also stay
                        // silent during automatic refreshes.
                        oBundle.putBoolean("automaticRefresh", extras.getBoolean("automaticRefresh"));
                        getTaskRequest().start("TASK_GET_ORDERING", oParam, oBundle, true, null);
                    } else {
                        // Trains outside the ordering set clear any earlier ordering result, so
                        // showOrdering hides the web section.
                        trainResult = train;
                        this.delayResult = delayResult;
                        orderingResult = null;
                        renderTrain();
                        refreshOptionsMenu();
                    }
                } else {
                    // The batch succeeded but the train result is invalid. During an automatic
                    // refresh only the spinner is stopped and the current data stays on screen.
                    swipeRefresh.setRefreshing(false);
                    if(!extras.getBoolean("automaticRefresh")) {
                        // Error ids 22 and 1003 offer a retry, and 17 shows
                        // trip_detail_wrong_combid and closes the screen. Any other error is shown
                        // as a toast when data is already on screen; when there is nothing to
                        // show, a generic message appears and the screen closes.
                        if(train.getError().getId() == 22
                                || train.getError().getId() == 1003) {
                            showRetryDialog();
                        } else if(train.getError().getId() == 17) {
                            Toast.makeText(TripDetailActivity.this,
                                    R.string.trip_detail_wrong_combid, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            if(trainResult != null) {
                                train.getError().showToast(appContext);
                            } else {
                                Toast.makeText(TripDetailActivity.this,
                                        R.string.err_connection_error_communication,
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }
                }
            } else {
                // The whole batch failed. The same rules for error ids and automatic refreshes
                // apply, but the error is read from the batch result.
                swipeRefresh.setRefreshing(false);
                if(!extras.getBoolean("automaticRefresh")) {
                    if(result.getError().getId() == 22
                        || result.getError().getId() == 1003) {
                        swipeRefresh.setRefreshing(false);
                        showRetryDialog();
                    } else if(result.getError().getId() == 17) {
                        Toast.makeText(TripDetailActivity.this,
                                R.string.trip_detail_wrong_combid, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        if(trainResult != null) {
                            swipeRefresh.setRefreshing(false);
                            result.getError().showToast(appContext);
                        } else {
                            Toast.makeText(TripDetailActivity.this,
                                    R.string.err_connection_error_communication,
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }
            }
        } else if (taskTag.equals("TASK_GET_ORDERING")) {
            // Takes back the train and delay results carried in the extras; they are stored even
            // when the ordering request failed, and in that case orderingResult keeps its previous
            // value.
            trainResult = extras.getParcelable("trainResult");
            delayResult = extras.getParcelable("optDelayResult");

            if (result.isValidResult()) {
                orderingResult = (OrderingResult) result;
            } else if (!extras.getBoolean("automaticRefresh")) {
                // A failed ordering request only shows a toast for manual refreshes; the train is
                // rendered either way.
                result.getError().showToast(appContext);
            }
            renderTrain();
            refreshOptionsMenu();
        }
    }

    /**
     * Adds a RetryDialog under its TAG; the user's choice comes back through onDialogResult.
     */
    public void showRetryDialog() {
        RetryDialog dialog = new RetryDialog();
        o ft = j().a();
        ft.a(dialog, RetryDialog.TAG);
        ft.c();
    }

    @Override
    public void onDialogResult(boolean close) {
        // Closing finishes the screen; retrying restarts the activity through NavigationUtils,
        // which starts loading again from scratch.
        if(close) {
            finish();
        } else {
            NavigationUtils.restartActivity(this, this);
        }
    }

    private void fetchTrain(boolean automaticRefresh) {
        // Ignored while either task is running, so a swipe, a menu tap or a timed tick cannot
        // start a second chain next to the first.
        if(!getTaskRequest().isRunning("TASK_GET_TRAIN", null)
                && !getTaskRequest().isRunning("TASK_GET_ORDERING", null)) {
            // The spinner shows only on reloads; on the first load there is no data, and
            // renderTrain keeps the content invisible instead.
            swipeRefresh.setRefreshing(trainResult != null);
            final m.a_2 params = m.h();
            params.b(activityParam.param);
            // The delay query is added after the train param, and only when the param has a
            // non-empty delay query string; it is paired with the param's comb id.
            if(!TextUtils.isEmpty(activityParam.param.getDelayQuery())) {
                params.b(new CrwsDelay.CrwsDelayQueryParam(
                        activityParam.param.getCombId(),
                        activityParam.param.getDelayQuery()));
            }
            final Bundle extras = new Bundle();
            extras.putBoolean("automaticRefresh", automaticRefresh);
            // The extras reach onTaskCompleted and decide whether errors are shown.
            getTaskRequest().start("TASK_GET_TRAIN", new TaskCommon.BatchTaskParam(params.a()), extras,
                    true, null);
        }
    }

    private void renderTrain() {
        // Without data the content stays invisible and the spinner is stopped, whatever the task
        // state.
        if(trainResult == null) {
            swipeRefresh.setRefreshing(false);
            scrollView.setVisibility(View.INVISIBLE);
        } else {
            // The spinner follows whether either task is still running, so a render from onCreate
            // during a fetch keeps it spinning.
            swipeRefresh.setRefreshing(getTaskRequest().isRunning("TASK_GET_TRAIN", null)
                    || getTaskRequest().isRunning("TASK_GET_ORDERING", null));

            final CrwsTrains.CrwsTrainDataInfo info = trainResult.getInfo();

            // Computed once and shared by showStops, updateTrainPosition and showDelay;
            // Integer.MIN_VALUE means the delay is unknown.
            final int delayMinutes = getDelayMinutes();

            showVehicleHeader(info);
            // Must run before showStops, which reads the restrictionList that this call rebuilds.
            showRestrictions(info);
            showStops(info, trainResult.getFrom(), trainResult.getTo(), delayMinutes);
            updateTrainPosition(info, delayMinutes);
            showDelay(delayMinutes, info.getTimestamp());
            showPosition(delayResult != null ? delayResult.getInfo() : null);
            showOrdering(orderingResult);
            showRemarks(info);

            // The scroll jumps to the top only on the first render. Later renders keep the user's
            // position, and so does a position restored in onCreate, since onCreate makes the
            // content visible before that render.
            if(scrollView.getVisibility() != View.VISIBLE) {
                scrollView.setVisibility(View.VISIBLE);
                // post because the view heights may not be set yet
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.setScrollY(0);
                    }
                });
            }
        }
    }

    /**
     * Returns the parsed delay text of the single position entry. It returns Integer.MIN_VALUE
     * when there is no train or delay result, when the entry count is not exactly one, or when the
     * text is not a number, which is also logged. Negative values are returned as they are, and
     * the display code clamps them to 0.
     */
    private int getDelayMinutes() {
        if(trainResult != null) {
            final CrwsDelay.CrwsTrainPositionInfo position
                    = delayResult != null ? delayResult.getInfo() : null;
            if(position != null && position.getInfo().size() == 1) {
                String sDelay = ((CrwsDelay.CrwsTrainPositionCore) position.getInfo().get(0)).getDelay();
                try {
                    return Integer.parseInt(sDelay);
                } catch (NumberFormatException e) {
                    AppLog.logError(TripDetailActivity.class.getSimpleName(),
                            "Exception while parsing sDelay", e);
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    private void showVehicleHeader(CrwsTrains.CrwsTrainDataInfo train) {
        // The icon text comes from the type id mapped by getTrTypeFromTrTypeId and passed through
        // toHtml twice; both the icon and the name use the train color for the current night mode.
        vehicleIcon.setText(CustomHtml.toHtml(this, CustomHtml.toHtml(this,
                CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(
                        train.getInfo().getId()))));
        vehicleIcon.setTextColor(train.getInfo().getColor(appContext.isNightMode()));

        // The full name is rendered with the train's fixed codes and the line ids from its
        // remarks.
        vehicleName.setText(CustomHtml.toStationHtml(this, train.getInfo().getFullName(),
                train.getInfo().getFixedCodes(), train.getRemarks().getIdsLine()));
        vehicleName.setTextColor(train.getInfo().getColor(appContext.isNightMode()));
    }

    /**
     * Builds one row per route stop. Each row holds a PathSegment whose state encodes the line
     * pieces, their colors, a point marker and a flag-based transition, plus the stop name and its
     * times.
     */
    private void showStops(CrwsTrains.CrwsTrainDataInfo train, int trainColorFromIndex,
                           int trainColorToIndex, int delayMinutes) {
        // Out-of-range indexes fall back to the ends of the route, so an invalid pair highlights
        // every stop; for example, to=-1 on an 8-stop route becomes 7.
        if(trainColorFromIndex < 0 || trainColorFromIndex >= train.getRoute().size()) {
            trainColorFromIndex = 0;
        }
        if(trainColorToIndex < 0 || trainColorToIndex >= train.getRoute().size()) {
            trainColorToIndex = train.getRoute().size() - 1;
        }

        // Rows from an earlier render are dropped so that child i is always stop i, which
        // updateTrainPosition relies on when it calls getChildAt.
        stopsContainer.removeAllViews();

        final LayoutInflater inflater = getLayoutInflater();
        // The two line colors swap roles between day and night mode.
        final int lineColor = getResources().getColor(
                appContext.isNightMode() ? R.color.secondary_dark : R.color.path_segment_secondary);
        final int lineColorGray = getResources().getColor(
                appContext.isNightMode() ? R.color.path_segment_secondary : R.color.secondary_dark);

        // The flag becomes true as soon as one stop's departure fails TimeFormatter.isTimeValid,
        // and it is then passed to the time formatting of every row.
        boolean hasRealtime = false;
        Iterator<?> routeIterator = train.getRoute().listIterator();
        while(routeIterator.hasNext()) {
            CrwsTrains.CrwsTrainRouteInfo route = (CrwsTrains.CrwsTrainRouteInfo) routeIterator.next();
            if(!TimeFormatter.isTimeValid(this, route.getDepDateTimeValid(),
                    route.getOptDepDateTime() == null)) {
                hasRealtime = true;
                break;
            }
        }

        for(int i = 0; i < train.getRoute().size(); i++) {
            final CrwsTrains.CrwsTrainRouteInfo routeInfo = train.getRoute().get(i);
            final CrwsTrains.CrwsTrainRouteInfo prevRouteInfo = i > 0 ? train.getRoute().get(i - 1) : null;

            // Restriction color: full red_3 inside the from..to range and a lighter shade of it
            // outside.
            final int segmentColor = i >= trainColorFromIndex && i <= trainColorToIndex
                    ? getResources().getColor(R.color.red_3)
                    : CrwsTrains.CrwsTrainInfo.getLighterColor(ContextCompat.getColor(this, R.color.red_3));

            final View stopView =
                    inflater.inflate(R.layout.trip_detail_stop, stopsContainer, false);

            final PathSegment segment = (PathSegment) stopView.findViewById(R.id.path_segment);
            final TextView txtStop = (TextView) stopView.findViewById(R.id.txt_stop);
            final TextView txtTime = (TextView) stopView.findViewById(R.id.txt_time);

            // segment types: 0 = none, 1 = outside the highlighted part, 2 = inside it
            final int topType;
            // With from=2 and to=5 on 8 stops: stop 0 gets top 0 and bottom 1, stop 2 gets top 1
            // and bottom 2, stops 3 and 4 get 2 for both, stop 5 gets top 2 and bottom 1, and stop
            // 7 gets top 1 and bottom 0.
            if(i == 0) {
                topType = 0;
            } else if(i > trainColorFromIndex && i <= trainColorToIndex) {
                topType = 2;
            } else {
                topType = 1;
            }

            final int bottomType;
            if(i + 1 == train.getRoute().size()) {
                bottomType = 0;
            } else if(i >= trainColorFromIndex && i < trainColorToIndex) {
                bottomType = 2;
            } else {
                bottomType = 1;
            }

            // 0 = no restriction, 1 = restriction starts here, 2 = inside a restriction,
            // 3 = restriction ends here
            int restriction = 0;
            boolean singleStopRestriction = false;
            // The first restriction in the list that touches stop i decides the state. A stop
            // where one restriction ends and any restriction starts counts as inside (2), so the
            // colored line runs on without a break.
            for(CrwsRestrictions.TrafficRestriction r : restrictionList) {
                if(i == r.getStartIndex()) {
                    restriction = 1;
                    // A restriction that starts and ends at the same stop colors only that stop,
                    // and its bottom line keeps the normal color.
                    singleStopRestriction = r.getStartIndex() == r.getEndIndex();
                    break;
                } else if(i > r.getStartIndex() && i < r.getEndIndex()) {
                    restriction = 2;
                    break;
                } else if(i == r.getEndIndex()) {
                    restriction = 3;
                    for(CrwsRestrictions.TrafficRestriction r2 : restrictionList) {
                        if(r.getEndIndex() == r2.getStartIndex()) {
                            restriction = 2;
                            break;
                        }
                    }
                    break;
                }
            }

            // True when the stop lies on the highlighted part. The last clause covers a start stop
            // whose from equals to, where both segment types are 1; for example, with from=to=3,
            // stop 3 is still in range.
            final boolean stopInRange = topType == 2 || bottomType == 2
                    || (i == trainColorFromIndex && i <= trainColorToIndex);
            int topColor = topType == 2 ? lineColor : lineColorGray;
            int stopColor;
            int bottomColor;
            switch (restriction) {
                case 1:
                    stopColor = segmentColor;
                    bottomColor = singleStopRestriction
                            ? (bottomType == 2 ? lineColor : lineColorGray)
                            : segmentColor;
                    break;
                case 2:
                    // At the highlighted start stop the incoming line lies outside the range, so
                    // it takes the lighter red even though segmentColor is full red there.
                    topColor = i == trainColorFromIndex
                            ? CrwsTrains.CrwsTrainInfo.getLighterColor(ContextCompat.getColor(this, R.color.red_3))
                            : segmentColor;
                    stopColor = segmentColor;
                    bottomColor = segmentColor;
                    break;
                case 3:
                    topColor = segmentColor;
                    stopColor = stopInRange ? lineColor : lineColorGray;
                    bottomColor = bottomType == 2 ? lineColor : lineColorGray;
                    break;
                default:
                    stopColor = stopInRange ? lineColor : lineColorGray;
                    bottomColor = bottomType == 2 ? lineColor : lineColorGray;
                    break;
            }

            final int pointType;
            // Flag bits 0x400, 0x800 and 0x1000 map to point types 1, 2 and 3, tested in that
            // order, so the first set bit in this order wins.
            if((routeInfo.getFlags() & 0x400) != 0) {
                pointType = 1;
            } else if((routeInfo.getFlags() & 0x800) != 0) {
                pointType = 2;
            } else if((routeInfo.getFlags() & 0x1000) != 0) {
                pointType = 3;
            } else {
                pointType = 0;
            }

            // compares the 0x100 / 0x200 flags of this stop with those of the previous one
            final boolean flagged = (routeInfo.getFlags() & 0x200) != 0
                    || (routeInfo.getFlags() & 0x100) != 0;
            final boolean prevFlagged = prevRouteInfo != null
                    && ((prevRouteInfo.getFlags() & 0x200) != 0 || (prevRouteInfo.getFlags() & 0x100) != 0);
            final int nastupVystup;
            // For stops whose flags are off, on, on, off, the result is 0, 1, 2, 3: 1 starts a
            // flagged run, 2 continues it, 3 is the first stop after it, and 0 is outside it.
            if(flagged && !prevFlagged) {
                nastupVystup = 1;
            } else if(flagged) {
                nastupVystup = 2;
            } else if(prevFlagged) {
                nastupVystup = 3;
            } else {
                nastupVystup = 0;
            }

            // The row index is passed as well, beside the types, colors and markers worked out
            // above.
            final PathSegmentState state = new PathSegmentState(topType,
                    bottomType,
                    topColor,
                    stopColor,
                    bottomColor,
                    pointType,
                    nastupVystup,
                    i);
            segment.setState(state);

            StringBuilder sTime = new StringBuilder();
            // The arrival gets the hasRealtime flag only when the stop has no departure, while the
            // departure always gets it; both use the optional times, unlike the share text, which
            // uses the valid ones.
            if(routeInfo.getOptArrDateTime() != null) {
                sTime.append(TimeFormatter.formatTime(this, routeInfo.getOptArrDateTime(), true,
                        hasRealtime && routeInfo.getOptDepDateTime() == null));
            }
            if(routeInfo.getOptDepDateTime() != null) {
                if(sTime.length() > 0) {
                    sTime.append(" - ");
                }
                sTime.append(TimeFormatter.formatTime(this, routeInfo.getOptDepDateTime(), false,
                        hasRealtime));
            }
            txtTime.setText(sTime.toString());
            // With bit 0x80 set the station is struck through; the span covers the first
            // name-length characters of the rendered text.
            if((routeInfo.getFlags() & 0x80) != 0) {
                SpannableString spannable = new SpannableString(
                        CustomHtml.toStationHtml(this, routeInfo.getStation().getName(),
                                routeInfo.getStation().getFixedCodes(), routeInfo.getFixedCodes()));
                spannable.setSpan(new StrikethroughSpan(), 0,
                        routeInfo.getStation().getName().length(), 0);
                txtStop.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                txtStop.setText(CustomHtml.toStationHtml(this, routeInfo.getStation().getName(),
                        routeInfo.getStation().getFixedCodes(), routeInfo.getFixedCodes()));
            }
            stopsContainer.addView(stopView);
        }
    }

    /**
     * Finds the stop the train is at or has just left, judged against the current time and the
     * known delay, then places the circle on that row's center or part of the way toward the next
     * row.
     */
    private void updateTrainPosition(CrwsTrains.CrwsTrainDataInfo train, int delayMinutes) {
        final int stopIndex;
        // The delay is passed as 0 when it is unknown, that is when it equals Integer.MIN_VALUE.
        final c_2 now = new c_2()
                .g(delayMinutes == Integer.MIN_VALUE ? 0 : delayMinutes);
        int foundPosition = -1;
        // There is no break, so the last stop wins whose arrival is not after now and whose next
        // stop arrives after now; the final stop qualifies only while its departure is not before
        // now.
        for(int i = 0; i < train.getRoute().size(); i++) {
            CrwsTrains.CrwsTrainRouteInfo route = train.getRoute().get(i);
            if(route.getArrDateTimeValid().getMillis() <= now.c()) {
                if(i + 1 >= train.getRoute().size()) {
                    if(route.getDepDateTimeValid().getMillis() >= now.c()) {
                        foundPosition = i;
                    }
                } else {
                    CrwsTrains.CrwsTrainRouteInfo nextRoute = train.getRoute().get(i + 1);
                    if(nextRoute.getArrDateTimeValid().getMillis() > now.c()) {
                        foundPosition = i;
                    }
                }
            }
        }
        stopIndex = foundPosition;

        // No stop matched, for example before the first arrival, so currPosCircle gets
        // Integer.MIN_VALUE as its position.
        if(stopIndex < 0) {
            currPosCircle.setPosition(Integer.MIN_VALUE, 0);
        } else {
            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The row can be missing if a later render rebuilt the list before layout;
                    // then the callback does nothing.
                    View v = stopsContainer.getChildAt(stopIndex);
                    if(v != null) {
                        CrwsTrains.CrwsTrainRouteInfo route = train.getRoute().get(stopIndex);
                        c_2 depTime = route.getDepDateTimeValid();
                        // The circle sits on the stop itself at the last stop, while the departure
                        // is not before now, or when the departure is not before the next arrival.
                        // The last case also keeps the denominator below from being zero or
                        // negative.
                        if (stopIndex == train.getRoute().size() - 1
                                || depTime.c() >= now.c()
                                || depTime.c() >= train.getRoute().get(stopIndex + 1)
                                .getArrDateTimeValid().getMillis()) {
                            currPosCircle.setPosition(v.getTop() + v.getHeight() / 2,
                                    train.getInfo().getColor(appContext.isNightMode()));
                        } else {
                            View nextV = stopsContainer.getChildAt(stopIndex + 1);
                            if (nextV != null) {
                                // p is the elapsed share of the run to the next stop. With
                                // departure at 0, next arrival at 600 and now at 240, p is 0.4,
                                // and with row centers at 100 and 300 the circle goes to y = 100 +
                                // 0.4 * 200 = 180.
                                float p = (float) (now.c() - depTime.c())
                                        / (train.getRoute().get(stopIndex + 1)
                                        .getArrDateTimeValid().getMillis() - depTime.c());
                                int topV = v.getTop() + v.getHeight() / 2;
                                int bottomV = nextV.getTop() + nextV.getHeight() / 2;
                                int y = topV + (int) (p * (bottomV - topV));
                                currPosCircle.setPosition(y,
                                        train.getInfo().getColor(appContext.isNightMode()));
                            }
                        }
                    }
                }
            };

            // Rows just added by showStops may have no height yet; in that case positioning waits
            // for the layout pass, otherwise it runs at once.
            View v = stopsContainer.getChildAt(stopIndex);
            if(v == null || v.getHeight() <= 0) {
                ViewHierarchy.runWhenLaidOut((View) stopsContainer, listener);
            } else {
                listener.onGlobalLayout();
            }
        }
    }

    /**
     * Shows the delay clamped to at least 0 minutes. The last formatDelay flag is true while the
     * timestamp is less than 300000 ms (five minutes) old; the text is hidden when the delay is
     * unknown.
     */
    private void showDelay(int delayMinutes, long timestamp) {
        if(delayMinutes != Integer.MIN_VALUE) {
            delayText.setVisibility(View.VISIBLE);
            delayText.setText(CustomHtml.toHtml(this,
                    CustomHtml.formatDelay(this, Math.max( 0, delayMinutes), "", false,
                            timestamp + 300000 > System.currentTimeMillis())));
        } else {
            delayText.setVisibility(View.GONE);
        }
    }

    /**
     * The last-station button and its divider show only when the delay info has exactly one entry
     * and that entry has non-empty position text.
     */
    private void showPosition(CrwsDelay.CrwsTrainPositionInfo position) {
        if(position != null && position.getInfo().size() == 1
                && !TextUtils.isEmpty(((CrwsDelay.CrwsTrainPositionCore) position.getInfo().get(0)).getPosition())) {
            dividerLastStation.setVisibility(View.VISIBLE);
            lastStationButton.setVisibility(View.VISIBLE);
            positionText.setText(((CrwsDelay.CrwsTrainPositionCore) position.getInfo().get(0)).getPosition());
        } else {
            dividerLastStation.setVisibility(View.GONE);
            lastStationButton.setVisibility(View.GONE);
        }
    }

    private void showRestrictions(CrwsTrains.CrwsTrainDataInfo train) {
        restrictionList = new ArrayList<>();
        if(train.getRestrictions().size() > 0) {
            restrictionsTitle.setVisibility(View.VISIBLE);
            dividerRestrictions.setVisibility(View.VISIBLE);
            // Every row between the restrictions title and the web view divider comes from an
            // earlier render, so it is removed before new rows go in.
            int restrictionSeparatorPosition = rootContent.indexOfChild(restrictionsTitle) + 1;
            int webSeparatorPosition = rootContent.indexOfChild(dividerWebView);
            rootContent.removeViews(restrictionSeparatorPosition,
                    webSeparatorPosition - restrictionSeparatorPosition);
            for(int i = 0; i < train.getRestrictions().size(); i++) {
                final CrwsRestrictions.TrafficRestriction restriction =
                        (CrwsRestrictions.TrafficRestriction) train.getRestrictions().get(i);
                restrictionList.add(restriction);

                // Dividers go only between restrictions, never before the first one; each row is
                // inserted at the divider's current index, so the rows keep list order.
                if(i > 0) {
                    addDivider(true, rootContent.indexOfChild(dividerWebView));
                }

                final String url =
                        restriction.createDetailUrlIfCan(appContext);

                // Without a detail URL the note shows the restriction text with the red icon and
                // cannot be tapped. With a URL, the icon depends on isException, and a tap opens
                // the URL in WebActivity titled with the type name.
                if(TextUtils.isEmpty(url)) {
                    addNote(R.drawable.ic_warning_red,
                            CustomHtml.toHtml(this, restriction.createTextHtml(appContext)),
                            rootContent.indexOfChild(dividerWebView), true);
                } else {
                    final String typeName = getResources().getString(restriction.isException()
                            ? R.string.train_exception : R.string.train_exclusion);
                    DetailNote restrictionEl =
                            addNote(restriction.isException() ? R.drawable.ic_warning_red : R.drawable.ic_warning_yellow,
                                    CustomHtml.toHtml(this, CustomHtml.normalizeHtml(
                                            restriction.createTextHtml(appContext))),
                                    rootContent.indexOfChild(dividerWebView), true);
                    restrictionEl.setClickable(true);
                    restrictionEl.setFocusable(true);

                    ViewHierarchy.setSelectorBackground(restrictionEl, R.drawable.list_selector_holo_light);

                    restrictionEl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                startActivity(WebActivity.createIntent(TripDetailActivity.this,
                                        url, typeName,false, ""));
                            } catch (Exception e) {
                                // Any failure to start WebActivity becomes a generic toast instead
                                // of a crash.
                                Toast.makeText(TripDetailActivity.this, R.string.err_unknown_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        } else {
            // With no restrictions the section is cleared the same way and its title and divider
            // are hidden; restrictionList stays empty, so showStops draws no restriction colors.
            int restrictionSeparatorPosition = rootContent.indexOfChild(restrictionsTitle) + 1;
            rootContent.removeViews(restrictionSeparatorPosition,
                    rootContent.indexOfChild(dividerWebView) - restrictionSeparatorPosition);
            restrictionsTitle.setVisibility(View.GONE);
            dividerRestrictions.setVisibility(View.GONE);
        }
    }

    private void showOrdering(OrderingResult result) {
        if(result != null && !TextUtils.isEmpty(result.html)) {
            dividerWebView.setVisibility(View.VISIBLE);
            webViewTitle.setVisibility(View.VISIBLE);
            // The ^d^ placeholder in the title is replaced with the station name the ordering
            // request used.
            webViewTitle.setText(getString(R.string.trip_detail_ordering).replace("^d^",
                    result.getParam().stationName));
            ViewHierarchy.enableWebView((ViewGroup) orderingWebView, (Object) this);
            orderingWebView.setVisibility(View.VISIBLE);
            orderingWebView.getSettings().setJavaScriptEnabled(true);
            // WebView takes the initial scale in percent, so density times 100 draws one CSS pixel
            // per density-independent pixel.
            orderingWebView.setInitialScale(
                    (int) (getResources().getDisplayMetrics().density * 100));
            orderingWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            orderingWebView.setVerticalScrollbarOverlay(true);
            orderingWebView.setHorizontalScrollbarOverlay(true);
            // The HTML is loaded with the ordering base URL, so relative URLs inside it resolve
            // against that service.
            orderingWebView.loadDataWithBaseURL(OrderingParam.getBaseUrl(),
                    result.html, "text/html", "UTF-8", "");
        } else {
            dividerWebView.setVisibility(View.GONE);
            webViewTitle.setVisibility(View.GONE);
            orderingWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the train remarks as notes below the other content.
     *
     * @param train The train remarks container.
     */
    private void showRemarks(CrwsTrains.CrwsTrainDataInfo train) {
        // Every row after the notes title is removed; notes are the last section, so new rows are
        // appended at the end.
        final int startPos = rootContent.indexOfChild(notesTitle) + 1;
        rootContent.removeViews(startPos, rootContent.getChildCount() - startPos);

        if(train.getRemarks().getRemarks().size() > 0) {
            dividerNotes.setVisibility(View.VISIBLE);
            notesTitle.setVisibility(View.VISIBLE);
            ArrayList<String> notesList = new ArrayList<>();
            Iterator<?> remarkIterator = train.getRemarks().getRemarks().listIterator();
            while(remarkIterator.hasNext()) {
                CrwsTrains.CrwsRemarkInfo remarkInfo = (CrwsTrains.CrwsRemarkInfo) remarkIterator.next();
                // Only remarks with a type bit inside mask 0x11ff are shown. A remark with bit 2
                // whose text contains '|' becomes one note per piece, so "a|b" gives two notes.
                if((remarkInfo.getType() & 0x11ff) != 0) {
                    if((remarkInfo.getType() & 2) != 0
                            && remarkInfo.getText().contains("|")) {
                        Collections.addAll(notesList, remarkInfo.getText().split("\\|"));
                    } else {
                        notesList.add(remarkInfo.getText());
                    }
                }
            }

            for(int noteIndex = 0; noteIndex < notesList.size(); noteIndex++) {
                if(noteIndex > 0) {
                    addDivider(true, rootContent.getChildCount());
                }

                String note = notesList.get(noteIndex);
                // Each {...} pair is replaced with formatBraces of its inside, so "x{y}z" becomes
                // "x" + formatBraces("y") + "z". The search resumes after the old closing index,
                // and an opening brace with no closing brace after it is passed over by the next
                // indexOf.
                int startBraces = -1;
                while((startBraces = note.indexOf('{', startBraces + 1)) >= 0) {
                    int endBraces = note.indexOf('}', startBraces + 1);
                    if(endBraces > startBraces) {
                        note = note.substring(0, startBraces)
                                + CustomHtml.formatBraces(note.substring(startBraces + 1,
                                endBraces)) + note.substring(endBraces + 1);
                        startBraces = endBraces + 1;
                    }
                }

                // Does the same for text between « and », using formatQuotes.
                int startQuote = -1;
                while((startQuote = note.indexOf('\u00AB', startQuote + 1)) >= 0) {
                    int endQuote = note.indexOf('\u00BB', startQuote + 1);
                    if(endQuote > startQuote) {
                        note = note.substring(0, startQuote)
                                + CustomHtml.formatQuotes(note.substring(startQuote + 1,
                                endQuote)) + note.substring(endQuote + 1);
                        startQuote = endQuote + 1;
                    }
                }

                final DetailNote noteEl = addNote(R.drawable.content_ic_detail_bullet,
                        CustomHtml.toHtml(this, note), rootContent.getChildCount(),
                        false);

                // Links are taken from the note after the brace and quote passes; a note with no
                // links stays unclickable.
                final HashSet<Uri> links = LinkExtractor.extractLinks(this, note);

                if(links.size() > 0) {
                    noteEl.setClickable(true);
                    noteEl.setFocusable(true);

                    ViewSelectors.applySelector(noteEl, R.drawable.list_selector_holo_light);

                    noteEl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link set is copied into a list for TransporterContactDialog, and
                            // any failure to show it becomes a generic toast.
                            try {
                                final ArrayList<Uri> arrayList = new ArrayList<>(links);
                                for(Uri link : arrayList) {
                                    link.toString().startsWith("tel:");
                                }
                                TransporterContactDialog.newInstance(arrayList)
                                        .show(j(), "TransporterContactDialog");
                            } catch (Exception e) {
                                Toast.makeText(TripDetailActivity.this, R.string.err_unknown_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }

        } else {
            dividerNotes.setVisibility(View.GONE);
            notesTitle.setVisibility(View.GONE);
        }
    }

    /**
     * With startOffset, the divider is indented by column_width_large; inflating against
     * rootContent gives it margin layout params, which the cast relies on.
     */
    private void addDivider(boolean startOffset, int index) {
        final View divider = getLayoutInflater().inflate(R.layout.divider_hor_thin,
                rootContent, false);
        if(startOffset) {
            ((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).leftMargin
                    = getResources().getDimensionPixelOffset(R.dimen.column_width_large);
        }
        rootContent.addView(divider, index);
    }

    /**
     * Inflated against rootContent so its layout params match, inserted at the given index, and
     * returned so that callers can make it clickable.
     */
    private DetailNote addNote(int icon, CharSequence text, int index, boolean restriction) {
        final DetailNote noteEl = (DetailNote)getLayoutInflater().inflate(R.layout.detail_note,
                rootContent, false);
        noteEl.setIcon(icon, restriction);
        noteEl.setText(text);
        rootContent.addView(noteEl, index);
        return noteEl;
    }

    @Override
    public String getScreenName() {
        // Passed as the first two arguments of every analytics event in this class.
        return "Train detail";
    }

    /**
     * Launch argument holding the train query and the search time; the reader must take fields in
     * the same order as save writes them, first the named param and then the date-time.
     */
    public static class TripDetailActivityParam extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<TripDetailActivityParam> CREATOR
                = new ApiBase.ApiCreator<TripDetailActivityParam>() {
            @Override
            public TripDetailActivityParam readFromReader(ApiDataIO.ApiDataReader reader) {
                return new TripDetailActivityParam(reader);
            }

            @Override
            public TripDetailActivityParam[] newArray(int size) {
                return new TripDetailActivityParam[size];
            }
        };

        public final CrwsTrains.CrwsTrainParam param;
        /**
         * Compared with today in onResume to decide on auto refresh, and its c() value is passed
         * to the map screen.
         */
        public final c_2 searchTime;

        public TripDetailActivityParam(CrwsTrains.CrwsTrainParam param, c_2 searchTime) {
            this.param = param;
            this.searchTime = searchTime;
        }

        public TripDetailActivityParam(ApiDataIO.ApiDataReader reader) {
            param = (CrwsTrains.CrwsTrainParam) reader.readParcelableWithName();
            searchTime = reader.readDateTime();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter out, int flags) {
            out.writeWithName(param, flags);
            out.write(searchTime);
        }
    }

    /**
     * Instance state written in the order train result, delay result, ordering result, scroll
     * offset; the first three are optional and may be null.
     */
    private static class SavedState extends ApiBase.ApiModel {
        public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
            @Override
            public SavedState readFromReader(ApiDataIO.ApiDataReader reader) {
                return new SavedState(reader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public final CrwsTrains.CrwsMapRoute trainResult;
        public final CrwsDelay.CrwsDelayQueryResult optDelayResult;
        public final OrderingResult optOrderingResult;
        public final int scrollPosition;

        public SavedState(CrwsTrains.CrwsMapRoute trainResult, CrwsDelay.CrwsDelayQueryResult optDelayResult,
                          OrderingResult orderingResult, int scrollPosition) {
            this.trainResult = trainResult;
            this.optDelayResult = optDelayResult;
            this.optOrderingResult = orderingResult;
            this.scrollPosition = scrollPosition;
        }

        public SavedState(ApiDataIO.ApiDataReader reader) {
            trainResult = (CrwsTrains.CrwsMapRoute) reader.readOptParcelableWithName();
            optDelayResult = reader.readOptObject(CrwsDelay.CrwsDelayQueryResult.CREATOR);
            optOrderingResult = reader.readOptObject(OrderingResult.CREATOR);
            scrollPosition = reader.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter out, int flags) {
            out.writeOptWithName(trainResult, flags);
            out.writeOpt(optDelayResult, flags);
            out.writeOpt(optOrderingResult, flags);
            out.write(scrollPosition);
        }
    }

    /**
     * Holds the HTML body returned by the ordering request, together with the elapsedRealtime
     * value taken when the result was built; the stored stamp is kept when the result is read
     * back.
     */
    private static class OrderingResult
            extends WsBase.WsResult<OrderingParam> implements ApiBase.IApiParcelable {
        public final static ApiBase.ApiCreator<OrderingResult> CREATOR = new ApiBase.ApiCreator<OrderingResult>() {
            @Override
            public OrderingResult readFromReader(ApiDataIO.ApiDataReader reader) {
                return new OrderingResult(reader);
            }

            @Override
            public OrderingResult[] newArray(int size) {
                return new OrderingResult[size];
            }
        };

        private final long elapsedRealtime;
        public final String html;

        /**
         * Stamps the creation time; an error result gets null html.
         */
        public OrderingResult(OrderingParam param, TaskErrors.TaskError error, String html) {
            super(param, error);
            this.elapsedRealtime = SystemClock.elapsedRealtime();
            this.html = html;
        }

        public OrderingResult(ApiDataIO.ApiDataReader reader) {
            super(reader.readObject(OrderingParam.CREATOR),
                    (TaskErrors.TaskError) reader.readParcelableWithName());
            this.elapsedRealtime = reader.readLong();
            // html is in the stream only for valid results, which matches the condition in save.
            if(isValidResult()) {
                this.html = reader.readString();
            } else {
                this.html = null;
            }
        }

        /**
         * Only results whose error is ok may be cached.
         */
        @Override
        public boolean isCacheableResult() { return getError().isOk(); }

        @Override
        public boolean canUseCachedResultNow() {
            // A cached copy stays usable for less than 60000 ms, one minute, of elapsed realtime;
            // abs measures a stamp larger than the current value by distance as well.
            return Math.abs(SystemClock.elapsedRealtime() - elapsedRealtime) < 60000;
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter out, int flags) {
            out.write(getParam(), flags);
            out.writeWithName(getError(), flags);
            out.write(elapsedRealtime);
            if(isValidResult()) {
                out.write(html);
            }
        }

        @Override
        public int describeContents() {
            return ApiBase.ApiModel.baseDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            ApiBase.ApiModel.baseWriteToParcel(this, parcel, flags);
        }
    }

    /**
     * Parameters for the GET request that fetches the ordering HTML: station name, train number
     * and departure date, written and read back in that order.
     */
    public static class OrderingParam extends WsBase.WsParam implements ApiBase.IApiParcelable {
        public static final ApiBase.ApiCreator<OrderingParam> CREATOR = new ApiBase.ApiCreator<OrderingParam>() {
            @Override
            public OrderingParam readFromReader(ApiDataIO.ApiDataReader reader) {
                return new OrderingParam(reader);
            }

            @Override
            public OrderingParam[] newArray(int size) {
                return new OrderingParam[size];
            }
        };

        public static final String BASE_URL = "https://ordering.example";
        /**
         * Static, so setBaseUrl changes it for every instance, including the base showOrdering
         * uses to load the HTML.
         */
        public static String baseUrl = BASE_URL;


        public final String stationName;
        public final String trainNum1;
        public final org.b.a.b_2 depDate;

        public OrderingParam(String stationName, String trainNum1, org.b.a.b_2 depDate) {
            this.stationName = stationName;
            this.trainNum1 = trainNum1;
            this.depDate = depDate;
        }

        public OrderingParam(ApiDataIO.ApiDataReader reader) {
            stationName = reader.readString();
            trainNum1 = reader.readString();
            depDate = reader.readDateMidnight();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter out, int flags) {
            out.write(stationName);
            out.write(trainNum1);
            out.write(depDate);
        }

        @Override
        public int describeContents() {
            return ApiBase.ApiModel.baseDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            ApiBase.ApiModel.baseWriteToParcel(this, parcel, flags);
        }

        /**
         * Returns the same serial execution key that CRWS requests use.
         */
        @Override
        public String getSerialExecutionKey(TaskRequest.TaskPostBody body) {
            return CrwsBase.CrwsRequest.SERIAL_EXECUTION_KEY;
        }

        public static String getBaseUrl() {
            return baseUrl;
        }

        public static void setBaseUrl(String baseUrl) {
            OrderingParam.baseUrl = baseUrl;
        }

        @Override
        protected cz.a.a.a.b.c.n createRequest(TaskRequest.TaskPostBody body,
                                                 TaskRequest.TaskRequestContext context) {
            // Falls back to the constant when the configurable base URL was set to null.
            final String useBaseUrl = baseUrl == null ? BASE_URL : baseUrl;
            // Appends api.aspx to the base, followed by the query parameters s (station name), t
            // (train number), date, and format=touch.
            Uri.Builder builder = Uri.parse(useBaseUrl).buildUpon()
                    .appendPath("api.aspx")
                    .appendQueryParameter("s", stationName)
                    .appendQueryParameter("t", trainNum1)
                    .appendQueryParameter("date", depDate.a("dd.MM.yyyy"))
                    .appendQueryParameter("format","touch");

            final String lang = body.getLanguage();
            // Only the languages sk and en add lng, as S and E; any other language sends no lng
            // parameter.
            switch (lang) {
                case "sk":
                    builder.appendQueryParameter("lng", "S");
                    break;
                case "en":
                    builder.appendQueryParameter("lng", "E");
                    break;
            }

            return new cz.a.a.a.b.c.h(builder.build().toString());
        }

        @Override
        protected boolean canUseGzip(TaskRequest.TaskPostBody body,
                                     TaskRequest.TaskRequestContext context) {
            // Always allows gzip for this request.
            return true;
        }

        @Override
        protected boolean canCancelWhileDownloading() {
            // A download in progress is never cancelled.
            return false;
        }

        @Override
        public OrderingResult createErrorResult(TaskRequest.TaskPostBody body,
                                                          TaskRequest.TaskRequestContext context,
                                                          TaskErrors.TaskError error) {
            // Error results carry null html, so showOrdering hides the web section for them.
            return new OrderingResult(this, error, null);
        }

        @Override
        protected OrderingResult createResult(TaskRequest.TaskPostBody body,
                                                     TaskRequest.TaskRequestContext context, String responseStr) {

            // The raw response body is stored as the HTML, unparsed.
            return new OrderingResult(this, TaskErrors.BaseError.ERR_OK, responseStr);
        }

        @Override
        public String getHttpMethod() {
            return "GET";
        }

        @Override
        protected int getRetries(TaskRequest.TaskPostBody body,
                                 TaskRequest.TaskRequestContext context) {
            // Returns 1 for every request.
            return 1;
        }
    }
}
