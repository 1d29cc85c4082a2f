/*
 * Shows the detail of one train trip: a vehicle header, the coloured route with each stop and its
 * times, the train's current position and delay, traffic restrictions and alert events, an
 * optional ordering web page, and remarks. loadTrainDetail runs the trip query, plus a delay query
 * when one is available, as one "TASK_GET_TRAIN" batch. onTaskCompleted stores the results in the
 * shared TripDetailState, first making a "TASK_GET_ORDERING" request for some trains.
 * showTrainInfo then rebuilds every view from that state. The state is read from the view model in
 * onViewCreated and saved back in unregister, so onViewCreated must run before any method that
 * reads it. The nested OrderingParam and OrderingResult classes describe the ordering HTTP request
 * and its parcelable, briefly cacheable result.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import restrictions.RestrictionIconResolver;
import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.ActivityTask;
import cz.aldetor.cpsk.activity.JourneyMapActivity;
import cz.aldetor.cpsk.activity.ShareDialogActivity;
import cz.aldetor.cpsk.activity.TripMapActivity;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsDelay;
import cz.aldetor.cpsk.crws.CrwsRestrictions;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.crws.TextCount;
import cz.aldetor.cpsk.crws.TripDescriptor;
import cz.aldetor.cpsk.dialog.ConnectionReleasedCallback;
import cz.aldetor.cpsk.dialog.ConnectionReleasedDialog;
import cz.aldetor.cpsk.dialog.LegendDialog;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskCommon;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskFragment;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.task.ws.HttpRequest;
import cz.aldetor.cpsk.lib.task.ws.WsBase;
import cz.aldetor.cpsk.lib.task.ws.WsTextParam;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import cz.aldetor.cpsk.view.DetailNote;
import cz.aldetor.cpsk.view.PathSegment;
import cz.aldetor.cpsk.view.PathSegmentState;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;
import cz.aldetor.cpsk.view.TripDetailCurrPosCircle;
import app.fragment.MainFragment;
import helpers.PrimaryShareHost;
import helpers.SecondaryShareHost;
import helpers.ShareLinks;
import app.ui.TimeFormats;
import app.ui.ViewHelpers;
import app.ranges2.CommonHelpers;
import app.ranges2.ProducerUtils;
import app.state.JourneyMapState;
import state.TripDetailState;
import app.log.CommonUtils;
import android.os.Build;
import display.DisplayMode;
import app.util3.AppUtils;
import org.joda.time.DateTime;
import viewmodel.TripDetailViewModel;
import display.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateTime;
import org.joda.time.DateMidnight;

/**
 * The fragment listens for completion of its own tasks and receives the choice made in the
 * released-connection dialog that it opens. Most fields are views bound once in onCreateView, or
 * data that showTrainInfo rebuilds each time it runs.
 */
public class TripDetailFragment extends MainFragment implements TaskCompletionListener, ConnectionReleasedCallback {
    public static final int INITIAL_INDEX = 0;

    public TripDetailViewModel viewModel;
    /**
     * Holds the request param, the trip date, the trip, delay and ordering results, and the
     * connection info. It stays null until onViewCreated takes it from viewModel.savedState, and
     * unregister writes it back.
     */
    public TripDetailState state;
    public TaskFragment taskFragment;
    /**
     * Owner id passed with every executeTask and containsTask call, so the running-task checks
     * only see requests started by this fragment.
     */
    public String taskKey;
    public AppSession globalContext;

    /**
     * The activity title saved before this screen replaced it, so onDestroyView can restore it. It
     * is only set when the fragment has no mainActivity and the host is not a JourneyMapActivity.
     */
    public CharSequence originalTitle;

    /**
     * Rebuilt empty on each showTrainInfo call and filled with the trip's restrictions. The
     * route-colouring steps read it.
     */
    public ArrayList<CrwsRestrictions.CrwsRestriction> restrictionList;

    // Beeper restrictions list
    public List<TripDescriptor> beeperEventList;
    /**
     * Route indexes matched by beeper events of types 2 to 6. A stop listed here, or a segment
     * with both ends listed, is painted red, and this set takes precedence over beeperStopIndexes.
     */
    public HashSet<Integer> importantStopIndexes;
    /**
     * Route indexes matched by beeper events of type 7. These are drawn only as stop dots in the
     * business colour.
     */
    public HashSet<Integer> beeperStopIndexes;
    /**
     * Started from restoreNavigation, and its callbacks are removed from handler in unregister.
     */
    public TripDetailRunnable pendingRunnable;
    public Handler handler;

    public SwipeRefreshLayout swipeRefresh;
    public ScrollView scrollView;
    public ViewGroup contentRoot;
    public View importantNotesDivider;
    public View importantNotesTitle;

    public View notesDivider;

    public View notesTitle;
    public TextView vehicleIconText;
    public TextView vehicleNameText;
    public ViewGroup stopsRoot;
    public TripDetailCurrPosCircle currPosCircle;
    public LinearLayout delayLayout;
    public TextView delayText;
    public ImageView delayHistoryIcon;
    public View lastStationDivider;
    public View lastStationButton;
    public TextView lastStationText;
    public View trafficRestrictionsDivider;
    public TextView trafficRestrictionsText;
    public View webViewDivider;
    public TextView orderingText;
    public WebView orderingWebView;
    /**
     * Registered in restoreNavigation and unregistered in unregister, with the same hostContext
     * both times.
     */
    public final ActivityTask fragmentHelper = new ActivityTask(this, 9);

    @Override
    public final boolean onBackPressed() {
        // With ARG_RETURN_TO_MAP set, back reopens JourneyMapActivity using the saved map state id
        // and finishes this activity; with no id it only finishes. Otherwise the fragment is
        // popped through mainActivity, or through the activity's fragment manager when there is no
        // mainActivity. The method returns true on every path, so the host never adds its own back
        // handling.
        Bundle args = getArguments();
        if (args != null && args.getBoolean("ARG_RETURN_TO_MAP", false)) {
            args = getArguments();
            if (args != null && getActivity() != null) {
                String mapStateId = args.getString("ARG_MAP_STATE_ID");
                if (mapStateId == null) {
                    // Nemuzeme skocit zpet, tak zkoncime aktivitu
                    getActivity().finish();
                } else {
                    Intent intent = new Intent(getActivity(), JourneyMapActivity.class);
                    intent.putExtra("state_id", mapStateId);
                    startActivity(intent);
                    // Zkoncime tuhle aktivitu
                    getActivity().finish();
                }
            }
        } else {
            if (mainActivity != null) {
                mainActivity.popFragment();
            } else if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
        // true - jsme to zpracovali
        return true;
    }

    @Override
    public final void onChoice(boolean positive) {
        // Receives the dialog result. A positive choice only refreshes the toolbar, and a negative
        // one asks mainActivity to reload the results list. In the negative case mainActivity must
        // be non-null.
        if (positive) {
            refreshToolbar();
        } else {
            mainActivity.refreshResults();
        }
    }

    @Override
    public final boolean isFdResult() {
        return true;
    }

    @Override
    public final String getScreenTag() {
        return "TrainDetail";
    }


    @Override
    public final int getTitleRes() {
        return R.string.trip_detail_title;
    }

    /**
     * Inflates one note row, fills its icon, text and optional action label, and inserts it at the
     * given child index of contentRoot. Callers compute index from a marker view, so notes land
     * inside the right section. A null actionText is passed through to setActionButton unchanged.
     */
    public final DetailNote addNote(
            int iconRes,
            SpannedString text,
            int index,
            boolean smallerText,
            // Actions
            SpannableString actionText) {

        DetailNote note = (DetailNote) getLayoutInflater().inflate(R.layout.detail_note, contentRoot, false);
        note.setIcon(iconRes, smallerText);
        note.setText(text);
        note.setActionButton(actionText);
        contentRoot.addView(note, index);
        return note;
    }

    /**
     * Returns the route indexes of trainDataInfo whose station matches any item of a beeper event
     * whose type is listed in beeperIds. A stop matches by positive station key or by normalised
     * name, and a stop hit by several events or items appears once in the set. The result is an
     * empty set when there are no beeper events.
     */
    public final HashSet<Integer> findMatchingStops(CrwsTrains.CrwsTrainDataInfo trainDataInfo, int[] beeperIds) {
        HashSet<Integer> matchingIndexes = new HashSet<>();

        if (beeperEventList == null || beeperEventList.isEmpty()) {
            return matchingIndexes;
        }

        // Prochazíme všechny beeper eventy
        for (TripDescriptor trip : beeperEventList) {
            // Kontrolujeme jen požadované typy
            boolean isTypeAllowed = false;
            // Linear scan of the allowed types, so an empty beeperIds array skips every event.
            for (int beeperId : beeperIds) {
                if (trip.type == beeperId) {
                    isTypeAllowed = true;
                    break;
                }
            }

            if (!isTypeAllowed) {
                continue;
            }

            // Vytažení dat z beeperu
            int beepStationId = 0;
            // Each item of the event is compared against the whole route independently, so one
            // event can mark several stops.
            String beepStationText = "";

            // Projdeme items v poli
            for (TextCount item : trip.items) {
                // The item's count field is used as the station key to compare with the route
                // station key.
                beepStationId = item.count;

                // Normalizace textu z beeperu
                beepStationText = (item.text == null) ? "" : item.text;
                // Odstraníme přebytečné mezery a převedeme na nižší case pro robustnější porovnání
                beepStationText = beepStationText.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");

                // Prochazíme zastavky u vlaku
                for (int i = 0; i < trainDataInfo.getRoute().size(); i++) {
                    CrwsTrains.CrwsTrainRouteInfo routeInfo = trainDataInfo.getRoute().get(i);

                    // Porovnání podle kodu stanice
                    boolean matchById = beepStationId > 0 && routeInfo.getStation().getKey() == beepStationId;

                    // Porovnání podle textu
                    String stationNameFromRoute = routeInfo.getStation().getName();
                    stationNameFromRoute = (stationNameFromRoute == null) ? "" : stationNameFromRoute;
                    // Normalises the name the same way as the beeper text: trim, lower-case with
                    // the root locale, and collapse whitespace runs. For example, "  Main   Street
                    // " becomes "main street".
                    String rawName = stationNameFromRoute.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");

                    // Uses the part after the last comma as a short name. "city, main station"
                    // gives the short name "main station", and a name without a comma keeps the
                    // full text.
                    int commaPos = rawName.lastIndexOf(',');
                    String shortName = commaPos >= 0 ? rawName.substring(commaPos + 1).trim() : rawName;

                    // Both texts must be non-empty, so an item with null or blank text never
                    // matches a station with an empty name.
                    boolean matchByName = !beepStationText.isEmpty() && !rawName.isEmpty() && (rawName.equals(beepStationText) || shortName.equals(beepStationText));

                    // Pokud se shoduje ID nebo text, pridame index stanice
                    if (matchById || matchByName) {
                        matchingIndexes.add(i);
                    }
                }
            }
        }
        return matchingIndexes;
    }

    public final int getDelayMinutes() {
        // Integer.MIN_VALUE means "delay unknown". showCurrentPosition treats it as no shift, and
        // showDelayInfo passes -1 instead.
        int delayMinutes = Integer.MIN_VALUE;

        if (state.tripResult != null) {
            CrwsDelay.CrwsDelayQueryResult delayResult = state.delayResult;
            CrwsDelay.CrwsTrainPositionInfo optPositionInfo = delayResult != null ? delayResult.getInfo() : null;

            // A delay is only read when the position info holds exactly one entry; zero or several
            // entries leave the delay unknown.
            if (optPositionInfo != null && optPositionInfo.getInfo().size() == 1) {
                String delayStr = optPositionInfo.getInfo().get(0).getDelay();

                // A delay string that is not an integer, such as an empty one, keeps the MIN_VALUE
                // sentinel instead of failing.
                try {
                    delayMinutes = Integer.parseInt(delayStr);
                } catch (NumberFormatException e) {
                    e.getMessage();
                }
            }
        }
        return delayMinutes;
    }

    @Override
    public final void unregister() {
        // Runs when the screen leaves. It postpones the ad refresh of the ordering view,
        // unregisters the helper, cancels any pending auto-refresh run, and saves state so a
        // recreated fragment sees the latest results.
        super.unregister();
        ViewHelpers.postponeAdsRefresh(orderingWebView, hostContext);
        fragmentHelper.unregister(hostContext);

        if (handler != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (viewModel != null && state != null) {
            viewModel.saveState(state);
        }
    }

    @Override
    public final void restoreNavigation() {
        super.restoreNavigation();
        // Bails out, and reports the problem, when the fragment is detached or onViewCreated never
        // produced a state. The code below relies on both.
        if (hostContext == null || !isAdded() || state == null) {
            CommonUtils.reportError("TripDetailFragment", "Fragment is not alive or state is null.");
            return;
        }
        // globalContext is normally set in onViewCreated; this fallback covers a call that comes
        // before it.
        if (globalContext == null) {
            globalContext = BaseTaskHost.instance;
            if (globalContext == null) {
                CommonUtils.reportError("TripDetailFragment", "GlobalContext is null in onFragmentShown.");
                return;
            }
        }
        fragmentHelper.register(hostContext, true);
        DateTime now = new DateTime();
        // Auto-refresh starts only when the trip date is after midnight today and earlier than 24
        // hours from now, and the refresh interval setting is not zero. At 14:00, a trip dated
        // today at 16:00 qualifies, while one dated tomorrow at 15:00 does not.
        if (state.date.isBefore(now.plusDays(1)) &&
                state.date.isAfter(now.withTimeAtStartOfDay()) && globalContext.getSettings().getRefreshInterval() != 0) {
            // A new handler and runnable are created on every qualifying call, and the runnable's
            // first run happens immediately.
            handler = new Handler();
            pendingRunnable = new TripDetailRunnable(this, 2);
            pendingRunnable.run();
        }
    }

    public final void loadTrainDetail(CrwsTrains.ICrwsGetTripDetailParam param, boolean fromAuto) {
        // A trip request or an ordering follow-up still in flight blocks a new request, so
        // repeated taps or timer ticks cannot stack batches.
        if (taskFragment.containsTask("TASK_GET_TRAIN", taskKey) || taskFragment.containsTask("TASK_GET_ORDERING", taskKey)) {
            // already running
            return;
        }
        // The pull-to-refresh spinner is shown only when a result is already on screen.
        swipeRefresh.setRefreshing(state.tripResult != null);
        ImmutableList.Builder builder = ImmutableList.builder();
        builder.add(param);
        // The delay query joins the batch only when the param carries a non-empty delay query.
        // onTaskCompleted then finds its result at index 1.
        if (!TextUtils.isEmpty(param.getDelayQuery())) {
            builder.add(new CrwsDelay.CrwsDelayQueryParam(param.getCombId(), param.getDelayQuery()));
        }
        Bundle extra = new Bundle();
        // Travels with the task so onTaskCompleted can keep errors silent for automatic refreshes.
        extra.putBoolean("automaticRefresh", fromAuto);
        taskFragment.executeTask("TASK_GET_TRAIN", new TaskCommon.BatchTaskParam(builder.build()), extra, true, taskKey);
    }


    public final void showTrainInfo(CrwsConnections.CrwsConnectionTrainInfo trainInfo) {
        // With no trip result the content stays invisible and the spinner stops. The remaining
        // code assumes state.tripResult is present.
        if (state.tripResult == null) {
            swipeRefresh.setRefreshing(false);
            contentRoot.setVisibility(View.INVISIBLE);
            return;
        }
        // The spinner tracks whether either request is still running, which covers the gap while
        // an ordering request follows the trip request.
        swipeRefresh.setRefreshing(taskFragment.containsTask("TASK_GET_TRAIN", taskKey) || taskFragment.containsTask("TASK_GET_ORDERING", taskKey));
        CrwsTrains.CrwsTrainDataInfo trainDataInfo = state.tripResult.getInfo();

        int delayMinutes = getDelayMinutes();

        // The vehicle symbol comes from the type derived from the train type id, and the symbol
        // and the name share one colour chosen for day or night.
        vehicleIconText.setText(TrainTextFormatter.htmlToSpanned(hostContext, TrainTextFormatter.ttSymbol(
                CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(trainDataInfo.getInfo().getId()))));
        vehicleIconText.setTextColor(trainDataInfo.getInfo().getColor(globalContext.isDaytime()));
        vehicleNameText.setText(TrainTextFormatter.appendFixedCodesColored(hostContext, trainDataInfo.getLongName(),
                trainDataInfo.getInfo().getFixedCodes(), DisplayMode.DETAILED));
        vehicleNameText.setTextColor(trainDataInfo.getInfo().getColor(globalContext.isDaytime()));

        // Restrictions for exclusion detailView
        restrictionList = new ArrayList<>();

        // beeper init
        beeperEventList = trainDataInfo.getRemarks().getBeeperEvents();
        // Beeper events count as present only when the list is non-null and non-empty. This
        // decides the heading text and whether the restriction section is shown at all.
        boolean hasBeepers = beeperEventList != null && !beeperEventList.isEmpty();
        com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
        com.google.gson.ToNumberPolicy gsonPolicy = com.google.gson.ToNumberPolicy.LONG_OR_DOUBLE;
        Objects.requireNonNull(gsonPolicy);
        gsonBuilder.setObjectToNumberStrategy(gsonPolicy);
        gsonBuilder.create().toJson(beeperEventList);

        // Types 2 to 6 become important stops; type 7 is kept separate as business stops in the
        // next call.
        importantStopIndexes = findMatchingStops(trainDataInfo,
                new int[]{2, 3, 4, 5, 6});

        beeperStopIndexes = findMatchingStops(trainDataInfo,
                new int[]{7});

        // With no restrictions and no beepers, the notes between trafficRestrictionsText and
        // webViewDivider are removed and the heading is hidden. If the heading sits at index 10
        // and the divider at 14, views 11 to 13 are removed. The removal keeps notes from an
        // earlier result from staying on screen.
        if (trainDataInfo.getRestrictions().isEmpty() && !hasBeepers) {
            // Skryjeme, pokud nemame zadna omezeni ani beepery
            contentRoot.removeViews(contentRoot.indexOfChild(trafficRestrictionsText) + 1,
                    contentRoot.indexOfChild(webViewDivider) - contentRoot.indexOfChild(trafficRestrictionsText) - 1);
            trafficRestrictionsText.setVisibility(View.GONE);
            trafficRestrictionsDivider.setVisibility(View.GONE);
        } else {
            trafficRestrictionsText.setVisibility(View.VISIBLE);

            // The heading mentions beeps whenever any beeper event exists, even when there are
            // also ordinary restrictions.
            int trafficRestrictionsTextRes = hasBeepers
                    ? R.string.traffic_restrictions_with_beeps
                    : R.string.traffic_restrictions;
            trafficRestrictionsText.setText(trafficRestrictionsTextRes);

            trafficRestrictionsDivider.setVisibility(View.VISIBLE);

            // Odstranime stare sebrane restrikce
            int traffic = contentRoot.indexOfChild(trafficRestrictionsText);
            int web = contentRoot.indexOfChild(webViewDivider);
            // Clears the notes added by the previous call before adding the new ones, so refreshes
            // do not duplicate rows.
            contentRoot.removeViews(traffic + 1, web - traffic - 1);

            //   Priznani beeperu
            if (hasBeepers) {

                for (TripDescriptor event : beeperEventList) {
                    // The text is built by RestrictionIconResolver from the event and the train's
                    // long name, with false passed as the third argument.
                    String eventText = RestrictionIconResolver.resolveText(hostContext, event, false, trainDataInfo.getLongName());

                    int iconRes;
                    // The icon is chosen in order: a red warning when the event has a train type,
                    // green info for type 7, and blue info for every other event.
                    if (event.hasTrainType()) {
                        iconRes = R.drawable.ic_warning_invalid_red;
                    } else if (event.type == 7) {
                        iconRes = R.drawable.ic_info_green;
                    } else {
                        iconRes = R.drawable.ic_info_blue;
                    }

                    String desc = event.description;

                    SpannableString actionText = null;
                    // An event offers the "more" action only when its description is non-empty;
                    // otherwise its note stays non-clickable.
                    if (desc != null && !desc.isEmpty()) {
                        actionText = AppUtils.underlineText(getString(R.string.train_restrictions_exclusion_more));
                    }

                    // Inserting at the current index of webViewDivider places each note just above
                    // the divider, after the notes already added, so list order is kept.
                    DetailNote note = addNote(
                            iconRes,
                            TrainTextFormatter.htmlToSpanned(hostContext, eventText),
                            contentRoot.indexOfChild(webViewDivider),
                            true,
                            actionText
                    );

                    if (desc != null && !desc.isEmpty()) {
                        note.setClickable(true);
                        note.setFocusable(true);
                        DisplayUtils.setSelectableBackground(note);
                        note.setOnClickListener(new DetailClickListener(this, event, 5));
                    }
                }
            }

            // Pridame vsechny restrictions do seznamu
            for (int i = 0; i < trainDataInfo.getRestrictions().size(); i++) {
                // Restrictions are added to restrictionList in trip order. The colouring loops
                // below read their start and end indexes.
                CrwsRestrictions.CrwsRestriction restriction = trainDataInfo.getRestrictions().get(i);
                Objects.toString(restriction);
                restrictionList.add(restriction);

                String section = restriction.getSection();
                boolean hasMore = false;
                // For restrictions where isFromJmk is true, the HTML section is flattened to plain
                // text. Paragraph ends and line breaks become ". ", then the text is decoded and
                // shortened for the note.
                if (restriction.isFromJmk()) {
                    // nejdriv zbavime sa tagov
                    String m = section
                            .replace("<p>", " ")
                            .replace("</p>", ". ")
                            .replace("<br>", ". ");

                    String j;
                    // The flagged fromHtml overload exists only from API 24; older devices use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        j = Html.fromHtml(m, Html.FROM_HTML_MODE_LEGACY).toString();
                    } else {
                        j = Html.fromHtml(m).toString();
                    }
                    // Text longer than 150 characters has its line breaks folded into spaces, then
                    // is cut at the last whitespace at or before index 149, and an ellipsis is
                    // added. With a space at index 140, the result is the first 140 characters
                    // plus the ellipsis. With no whitespace at all, the first 150 characters are
                    // kept.
                    int maxChars = 150;
                    if (j.length() > maxChars) {
                        j = j.replaceAll("\\s*[\r\n]+\\s*", " ");
                        int maxPos = Math.min(maxChars, j.length()) - 1;
                        while (maxPos >= 0) {
                            if (Character.isWhitespace(j.charAt(maxPos))) {
                                break;
                            }
                            maxPos--;
                        }
                        j = j.substring(0, maxPos >= 0 ? maxPos : Math.min(maxChars, j.length()))
                                + getString(R.string.text_three_dots);
                    }

                    // hasMore is true whenever the processed text differs in length from the raw
                    // section, which includes plain tag stripping and not only truncation.
                    // Restrictions where isFromJmk is false keep hasMore false.
                    hasMore = (j.length() != section.length());
                    section = j;
                }
                // The possibly shortened section is prefixed by the restriction itself, using the
                // global context.
                String text = restriction.getPrefixedSection(globalContext, section);
                SpannableString actionText = AppUtils.underlineText(getString(R.string.train_restrictions_exclusion_more));
                // Exceptions get the red invalid icon and other restrictions the yellow warning.
                // Each restriction note is clickable and always shows the "more" label.
                DetailNote note = addNote(
                        restriction.isException() ? R.drawable.ic_warning_invalid_red : R.drawable.ic_exclamation_warning_yellow,
                        TrainTextFormatter.htmlToSpanned(hostContext, text),
                        contentRoot.indexOfChild(webViewDivider),
                        true,
                        actionText);
                note.setClickable(true);
                note.setFocusable(true);
                DisplayUtils.setSelectableBackground(note);
                note.setOnClickListener(new DefaultPolicy(this, hasMore, restriction, 1));
            }
        }

        // Out-of-range bounds fall back to the whole route. On a 6-stop route, a from of -1
        // becomes 0 and a to of 9 becomes 5. Negative values are the only out-of-range case for
        // from below 0.
        int from = state.tripResult.getFrom();
        int to = state.tripResult.getTo();
        if (from < 0 || from >= trainDataInfo.getRoute().size()) {
            from = 0;
        }
        if (to < 0 || to >= trainDataInfo.getRoute().size()) {
            to = trainDataInfo.getRoute().size() - 1;
        }
        // The stop list is rebuilt from scratch on every call.
        stopsRoot.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        // Becomes true at the first stop for which TimeFormats.needsPadding returns false for its
        // valid departure time. The flag is then passed to formatTime for every stop so all times
        // use the same form.
        boolean hasDatesDep = false;
        for (UnmodifiableListIterator<CrwsTrains.CrwsTrainRouteInfo> it = trainDataInfo.getRoute().listIterator(0); it.hasNext(); ) {
            CrwsTrains.CrwsTrainRouteInfo oneStop = it.next();
            DateTime arrDate = oneStop.getDepDateTimeValid();
            if (!TimeFormats.needsPadding(oneStop.getOptDepDateTime() == null, arrDate)) {
                hasDatesDep = true;
                break;
            }
        }

        // Beeper eventy typu 1 nebo 5 zvyrazni celou trasu
        List<TripDescriptor> v = beeperEventList;
        boolean isWb = false;
        if (v != null && !v.isEmpty()) {
            for (TripDescriptor s : v) {
                if (s.type == 1 || s.type == 5) {
                    isWb = true;
                    break;
                }
            }
        }
        // Priprava struktur pro barevne kresleni trasy
        final int trainRouteSize = trainDataInfo.getRoute().size();

        // Segment i joins stop i and stop i+1, so a route of n stops has n-1 segments. An empty
        // route gives 0 instead of -1.
        final int pathSegCount = Math.max(0, trainRouteSize - 1);

        // Vyrazna barva pro segmenty uvnitr zadaneho useku
        int normalSegColor = getResources().getColor(globalContext.isDaytime() ? R.color.secondary_dark : R.color.path_segment_secondary);
        // Mene vyrazna barva pro segmenty mimo zadany usek
        int lightSegColor = getResources().getColor(globalContext.isDaytime() ? R.color.path_segment_secondary : R.color.secondary_dark);
        // forcedColor is the strong red used inside the from–to section. restrictionColor is a
        // lighter variant of the same red used outside it.
        int forcedColor = getResources().getColor(R.color.red_3);
        int restrictionColor = CrwsTrains.CrwsTrainInfo.getLighterColor(ContextCompat.getColor(hostContext, R.color.red_3));

        // pathSegStates and pathSegColors are indexed by segment, and pathStopColors by stop. Each
        // later step overwrites entries from the earlier steps.
        int[] pathSegStates = new int[pathSegCount];
        int[] pathSegColors = new int[pathSegCount];
        int[] pathStopColors = new int[trainRouteSize];

        // 1. Zakladni vyplneni segmentu podle zadaneho useku
        for (int i = 0; i < pathSegCount; i++) {
            // Segments inside the section run from from up to but not including to. With from 2
            // and to 5, segments 2, 3 and 4 are dark and all others are light.
            int state = (i >= from && i < to) ? 2 : 1; // 2 = tmave uvnitr, 1 = svetle mimo
            pathSegStates[i] = state;
            pathSegColors[i] = (state == 2) ? normalSegColor : lightSegColor;
        }

        // 2. Zvyrazni zastavky zadaneho useku (from-to)
        for (int i = 0; i < trainRouteSize; i++) {
            // Stops include both ends, so with from 2 and to 5, stops 2 to 5 are dark.
            pathStopColors[i] = (i >= from && i <= to) ? normalSegColor : lightSegColor;
        }

        // 3. Zvyraznenie pre segmenty vyluk
        for (CrwsRestrictions.CrwsRestriction restriction : restrictionList) {
            int s = restriction.getStartIndex();
            int e = restriction.getEndIndex();
            // Only restrictions with 0 ≤ start < end colour segments, and the end is clamped to
            // the segment count. A restriction from 1 to 4 recolours segments 1, 2 and 3.
            if (s >= 0 && e >= 0 && s < e) {
                int segStart = Math.max(0, s);
                int segEnd = Math.min(pathSegCount, e);
                for (int i = segStart; i < segEnd; i++) {
                    // Mimo usek svetla cervena, uvnitr intenzivna cervena
                    pathSegColors[i] = (i >= from && i < to) ? forcedColor : restrictionColor;
                }
            }
        }

        // 4. Stanice v ramci vyluk

        for (int i = 0; i < trainRouteSize; i++) {
            // A stop gets type 1 at a restriction start, type 2 strictly inside one, and type 3 at
            // an end. The first restriction that touches the stop decides its type.
            int type = 0;
            for (CrwsRestrictions.CrwsRestriction r : restrictionList) {
                if (i == r.getStartIndex()) {
                    type = 1;
                    break;
                } else if (i > r.getStartIndex() && i < r.getEndIndex()) {
                    type = 2;
                    break;
                } else if (i == r.getEndIndex()) {
                    boolean isTr = false;
                    for (CrwsRestrictions.CrwsRestriction r2 : restrictionList) {
                        if (r.getEndIndex() == r2.getStartIndex()) {
                            isTr = true;
                            break;
                        }
                    }
                    // An end index that is also the start of another restriction counts as inside
                    // (type 2), so a station between two adjacent restrictions stays red.
                    type = isTr ? 2 : 3;
                    break;
                }
            }
            // Pokud je zastavka v některém omezení (nebo transfer uvnitř), zvýrazni
            if (type == 1 || type == 2) {
                // Only start stops and inside stops turn red; plain end stops (type 3) keep the
                // section colour from step 2.
                pathStopColors[i] = (i >= from && i <= to) ? forcedColor : restrictionColor;
            }
        }

        // Beeper zvýraznění
        if (isWb) {

            // A type 1 or type 5 beeper event paints every stop and segment red, strong inside the
            // section and light outside, replacing steps 1 to 4.
            for (int i = 0; i < trainRouteSize; i++) {
                pathStopColors[i] = (i >= from && i <= to) ? forcedColor : restrictionColor;
            }
            for (int i = 0; i < pathSegCount; i++) {
                pathSegColors[i] = (i >= from && i < to) ? forcedColor : restrictionColor;
            }
        } else {
            // Without such an event, important stops turn red, and a segment turns red only when
            // both of its end stops are important. With the set {3, 4, 7}, only segment 3 is
            // recoloured.
            if (importantStopIndexes != null) {
                for (Integer idx : importantStopIndexes) {
                    if (idx != null && idx >= 0 && idx < trainRouteSize) {
                        pathStopColors[idx] = (idx >= from && idx <= to) ? forcedColor : restrictionColor;
                    }
                }

                // Spoje mezi dvema vyznamnymi stanicemi
                for (int j = 0; j < pathSegCount; j++) {
                    if (importantStopIndexes.contains(j) && importantStopIndexes.contains(j + 1)) {
                        pathSegColors[j] = (j >= from && j < to) ? forcedColor : restrictionColor;
                    }
                }
            }
            // Beeper business povolenie len ako "body"
            if (beeperStopIndexes != null) {
                for (Integer idx : beeperStopIndexes) {
                    if (idx != null && idx >= 0 && idx < trainRouteSize) {
                        // Nezvyraznovat, pokud je to uz mezi vyznamnymi (ty maji prednost)
                        if (importantStopIndexes == null || !importantStopIndexes.contains(idx)) {
                            // Business stops get their own colour unless they are also important;
                            // important stops keep their red.
                            pathStopColors[idx] = ContextCompat.getColor(hostContext, R.color.beeper_stop_business);
                        }
                    }
                }
            }
        }

        // Each stop row receives the incoming segment, the stop dot and the outgoing segment, with
        // their colours, a marker and a link type.
        for (int stopIndex = 0; stopIndex < trainRouteSize; stopIndex++) {
            CrwsTrains.CrwsTrainRouteInfo stopInfo = trainDataInfo.getRoute().get(stopIndex);

            // nextStopInfo holds route[stopIndex-1], the stop before this one, and is null for the
            // first stop.
            CrwsTrains.CrwsTrainRouteInfo nextStopInfo = (stopIndex > 0) ? trainDataInfo.getRoute().get(stopIndex - 1) : null;
            View detailView = inflater.inflate(R.layout.trip_detail_stop, stopsRoot, false);
            PathSegment pathSegment = detailView.findViewById(R.id.path_segment);
            TextView stopText = detailView.findViewById(R.id.txt_stop);
            TextView timeText = detailView.findViewById(R.id.txt_time);

            // A state of 0 marks the missing segment before the first stop and after the last;
            // those ends are drawn in lightSegColor.
            int inState = (stopIndex == 0) ? 0 : pathSegStates[stopIndex - 1];
            int outState = (stopIndex + 1 == trainRouteSize) ? 0 : pathSegStates[stopIndex];

            int inColor = (stopIndex == 0) ? lightSegColor : pathSegColors[stopIndex - 1];
            int midColor = pathStopColors[stopIndex];
            int outColor = (stopIndex + 1 == trainRouteSize) ? lightSegColor : pathSegColors[stopIndex];

            // Stop marker from flags 0x400, 0x800 and 0x1000
            int markerType = 0;
            // Only one marker is chosen, tested in this order: bit 0x400 gives 1, bit 0x800 gives
            // 2, and bit 0x1000 gives 3. A stop with both 0x400 and 0x1000 gets marker 1.
            if ((stopInfo.getFlags() & 0x400) != 0) {
                markerType = 1;
            } else if ((stopInfo.getFlags() & 0x800) != 0) {
                markerType = 2;
            } else if ((stopInfo.getFlags() & 0x1000) != 0) {
                markerType = 3;
            }

            // Transition of flags 0x200/0x100 between the previous and this stop
            boolean stopFlagged = (stopInfo.getFlags() & 0x200) != 0 || (stopInfo.getFlags() & 0x100) != 0;
            boolean prevFlagged = nextStopInfo != null
                    && ((nextStopInfo.getFlags() & 0x200) != 0 || (nextStopInfo.getFlags() & 0x100) != 0);
            int linkType;
            // Compares the 0x100/0x200 bits of this stop and the previous one. The link type is 1
            // when the bits switch on here, 3 when they switch off, 2 while they stay on, and 0
            // while both are off.
            if (stopFlagged && !prevFlagged) {
                linkType = 1;
            } else if (!stopFlagged && prevFlagged) {
                linkType = 3;
            } else if (stopFlagged) {
                linkType = 2;
            } else {
                linkType = 0;
            }

            pathSegment.setState(new PathSegmentState(
                    inState, outState,
                    inColor, midColor, outColor,
                    markerType, linkType,
                    stopIndex
            ));

            StringBuilder time = new StringBuilder();
            if (stopInfo.getOptArrDateTime() != null) {
                if (trainDataInfo.getInfo().isDRT()
                        && nextStopInfo != null && nextStopInfo.getOptDepDateTime() != null) {
                    // For DRT trains the arrival is shown as minutes after the previous stop's
                    // departure. A departure at 10:00 and an arrival at 10:25 give 25, and the
                    // text colour is dimmed.
                    int min = (int) (stopInfo.getOptArrDateTime().getMillis()
                            - nextStopInfo.getOptDepDateTime().getMillis()) / 1000 / 60;
                    time.append(getString(R.string.trip_detail_drt_arrival_time, min));
                    timeText.setTextColor(ContextCompat.getColor(hostContext, R.color.text_secondary_light));
                } else {
                    // The third argument asks for padding only when some stop needs dates and this
                    // stop has no departure time.
                    time.append(TimeFormats.formatTime(stopInfo.getOptArrDateTime(), true, hasDatesDep && stopInfo.getOptDepDateTime() == null));
                }
            }
            if (stopInfo.getOptDepDateTime() != null) {
                if (trainDataInfo.getInfo().isDRT()) {
                    // DRT departures are shown only as an asterisk instead of a clock time.
                    time.append("*");
                    timeText.setTextColor(ContextCompat.getColor(hostContext, R.color.text_secondary_light));
                } else {
                    // The separator is added only after an arrival time, so a departure-only stop
                    // shows a single time.
                    if (time.length() > 0) {
                        time.append(" - ");
                    }
                    time.append(TimeFormats.formatTime(stopInfo.getOptDepDateTime(), false, hasDatesDep));
                }
            }
            // When bit 0x80 is set, the time is struck through in full. In the name, only the
            // first getName().length() characters are struck, so the appended fixed codes stay
            // unmarked.
            if ((stopInfo.getFlags() & 0x80) != 0) {
                SpannableString timeStr = new SpannableString(time.toString());
                timeStr.setSpan(new StrikethroughSpan(), 0, timeStr.length(), 0);
                timeText.setText(timeStr, TextView.BufferType.SPANNABLE);
                SpannableString nameStr = new SpannableString(
                        TrainTextFormatter.appendFixedCodes(hostContext,
                                stopInfo.getStation().getName(),
                                stopInfo.getStation().getFixedCodes(),
                                stopInfo.getFixedCodes(),
                                DisplayMode.DETAILED));
                nameStr.setSpan(new StrikethroughSpan(), 0, stopInfo.getStation().getName().length(), 0);
                stopText.setText(nameStr, TextView.BufferType.SPANNABLE);
            } else {
                timeText.setText(time.toString());
                stopText.setText(TrainTextFormatter.appendFixedCodes(hostContext,
                        stopInfo.getStation().getName(),
                        stopInfo.getStation().getFixedCodes(),
                        stopInfo.getFixedCodes(),
                        DisplayMode.DETAILED));
            }

            stopsRoot.addView(detailView);
        }

        // Runs after all stop rows are added, because it looks up the row view at the found index
        // in stopsRoot.
        showCurrentPosition(trainDataInfo, delayMinutes);
        showDelayInfo(trainInfo, delayMinutes, trainDataInfo.getTimestamp());

        CrwsDelay.CrwsDelayQueryResult queryResult = state.delayResult;
        CrwsDelay.CrwsTrainPositionInfo optPositionInfo = queryResult != null ? queryResult.getInfo() : null;
        // The last-known position row needs exactly one info entry with a non-empty position text.
        if (optPositionInfo != null && optPositionInfo.getInfo().size() == 1 &&
                !TextUtils.isEmpty(optPositionInfo.getInfo().get(0).getPosition())) {
            lastStationDivider.setVisibility(View.VISIBLE);
            lastStationButton.setVisibility(View.VISIBLE);
            lastStationText.setText(optPositionInfo.getInfo().get(0).getPosition());
        } else {
            lastStationDivider.setVisibility(View.GONE);
            lastStationButton.setVisibility(View.GONE);
        }

        OrderingResult optOrderingResult = state.orderingResult;
        // The ordering section appears only when an ordering result with non-empty HTML is stored.
        if (optOrderingResult != null && !TextUtils.isEmpty(optOrderingResult.html)) {
            webViewDivider.setVisibility(View.VISIBLE);
            orderingText.setVisibility(View.VISIBLE);
            // The "^d^" placeholder in the title resource is replaced by the station name from the
            // ordering request.
            String orderingTitle = getString(R.string.trip_detail_ordering).replace("^d^", optOrderingResult.getParam().stationName);
            orderingText.setText(orderingTitle);
            ViewHelpers.resumeAds(orderingWebView, hostContext);
            orderingWebView.setVisibility(View.VISIBLE);
            orderingWebView.getSettings().setJavaScriptEnabled(true);
            // The initial scale is a percentage. At density 2.0 it becomes 200, so the page is
            // laid out at 100% of CSS pixels.
            float scaleFactor = 100 * getResources().getDisplayMetrics().density;
            orderingWebView.setInitialScale((int) scaleFactor);
            orderingWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            orderingWebView.setVerticalScrollbarOverlay(true);
            orderingWebView.setHorizontalScrollbarOverlay(true);
            // Loading with the request base URL lets relative links and resources inside the
            // returned HTML resolve against the ordering server.
            orderingWebView.loadDataWithBaseURL(OrderingParam.getBaseUrl(), optOrderingResult.html, "text/html", "UTF-8", null);
        } else {
            webViewDivider.setVisibility(View.GONE);
            orderingText.setVisibility(View.GONE);
            orderingWebView.setVisibility(View.GONE);
        }

        ArrayList<String> importantRemarks = new ArrayList<>();
        ArrayList<String> notes = new ArrayList<>();
        for (UnmodifiableListIterator<CrwsTrains.CrwsRemarkInfo> it = trainDataInfo.getRemarks().getRemarks().listIterator(0);
             it.hasNext(); ) {
            CrwsTrains.CrwsRemarkInfo remarkInfo = it.next();
            // Remarks with bit 0x10 set go to the important list; the next loop excludes them from
            // the plain notes.
            if ((remarkInfo.getType() & 0x10) != 0) {
                importantRemarks.add(remarkInfo.getText());
            }
        }
        for (UnmodifiableListIterator<CrwsTrains.CrwsRemarkInfo> it = trainDataInfo.getRemarks().getRemarks().listIterator(0);
             it.hasNext(); ) {
            CrwsTrains.CrwsRemarkInfo remarkInfo = it.next();
            // Remarks with none of the bits in 0x11ff are dropped entirely.
            if ((remarkInfo.getType() & 0x11ff) == 0) {
                continue;
            }
            if ((remarkInfo.getType() & 0x10) != 0) {
                continue;
            }
            // For remarks with bit 2, a text such as "A|B" is split into two separate notes, "A"
            // and "B".
            if ((remarkInfo.getType() & 2) != 0
                    && remarkInfo.getText().contains("|")) {
                // Split notes joined with '|'
                String[] carriers = remarkInfo.getText().split("\\|");
                Collections.addAll(notes, carriers);
            } else {
                notes.add(remarkInfo.getText());
            }
        }
        if (!importantRemarks.isEmpty()) {
            importantNotesDivider.setVisibility(View.VISIBLE);
            importantNotesTitle.setVisibility(View.VISIBLE);
            int top = contentRoot.indexOfChild(importantNotesTitle);
            int bottom = contentRoot.indexOfChild(notesDivider);
            // Removes the rows between the important-notes title and notesDivider before adding
            // the new ones; the title and divider themselves stay.
            contentRoot.removeViews(top + 1, bottom - top - 1);
            addRemarkNotes(importantRemarks, true);
        } else {
            importantNotesDivider.setVisibility(View.GONE);
            importantNotesTitle.setVisibility(View.GONE);
        }
        if (!notes.isEmpty()) {
            notesDivider.setVisibility(View.VISIBLE);
            notesTitle.setVisibility(View.VISIBLE);
            int top = contentRoot.indexOfChild(notesTitle);
            // Plain notes run from notesTitle to the end of contentRoot, so everything after the
            // title is replaced.
            int bottom = contentRoot.getChildCount();
            contentRoot.removeViews(top + 1, bottom - top - 1);

            addRemarkNotes(notes, false);

        } else {
            notesDivider.setVisibility(View.GONE);
            notesTitle.setVisibility(View.GONE);
        }

        if (contentRoot.getVisibility() != View.VISIBLE) {
            contentRoot.setVisibility(View.VISIBLE);
            // Visibility is switched on only the first time content appears, and only then is the
            // scroll runnable posted.
            scrollView.post(new TripDetailRunnable(this, 1));
        }
    }

    public final void showCurrentPosition(CrwsTrains.CrwsTrainDataInfo trainDataInfo,
                                          int delayMinutes) {
        // The current time is shifted by the known delay, so a 3-minute delay at 10:00 searches as
        // if it were 10:03.
        DateTime now = new DateTime().plusMinutes(delayMinutes == Integer.MIN_VALUE ? 0 : delayMinutes);
        int searchIndex = -1;
        // find now's index
        for (int i = 0; i < trainDataInfo.getRoute().size(); i++) {
            CrwsTrains.CrwsTrainRouteInfo stopInfo = trainDataInfo.getRoute().get(i);
            // A stop matches when the shifted time is at or after its arrival and before the next
            // stop's arrival. For the last stop, the time must be at or before its departure. The
            // final match wins, so searchIndex ends as the last qualifying stop.
            if (stopInfo.getArrDateTimeValid().getMillis() <= now.getMillis() && (
                    i + 1 >= trainDataInfo.getRoute().size() ?
                            stopInfo.getDepDateTimeValid().getMillis() >= now.getMillis() :
                            trainDataInfo.getRoute().get(i + 1).getArrDateTimeValid().getMillis() > now.getMillis())
            ) {
                searchIndex = i;
            }
        }
        if (searchIndex >= 0) {
            TripDetailPositionListener listener = new TripDetailPositionListener(this, searchIndex, trainDataInfo, now);
            View stopView = stopsRoot.getChildAt(searchIndex);
            // When the row is already laid out, the listener runs at once; otherwise it waits for
            // the next global layout of stopsRoot.
            if (stopView != null && stopView.getHeight() > 0) {
                listener.onGlobalLayout();
            } else {
                DisplayUtils.addOnGlobalLayoutListener(stopsRoot, listener);
            }
        } else {
            // Not found - hide the circle
            currPosCircle.setState(Integer.MIN_VALUE, 0);
        }
    }

    public final void showDelayInfo(CrwsConnections.CrwsConnectionTrainInfo trainInfo, int delayMinutes,
                                    long delayUpdate) {
        // Delay data counts as fresh for 5 minutes (300000 ms) after the trip timestamp.
        boolean isFresh = delayUpdate + 300000L > System.currentTimeMillis();
        String delay = TrainTextFormatter.delayPredictionText(
                hostContext, trainInfo, delayMinutes == Integer.MIN_VALUE ? -1 : delayMinutes,
                "", false, isFresh, globalContext.isDaytime());
        if (!delay.isEmpty()) {
            delayLayout.setVisibility(View.VISIBLE);
            delayText.setVisibility(View.VISIBLE);
            delayText.setText(TrainTextFormatter.htmlToSpanned(hostContext, delay));
            // Check for delay history
            if (trainInfo != null && trainInfo.hasSomethingInDelayHistory()) {
                delayHistoryIcon.setVisibility(View.VISIBLE);
                // mutate() gives this view its own drawable state, so the tint does not spread to
                // other users of the same resource.
                delayHistoryIcon.getDrawable().mutate().setColorFilter(
                        TrainTextFormatter.connectionDelayColor(hostContext, trainInfo, delayMinutes, "", isFresh, globalContext.isDaytime()),
                        PorterDuff.Mode.SRC_IN);
                // The history click handler is attached only when the train has delay history.
                delayLayout.setOnClickListener(new DetailClickListener(this, trainInfo, 6));
            } else {
                delayHistoryIcon.setVisibility(View.GONE);
            }
        } else {
            delayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites each remark from its inline marks into HTML, turns it into a note and makes links
     * inside it clickable.
     */
    public final void addRemarkNotes(ArrayList<String> strings, boolean important) {
        for (int i = 0; i < strings.size(); i++) {
            String remark = strings.get(i);
            // Convert weird ttfont positions
            for (int index = -1; (index = remark.indexOf('{', index + 1)) >= 0; ) {
                int end = remark.indexOf('}', index + 1);
                if (end > index) {
                    // Convert
                    remark = remark.substring(0, index) +
                            "<span class=\"ttfont\">" + TrainTextFormatter.encodeTtFont(remark.substring(index + 1, end)) + "</span>" +
                            remark.substring(end + 1);
                    index = end + 1;
                }
            }
            // Convert parts marked with « »
            for (int index = -1; (index = remark.indexOf('«', index + 1)) >= 0; ) {
                int end = remark.indexOf('»', index + 1);
                if (end > index) {
                    // Convert
                    String replacement = TrainTextFormatter.bold(remark.substring(index + 1, end));
                    remark = remark.substring(0, index) +
                            replacement +
                            remark.substring(end + 1);
                    index = end + 1;
                }
            }
            SpannedString noteText = TrainTextFormatter.htmlToSpanned(
                    hostContext, remark);
            // Important notes are inserted just before notesDivider, so they stay in their
            // section. Other notes are appended at the end of contentRoot.
            DetailNote note = addNote(
                    R.drawable.ic_info_black, noteText,
                    important ? contentRoot.indexOfChild(notesDivider) : contentRoot.getChildCount(),
                    false, null);
            CommonHelpers.applyLinks(mainActivity, hostContext, note);
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory passes the fragment arguments as the default saved state, which lets the
        // view model build its state from them.
        SavedStateViewModelFactory factory = new SavedStateViewModelFactory(
                requireActivity().getApplication(), this, getArguments());
        viewModel = new ViewModelProvider(this, factory).get(TripDetailViewModel.class);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.trip_detail_activity_menu, menu);
        // The legend item is hidden while no result is loaded or the trip has no legends, and
        // invalidateOptionsMenu after a result re-evaluates this.
        if (state.tripResult == null || state.tripResult.getInfo().getLegends().isEmpty()) {
            menu.findItem(R.id.legend).setVisible(false);
        }
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        // Binds every view the other methods use. All of them must exist in the layout, and
        // lastStationText is looked up inside the last-station button.
        View root = inflater.inflate(R.layout.trip_detail_fragment, container, false);

        swipeRefresh = root.findViewById(R.id.swipe_refresh_layout);
        scrollView = root.findViewById(R.id.scroll_view);
        contentRoot = root.findViewById(R.id.root_content);
        vehicleIconText = root.findViewById(R.id.txt_veh_icon);
        vehicleNameText = root.findViewById(R.id.txt_veh_name);
        stopsRoot = root.findViewById(R.id.root_stops);
        currPosCircle = root.findViewById(R.id.curr_pos_circle);
        delayLayout = root.findViewById(R.id.ll_delay);
        delayText = root.findViewById(R.id.txt_delay);
        delayHistoryIcon = root.findViewById(R.id.iv_delay_history_indicator);
        lastStationDivider = root.findViewById(R.id.divider_last_station);
        lastStationButton = root.findViewById(R.id.root_last_station_btn);
        lastStationText = lastStationButton.findViewById(R.id.text);
        trafficRestrictionsDivider = root.findViewById(R.id.divider_traffic_restrictions);
        trafficRestrictionsText = root.findViewById(R.id.txt_traffic_restrictions);
        webViewDivider = root.findViewById(R.id.divider_web_view);
        orderingText = root.findViewById(R.id.txt_web_view);
        orderingWebView = root.findViewById(R.id.web_view);
        importantNotesDivider = root.findViewById(R.id.divider_important_notes);
        importantNotesTitle = root.findViewById(R.id.txt_important_notes);
        notesDivider = root.findViewById(R.id.divider_notes);
        notesTitle = root.findViewById(R.id.txt_notes);

        return root;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Reset title if not part of the main activity tab
        if (mainActivity == null && getActivity() != null && originalTitle != null
                && !(getActivity() instanceof JourneyMapActivity)) {
            // Restores the title only under the same condition under which onViewCreated saved it.
            getActivity().setTitle(originalTitle);
        }

        // Show again if hidden
        if (getActivity() instanceof JourneyMapActivity) {
            // When hosted by the journey map, this shows its root content again, leaves detail
            // mode, resets the map title and rebuilds its menu.
            JourneyMapActivity mainActivity = (JourneyMapActivity) getActivity();
            View rootContent = mainActivity.rootContent;
            if (rootContent != null) {
                rootContent.setVisibility(View.VISIBLE);
            }
            mainActivity.inDetailMode = false;
            mainActivity.setTitle(mainActivity.getResources().getString(R.string.journey_map_title));
            mainActivity.supportInvalidateOptionsMenu();
        }
    }


    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.update:
                // A manual update passes fromAuto as false, so failures are shown to the user.
                loadTrainDetail((CrwsTrains.ICrwsGetTripDetailParam) state.param, false);
                globalContext.analyticsTracker.logAction(getScreenTag(), "TrainDetail", "OnTap:Action", "Update");
                return true;
            case R.id.map:
                // Opens the trip map with a serialised JourneyMapState built from a copy of the
                // request with coordinates enabled (cloneWithCoors(true)) and the trip date in
                // milliseconds.
                startActivity(
                        new Intent(hostContext, TripMapActivity.class).putExtra("state_id",
                                serialization.LinkHintSerializer.serialize(new JourneyMapState(
                                        new JourneyMapActivity.JourneyMapActivityParam(
                                                ((CrwsTrains.ICrwsGetTripDetailParam) state.param).cloneWithCoors(true),
                                                true, null), false, null, null, null, state.date.getMillis())))
                );
                globalContext.analyticsTracker.logAction(getScreenTag(), "TrainDetail", "OnTap:Action", "Map");
                return true;
            case R.id.legend:
                // The legend item can still be tapped before the menu refreshes, so the legends
                // are checked again here.
                if (state.tripResult != null && !state.tripResult.getInfo().getLegends().isEmpty()) {
                    LegendDialog.newInstance(new LegendDialog.LegendDialogParam(state.tripResult.getInfo().getLegends(), null))
                            .show(requireActivity().getSupportFragmentManager(), "cz.aldetor.cpsk.dialog.LegendDialog");
                    globalContext.analyticsTracker.logAction(getScreenTag(), "TrainDetail", "OnTap:Action", "Legend");
                }
                return true;
            case R.id.share:
                // Builds plain share text: the long name, an empty line, then one "station: times"
                // line per stop, followed by the delay and restrictions when known.
                if (state.tripResult != null) {
                    CrwsTrains.CrwsTrainDataInfo trainDataInfo = state.tripResult.getInfo();

                    StringBuilder sb = new StringBuilder();
                    sb.append(trainDataInfo.getLongName()).append("\n");

                    for (int i = 0; i < trainDataInfo.getRoute().size(); i++) {
                        CrwsTrains.CrwsTrainRouteInfo stopInfo = trainDataInfo.getRoute().get(i);
                        CrwsTrains.CrwsTrainRouteInfo prevInfo = i > 0 ? trainDataInfo.getRoute().get(i - 1) : null;
                        sb.append("\n").append(stopInfo.getStation().getName()).append(": ");
                        if (stopInfo.getOptArrDateTime() != null) {
                            if (trainDataInfo.getInfo().isDRT()
                                    && prevInfo != null && prevInfo.getOptDepDateTime() != null) {
                                // The DRT arrival is shared as minutes after the previous
                                // departure, as on screen.
                                int min = (int) (stopInfo.getOptArrDateTime().getMillis() - prevInfo.getOptDepDateTime().getMillis()) / 1000 / 60;
                                sb.append(getString(R.string.trip_detail_drt_arrival_time, min));
                            } else {
                                // Ignore padding
                                sb.append(TimeFormats.formatTime(stopInfo.getArrDateTimeValid(), true, false));
                                if (stopInfo.getOptDepDateTime() != null) {
                                    sb.append(" - ").append(TimeFormats.formatTime(stopInfo.getDepDateTimeValid(), false, false));
                                }
                            }
                        } else if (stopInfo.getOptDepDateTime() != null) {
                            if (trainDataInfo.getInfo().isDRT()) {
                                sb.append("*");
                            } else {
                                // Ignore padding
                                sb.append(TimeFormats.formatTime(stopInfo.getDepDateTimeValid(), false, false));
                            }
                        }
                    }
                    CrwsDelay.CrwsDelayQueryResult queryResult = state.delayResult;
                    CrwsDelay.CrwsTrainPositionInfo optPositionInfo = queryResult != null ? queryResult.getInfo() : null;
                    // The delay is shared only with exactly one info entry and an integer delay. A
                    // negative delay is passed as 0.
                    if (optPositionInfo != null && optPositionInfo.getInfo().size() == 1) {

                        String delayStr = optPositionInfo.getInfo().get(0).getDelay();
                        try {
                            int delayMinute = Integer.parseInt(delayStr);
                            String delay = TrainTextFormatter.htmlToSpanned(hostContext, TrainTextFormatter.delayPredictionText(
                                    hostContext, null, Math.max(0, delayMinute),
                                    "", false, false, globalContext.isDaytime())).toString();
                            if (delay.length() > 0) {
                                sb.append("\n\n").append(delay);
                            }
                        } catch (NumberFormatException e) {
                            e.getMessage();
                        }

                    }

                    if (trainDataInfo.getRestrictions().size() > 0) {
                        sb.append("\n\n");
                        sb.append(AppUtils.buildRestrictionsText(hostContext, trainDataInfo.getRestrictions()));
                    }

                    ShareDialogActivity.ShareDialogActivityParam param = new ShareDialogActivity.ShareDialogActivityParam(
                            trainDataInfo.getLongName(), sb.toString(),
                            null,
                            "TrainDetail",
                            null,
                            ShareLinks.build(
                                    ProducerUtils.isCpskPackage(hostContext) ? PrimaryShareHost.INSTANCE : SecondaryShareHost.INSTANCE,
                                    ((CrwsTrains.ICrwsGetTripDetailParam) state.param).getCombId(),
                                    ((CrwsTrains.ICrwsGetTripDetailParam) (state.tripResult != null && state.tripResult.getParam() != null ? state.tripResult.getParam() : state.param)).getCombId(),
                                    state.shareData));

                    Intent intent = new Intent(hostContext, ShareDialogActivity.class).putExtra("ShareDialogActivity", param);
                    startActivity(intent);
                    globalContext.analyticsTracker.logAction(getScreenTag(), "TrainDetail", "OnTap:Action", "Share");
                    return true;
                }
                // Without a trip result the share item does nothing, yet the method still reports
                // the item as handled.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onTaskCompleted(String tag, TaskResult result, Bundle extraData) {
        // The trip batch returns results in the order they were added: the trip result at index 0
        // and the optional delay result at index 1.
        if (tag.equals("TASK_GET_TRAIN")) {
            if (result.isValidResult()) {
                TaskCommon.BatchTaskResult optBatchResult = (TaskCommon.BatchTaskResult) result;
                CrwsTrains.ICrwsGetTripDetailResult trainResult = (CrwsTrains.ICrwsGetTripDetailResult) optBatchResult.getResults().get(0);
                if (trainResult.isValidResult()) {
                    // The delay result is used only when it exists, has the right type and is
                    // valid. Otherwise it becomes null and the trip is still shown.
                    CrwsDelay.CrwsDelayQueryResult delayResult = optBatchResult.getResults().size() > 1 &&
                            optBatchResult.getResults().get(1) instanceof CrwsDelay.CrwsDelayQueryResult &&
                            ((TaskResult) optBatchResult.getResults().get(1)).isValidResult() ?
                            (CrwsDelay.CrwsDelayQueryResult) optBatchResult.getResults().get(1) : null;

                    CrwsTrains.CrwsTrainInfo trainInfo = trainResult.getInfo().getInfo();

                    // The ordering page is requested only when the train type derived from its id
                    // is 1 and its first number is all digits.
                    boolean isNightTrain = CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(trainInfo.getId()) == 1;
                    boolean isVlak =
                            TextUtils.isDigitsOnly(trainInfo.getNum1());
                    if (isNightTrain && isVlak) {
                        int orderingStopFirst;
                        // For arrival searches, the stop before to is used when it is a Czech
                        // station. With to at 5 and stop 4 a Czech station, the ordering is
                        // requested for stop 4; otherwise to itself is used.
                        if (((CrwsTrains.ICrwsGetTripDetailParam) state.param).getIsArr()) {
                            if (trainResult.getTo() > 0 &&
                                    trainResult.getInfo().getRoute().get(trainResult.getTo() - 1).getStation().isCzechStation()) {
                                orderingStopFirst = trainResult.getTo() - 1;
                            } else {
                                orderingStopFirst = trainResult.getTo();
                            }
                        } else {
                            orderingStopFirst = trainResult.getFrom();
                        }

                        // The ordering request runs only for a Czech station. The trip and delay
                        // results travel in the extras and are written to state only when the
                        // ordering task completes, so the screen updates once.
                        if (trainResult.getInfo().getRoute().get(orderingStopFirst).getStation().isCzechStation()) {
                            String to = trainResult.getInfo().getRoute().get(orderingStopFirst).getStation().getName();
                            String trainNum1 = trainInfo.getNum1();
                            DateTime depDate = trainResult.getInfo().getRoute().get(orderingStopFirst).getDepDateTimeValid();
                            // Only the calendar day of the departure is sent, taken as midnight in
                            // the same chronology.
                            OrderingParam param = new OrderingParam(to, trainNum1, new DateMidnight(depDate.getMillis(), depDate.getChronology()));
                            Bundle extra = new Bundle();
                            extra.putParcelable("trainResult", trainResult);
                            extra.putParcelable("optDelayResult", delayResult);
                            extra.putBoolean("automaticRefresh", extraData.getBoolean("automaticRefresh"));
                            taskFragment.executeTask("TASK_GET_ORDERING", param, extra, true, taskKey);
                        } else {
                            // Without an ordering request the results are applied at once, and any
                            // older ordering page is dropped.
                            state.tripResult = trainResult;
                            state.delayResult = delayResult;
                            state.orderingResult = null;
                            showTrainInfo(state.connectionTrainInfo);
                            requireActivity().invalidateOptionsMenu();
                        }
                    } else {
                        state.tripResult = trainResult;
                        state.delayResult = delayResult;
                        state.orderingResult = null;
                        showTrainInfo(state.connectionTrainInfo);
                        requireActivity().invalidateOptionsMenu();
                    }

                } else {
                    // Invalid result
                    // Stop showing running indicator
                    swipeRefresh.setRefreshing(false);
                    // Error visible only if this is not automatic refresh
                    if (!extraData.getBoolean("automaticRefresh")) {
                        // Errors 22 and 1003 open the released-connection dialog, and error 17
                        // shows the wrong-comb-id message. Other errors show a toast when data is
                        // already displayed, and a full message with a toolbar refresh when it is
                        // not.
                        if (trainResult.getError().getId() == 22 || trainResult.getError().getId() == 1003) {
                            // Connection released
                            ConnectionReleasedDialog releasedDialog = new ConnectionReleasedDialog();
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            ft.add(releasedDialog, ConnectionReleasedDialog.TAG);
                            // commitAllowingStateLoss lets the dialog be added even after the
                            // activity has saved its state, where commit would throw.
                            ft.commitAllowingStateLoss();
                        } else if (trainResult.getError().getId() == 17) {
                            showResMessage(R.string.trip_detail_wrong_combid, 0);
                            refreshToolbar();
                        } else {
                            if (state.tripResult != null) {
                                trainResult.getError().showToast(globalContext);
                            } else {
                                showResMessage(R.string.err_connection_error_communication, 0);
                                refreshToolbar();
                            }
                        }
                    }
                }
            } else {
                // Stop showing running indicator
                swipeRefresh.setRefreshing(false);
                // Error visible only if this is not automatic refresh
                if (!extraData.getBoolean("automaticRefresh")) {
                    // Handles a failed batch with the same error-id rules, using the batch
                    // result's error instead of the trip result's.
                    if (result.getError().getId() == 22 || result.getError().getId() == 1003) {
                        // Stop showing running indicator
                        swipeRefresh.setRefreshing(false);
                        // Connection released
                        ConnectionReleasedDialog releasedDialog = new ConnectionReleasedDialog();
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.add(releasedDialog, ConnectionReleasedDialog.TAG);
                        ft.commitAllowingStateLoss();
                    } else if (result.getError().getId() == 17) {
                        showResMessage(R.string.trip_detail_wrong_combid, 0);
                        refreshToolbar();
                    } else {
                        if (state.tripResult != null) {
                            // Stop showing running indicator
                            swipeRefresh.setRefreshing(false);
                            // Possible connection error
                            showCharMessage(result.getError().getMsg(globalContext), 0);
                        } else {
                            showResMessage(R.string.err_connection_error_communication, 0);
                            refreshToolbar();
                        }
                    }
                }
            }
        } else if (tag.equals("TASK_GET_ORDERING")) {
            // The parked trip and delay results are applied whatever the ordering outcome, so a
            // failed ordering still shows the trip without the page.
            state.tripResult = extraData.getParcelable("trainResult");
            state.delayResult = extraData.getParcelable("optDelayResult");
            if (result.isValidResult()) {
                state.orderingResult = (OrderingResult) result;
            } else if (!extraData.getBoolean("automaticRefresh")) {
                // Just show info about failed ordering
                showCharMessage(result.getError().getMsg(globalContext), 1);
            }
            showTrainInfo(state.connectionTrainInfo);
            requireActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // taskKey and taskFragment must be set before loadTrainDetail or showTrainInfo, which both
        // query the task fragment.
        this.taskKey = TaskFragment.createTaskOwnerId(this);
        this.taskFragment = ((BaseActivity) requireActivity()).getTaskFragment();

        globalContext = BaseTaskHost.instance;

        if (mainActivity == null && getActivity() != null && !(getActivity() instanceof JourneyMapActivity)) {
            originalTitle = getActivity().getTitle();
            getActivity().setTitle(R.string.trip_detail_title);
        }

        // The state comes from the view model created in onCreate. Without it the method stops
        // early, and no listeners, load or menu are set up.
        state = (TripDetailState) viewModel.savedState;
        if (state == null) {
            // This should not happen
            CommonUtils.reportError("TripDetailFragment", "Could not restore state. ViewModel returned null.");
            refreshToolbar();
            return;
        }

        swipeRefresh.setOnRefreshListener(new FragmentCallbacks(this, 4));
        lastStationButton.setOnClickListener(new ActionClickListener(this, 2));


        // Posted so it runs after the scroll view has been laid out.
        scrollView.post(new TripDetailRunnable(this, 0));

        // The first load runs only when no result has been saved, so a recreated fragment reuses
        // the stored trip.
        if (state.tripResult == null) {
            loadTrainDetail((CrwsTrains.ICrwsGetTripDetailParam) state.param, false);
            DisplayUtils.addOnGlobalLayoutListener(swipeRefresh, new TripDetailLayoutListener(this));
        }
        // Called even without a result, so the content stays hidden until the task completes.
        showTrainInfo(state.connectionTrainInfo);

        setHasOptionsMenu(true);
    }

    /**
     * Parameters of the ordering page request: station name, train number and departure day. The
     * class builds the GET request, wraps the response body as HTML, and serialises its three
     * fields in the same order as the parcel constructor reads them.
     */
    public static class OrderingParam extends WsTextParam implements ApiBase.IApiParcelable, WsBase.WsParamApi {


        public static final ApiCreator CREATOR = new OrderingParamCreator();

        public static final String BASE_URL = "https://ordering.example";
        /**
         * This mutable copy is what requests and the web view base URL use; setBaseUrl changes it
         * for every later request.
         */
        public static String baseUrl = "https://ordering.example";


        public final String stationName;
        public final String trainNum1;

        public final DateMidnight depDate;

        /**
         * Reads the fields in the order save writes them: station, train number, then date.
         */
        public OrderingParam(ParcelReader jj) {
            stationName = jj.readString();
            trainNum1 = jj.readString();
            depDate = jj.readDateMidnight();
        }

        public OrderingParam(String stationName, String trainNum1, DateMidnight depDate) {
            this.stationName = stationName;
            this.trainNum1 = trainNum1;
            this.depDate = depDate;
        }

        public static String getBaseUrl() {
            return baseUrl;
        }

        public static void setBaseUrl(String baseUrl) {
            OrderingParam.baseUrl = baseUrl;
        }

        @Override
        public boolean canCancelWhileDownloading() {
            return false;
        }

        @Override
        public HttpRequest createRequest(Task2 jspc, TaskContext taskContext) {
            // Builds the base URL, then the path "api.aspx" and the query s=station, t=train
            // number, date in dd.MM.yyyy form (for example 05.03.2024) and format=touch. A null
            // base URL falls back to the default host.
            Uri.Builder builder = Uri.parse(baseUrl != null ? baseUrl : "https://ordering.example").buildUpon()
                    .appendPath("api.aspx")
                    .appendQueryParameter("s", stationName)
                    .appendQueryParameter("t", trainNum1)
                    .appendQueryParameter("date", depDate.toString("dd.MM.yyyy"))
                    .appendQueryParameter("format", "touch");
            // Requires jspc to be an AppSession. English adds lng=E and Slovak adds lng=S, while
            // any other language code omits the parameter.
            switch (((AppSession) jspc).getLanguageCode()) {
                // In English
                case "en":
                    builder.appendQueryParameter("lng", "E");
                    break;
                case "sk":
                    // In Slovak
                    builder.appendQueryParameter("lng", "S");
                    break;
                default:
                    // Other languages do not add lng
                    break;
            }

            return new HttpRequest("GET", builder.build().toString());
        }

        @Override
        public OrderingResult createResult(Task2 jspc, TaskContext taskContext, String body) {
            // The raw response body becomes the HTML of a successful result.
            return new OrderingResult(this, TaskErrors.BaseError.ERR_OK, body);
        }

        @Override
        public OrderingResult createErrorResult(Task2 jspc, TaskContext taskContext, TaskErrors.ITaskError error) {
            // Error results carry no HTML, which showTrainInfo treats as no ordering page.
            return new OrderingResult(this, error, null);
        }

        @Override
        public int getRetries(Task2 jspc, TaskContext taskContext) {
            // Gives the request one retry.
            return 1;
        }

        @Override
        public boolean canUseGzip(Task2 jspc, TaskContext taskContext) {
            return true;
        }

        @Override
        public String getHttpMethod() {
            return "GET";
        }

        @Override
        public void save(ApiDataOutput saver, int flags) {
            saver.write(stationName);
            saver.write(trainNum1);
            saver.write(depDate);
        }

        @Override
        public int describeContents() {
            return 1;
        }

        @Override
        public void writeToParcel(@NonNull Parcel p1, int p2) {
            ApiBase.ApiParcelable.baseWriteToParcel(this, p1, p2);
        }


        @Override
        public String getSerialExecutionKey(Task2 jspc) {
            // Uses the same serial execution key as CrwsBase.CrwsRequest, so the task framework
            // groups these requests under one key.
            return CrwsBase.CrwsRequest.SERIAL_EXECUTION_KEY;
        }


    }

    /**
     * Result of the ordering request: the HTML page plus the elapsed-realtime stamp taken when the
     * result was created. The stamp decides how long the task framework may reuse the cached
     * result.
     */
    public static class OrderingResult extends WsBase.WsResult<OrderingParam> implements ApiBase.IApiParcelable {


        public static final ApiCreator CREATOR = new OrderingResultCreator();

        /**
         * Taken from the monotonic clock, so the cache age is not affected by changes to the wall
         * clock.
         */
        private final long elapsedRealtime;

        public final String html;

        /**
         * Mirrors save: param, named error, time stamp, then the HTML only when the result is
         * valid.
         */
        public OrderingResult(ParcelReader jj) {
            super((OrderingParam) jj.readObject(OrderingParam.CREATOR),
                    (TaskErrors.ITaskError) jj.readParcelableWithName());
            elapsedRealtime = jj.readLong();
            if (isValidResult()) {
                html = jj.readString();
            } else {
                html = null;
            }
        }

        public OrderingResult(OrderingParam param, TaskErrors.ITaskError error, String html) {
            super(param, error);
            // The stamp is taken at creation time, so cache age counts from the moment the
            // response was turned into a result.
            elapsedRealtime = SystemClock.elapsedRealtime();
            this.html = html;
        }

        @Override
        public boolean canUseCachedResultNow() {
            // A cached result can be reused for 60 seconds. abs also limits reuse of a stamp read
            // back from a parcel written before a reboot, when the clock was at a different value.
            return Math.abs(SystemClock.elapsedRealtime() - elapsedRealtime) < 60 * 1000L;
        }

        @Override
        public int describeContents() {
            return 1;
        }

        @Override
        public boolean isCacheableResult() {
            // Only results without an error are cached.
            return getError().isOk();
        }

        @Override
        public void save(ApiDataOutput saver, int flags) {
            // The write order must stay in step with the parcel constructor, and the HTML is
            // written only for valid results.
            saver.write(getParam(), flags);
            saver.writeWithName(getError(), flags);
            saver.write(elapsedRealtime);
            if (isValidResult()) {
                saver.write(html);
            }
        }

        @Override
        public void writeToParcel(@NonNull Parcel p1, int p2) {
            ApiBase.ApiParcelable.baseWriteToParcel(this, p1, p2);
        }


    }

}
