/*
 * Shows the journeys of one search as a list and runs the work around it: loading earlier and
 * later pages, re-running the search, asking for ticket prices, and starting a purchase. The
 * search and its first page arrive in the arguments as FjResultActivityParam. onCreate copies them
 * into viewModelState, and updateJourneys turns that state's journey list into adapter items.
 * Tasks this fragment starts run through the activity's TaskFragment under taskTag, and their
 * results come back to onTaskCompleted, which dispatches on the tag and passes unknown tags to the
 * CheckoutController. Prices are kept in priceOffers by connection id, and connections still to be
 * priced wait in pendingBuyQueue, with only one price task running at a time; views and
 * taskFragment exist only after onViewCreated.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import androidx.core.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import org.joda.time.Interval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.fragment.MainFragment;
import app.state.FjResultState;
import app.ui.CheckoutCallbacks;
import app.ui.CheckoutController;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.ActivityTask;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.db.CommonDb.Ticket;
import cz.aldetor.cpsk.db.FjParamsDb.FjParam;
import cz.aldetor.cpsk.dialog.CannotBuyTicketYetDialog;
import cz.aldetor.cpsk.dialog.ConnectionReleasedDialog;
import cz.aldetor.cpsk.dialog.RetryDialogListener;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskFragment;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;
import cz.welnorex.ads.presentation.ui.IAdStateListener;

/**
 * The list of journeys found by a search of the Journeys form: pages of earlier connections
 * (pull to refresh) and later ones (scrolling to the end), ticket prices on the buy buttons, and
 * a row that opens the journey's detail.
 */
public class FjResultFragment extends MainFragment implements TaskCompletionListener, CheckoutCallbacks, RetryDialogListener
{
	public static final int ZERO_VALUE = 0;
	/** An ad row is put after this many journeys. */
	public static final int AD_ITEM_INDEX = 3;

	public AppSession globalContext;
	public Context context;
	public BaseActivity activity;
	public TaskFragment taskFragment;
	public String taskTag;
	public DialogsFragment dialogsFragment;

	public FjResultActivityParam activityParam;
	public FjResultState viewModelState;
	public boolean isFromHistory;
	public boolean isBackTrip;
	public Ticket ticket;
	public String combId;
	/**
	 * Handle of the current search result, taken from the first page and replaced after each
	 * reload; price requests and the back-trip basket refer to connections through it.
	 */
	public int connHandle;
	/**
	 * Null unless the timetable data file knows combId, so later code only has to check for null
	 * before reading its timetable info.
	 */
	public CppDataFile ttData;
	public Interval dateTimeRange;
	public int currency;

	public SwipeRefreshLayout refreshLayout;
	public CustomListView journeyList;
	public FjResultAdapter journeyAdapter;
	public FjResultJourney.FjResultJourneyViewCache viewCache;
	public AppSession journeyViewHelper;
	public boolean journeyViewFlag;
	/** Trip rows show the plain row instead of the pager of alternative trains. */
	public boolean pagerDisabled;
	public TypedValue primaryColorValue = new TypedValue();
	public TypedValue clickEffectValue = new TypedValue();
	public MessageBar messageBar;

	public LinearLayout adContainer;
	public cz.welnorex.ads.presentation.ui.AdView welnorexAdView;
	public AdView bannerAdView;
	public IAdStateListener adParams;

	/** Offers of prices by connection id, and the queue of connections still to be priced. */
	public HashMap<Object, Object> priceOffers = new HashMap<>();
	/**
	 * First in, first out: sendNextPriceRequest polls the head, and queueBuyPrices adds only
	 * connections that are neither priced nor already queued.
	 */
	public LinkedList<CrwsConnectionInfo> pendingBuyQueue = new LinkedList<>();
	/**
	 * The connection whose price task is running; null when none runs or the task was cancelled,
	 * in which case a late result is not stored.
	 */
	public CrwsConnectionInfo priceRequestConn;
	/**
	 * The journey the user asked to buy, kept across a failed price request so the cannot-buy
	 * dialog's Try again can price it again ahead of the queue.
	 */
	public CrwsConnectionInfo pendingBuyConnection;
	public boolean buyPending;
	/**
	 * The ticket a direct purchase is built on: the given ticket on the way back, otherwise a new
	 * one made by buyDirectly.
	 */
	public Ticket pendingTicket;
	public CheckoutController priceRequestController;

	public boolean isDirty;
	public long lastScrollTime;
	public boolean hasPendingRefresh;
	public Handler scrollHandler;
	/**
	 * Bound to the main looper, so refreshRunnable always runs on the UI thread, where it may
	 * touch the views.
	 */
	public Handler fragmentHandler = new Handler(Looper.getMainLooper());
	public Runnable refreshRunnable;
	/**
	 * Both stay -1 until a leg of a row is swiped to another train.
	 */
	public int selectedConnId = -1;
	public int selectedTripIndex = -1;
	/** The minute tick: the rows' delays and Buy, registered while the results are shown. */
	public final ActivityTask timeTicker = new ActivityTask(this, 6);

	/**
	 * The argument keys here must match those read in onCreate; the ticket may be null, and when
	 * isForBackTicket is true it becomes pendingTicket.
	 */
	public static FjResultFragment newInstance(FjResultActivityParam activityParam, boolean fromHistory, boolean isForBackTicket, Ticket ticket)
	{
		Bundle args = new Bundle();
		args.putParcelable(FjResultActivityParam.class.getName(), activityParam);
		args.putBoolean("fromHistory", fromHistory);
		args.putBoolean("isForBackTicket", isForBackTicket);
		args.putParcelable(Ticket.class.getName(), ticket);
		FjResultFragment fragment = new FjResultFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getScreenTag()
	{
		return "ConnectionsResults";
	}

	/** Up is shown, as on the trip detail. */
	@Override
	public boolean isFdResult()
	{
		return true;
	}

	@Override
	public int getTitleRes()
	{
		return R.string.title_journeys;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		globalContext = (AppSession) BaseTaskHost.instance;
		Bundle args = requireArguments();
		activityParam = args.getParcelable(FjResultActivityParam.class.getName());
		isFromHistory = args.getBoolean("fromHistory");
		isBackTrip = args.getBoolean("isForBackTicket");
		ticket = args.getParcelable(Ticket.class.getName());
		// The way back is bought onto the ticket of the way there
		if (isBackTrip)
			pendingTicket = ticket;
		// A saved param wins over the argument because after a reload it carries the newer
		// results, which onSaveInstanceState stored.
		FjResultActivityParam restored = savedInstanceState != null ? (FjResultActivityParam) savedInstanceState.getParcelable(FjResultActivityParam.class.getName()) : null;
		if (restored != null)
			activityParam = restored;
		viewModelState = new FjResultState(activityParam, isFromHistory, isBackTrip, ticket, null, true, true, 0, 0, -1, new HashMap<>(), new ArrayList<>(), new ArrayList<>());
		combId = activityParam.fjParam.getCombId();
		CrwsConnections.CrwsSearchConnectionsResult result = activityParam.fjParam.getConnectionResults();
		// Without results, the journey list stays as the state was built and connHandle stays 0,
		// so no page or price can be asked for.
		if (result != null && result.getInfo() != null && result.getInfo().getConnInfo() != null)
		{
			connHandle = result.getInfo().getConnInfo().getHandle();
			viewModelState.setJourneys(new ArrayList<>(result.getInfo().getConnInfo().getConnections()));
			viewModelState.setHasMoreItemsStart(result.getInfo().getConnInfo().getAllowPrev());
			viewModelState.setHasMoreItemsEnd(result.getInfo().getConnInfo().getAllowNext());
		}
		ttData = globalContext.getCppManager().getDataFile();
		if (ttData == null || combId == null || ttData.getTtInfo(combId) == null)
			ttData = null;
		// Created once here so onResume, onPause and resetTimeout post and remove the same
		// instance; removeCallbacks only matches that object.
		refreshRunnable = new Listener(this, 2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fj_result_fragment, container, false);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		journeyList = (CustomListView) view.findViewById(R.id.list_journeys);
		// Snackbars of the bar are anchored at the fragment's root view.
		messageBar = new MessageBar(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		context = requireContext();
		activity = (BaseActivity) requireActivity();
		taskFragment = activity.getTaskFragment();
		// Every task this fragment runs and every containsTask or cancelTask check uses this owner
		// id, so it has to be set before updateJourneys below posts price requests.
		taskTag = TaskFragment.createTaskOwnerId(this);
		dialogsFragment = activity.getDialogsFragment();
		priceRequestController = new CheckoutController(this, globalContext);
		// The resolved theme colours are kept in the TypedValue fields; resolveRefs true follows
		// references to the final value.
		context.getTheme().resolveAttribute(android.R.attr.colorPrimary, primaryColorValue, true);
		context.getTheme().resolveAttribute(android.R.attr.colorControlHighlight, clickEffectValue, true);
		viewCache = new FjResultJourney.FjResultJourneyViewCache(globalContext, context);
		journeyAdapter = new FjResultAdapter(this, journeyList);
		journeyList.setAdapter(journeyAdapter);
		journeyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Ad rows are items too, so only journey rows open the detail.
				Object item = journeyAdapter.getItem(position);
				if (item instanceof ItemJourney)
					openDetail(((ItemJourney) item).conn);
			}
		});
		journeyList.setOnScrollListener(new ScrollAnimationListener(this, 0));
		final ActivityParamCreator2 refresher = new ActivityParamCreator2(this, 0);
		refreshLayout.setOnRefreshListener(refresher);
		// A pull starts only when no trip pager is being dragged and the list has settled.
		refreshLayout.setOnCanStartAnimListener(new SwipeRefreshLayout.OnCanStartAnimListener()
		{
			@Override
			public boolean canStartAnim()
			{
				return refresher.isReady();
			}
		});
		// The state was filled in onCreate; this is the first point where the adapter exists, as
		// updateJourneys does nothing without it.
		updateJourneys(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Scheduled again on every resume and removed in onPause, so refreshRunnable only fires
		// while the fragment is resumed.
		fragmentHandler.postDelayed(refreshRunnable, globalContext.getSettings().getRetryDelay());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		fragmentHandler.removeCallbacks(refreshRunnable);
		if (journeyList != null)
		{
			// The first visible row and its top offset are kept so the list position can be
			// restored later; with no child the offset is 0.
			viewModelState.setFirstVisibleJourneyInd(journeyList.getFirstVisiblePosition());
			View first = journeyList.getChildAt(0);
			viewModelState.setFirstVisibleJourneyOffset(first != null ? first.getTop() : 0);
		}
	}

	@Override
	public void restoreNavigation()
	{
		super.restoreNavigation();
		// Registered here and unregistered in unregister, so the minute tick runs only while the
		// results are the shown screen.
		timeTicker.register(getActivity(), false);
		// Shown again (a swipe opens the detail): a journey put in a row meanwhile asks for its price
		if (journeyList != null)
			journeyList.post(new FjResultRunnable(this, 0));
	}

	@Override
	public void unregister()
	{
		super.unregister();
		timeTicker.unregister(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// activityParam is replaced after each successful reload, so the saved copy holds the
		// latest results.
		outState.putParcelable(FjResultActivityParam.class.getName(), activityParam);
	}

	/**
	 * Shows the journeys of the state in the list, with an ad row after the first few when ads
	 * are allowed; with scrollToStart the list starts at its first row.
	 */
	public void updateJourneys(boolean keepScroll)
	{
		// Called before onViewCreated (or after its views are gone) this does nothing; the state
		// keeps the journeys for later.
		if (journeyAdapter == null)
			return;
		ArrayList<FjResultItem> items = new ArrayList<>();
		ArrayList<CrwsConnectionInfo> journeys = viewModelState.getJourneys();
		if (journeys != null)
		{
			for (int i = 0; i < journeys.size(); i++)
			{
				items.add(new ItemJourney(journeys.get(i)));
				// The ad row comes right after the third journey, only when the settings allow
				// ads: with 5 journeys the items are J0 J1 J2 Ad J3 J4, and adItemInd becomes 3.
				if (i + 1 == AD_ITEM_INDEX && journeys.size() >= AD_ITEM_INDEX && globalContext.getSettings().isUnblocked())
				{
					viewModelState.setAdItemInd(items.size());
					items.add(new ItemAd());
				}
			}
		}
		// The second argument is 0 when keepScroll is set and 1 otherwise.
		journeyAdapter.setItems(items, keepScroll ? 0 : 1);
		// With no later page the footer's loading row is stopped, so scrolling to the end asks for
		// nothing.
		if (!viewModelState.getHasMoreItemsEnd())
			journeyAdapter.stopFooterLoading(true);
		if (keepScroll)
			journeyList.post(new Listener(this, 1));
		// The shown journeys ask for their prices once they are laid out
		journeyList.post(new FjResultRunnable(this, 0));
	}

	/** Searches the same journeys again, keeping the list position. */
	public void reloadJourneys(boolean keepScroll, boolean showProgress)
	{
		// The stored results hold the search parameters; without them there is nothing to run
		// again, so only the refresh spinner is stopped.
		CrwsConnections.CrwsSearchConnectionsResult result = activityParam.fjParam.getConnectionResults();
		if (result == null)
		{
			refreshLayout.setRefreshing(false);
			return;
		}
		refreshLayout.setRefreshing(showProgress);
		// Queued connections belong to the old result and its handle, so they are dropped before
		// the new search starts.
		clearBuyQueue();
		taskFragment.executeTask("TASK_FIND_JOURNEYS", result.getParam(), null, false, taskTag);
	}

	public void openDetail(CrwsConnectionInfo conn)
	{
		if (mainActivity == null)
			return;
		// Null when the journey has not been priced yet; the detail is opened without an offer
		// then.
		EswsBasketOffersInfo offer = (EswsBasketOffersInfo) priceOffers.get(conn.getId());
		FjDetailFragment detail = FjDetailFragment.newInstance(conn.getAuxDesc(), activityParam.fjParam, false, false, isFromHistory, offer, conn);
		// The way back goes to the ticket of the way there; the map pages through these journeys
		detail.requireArguments().putBoolean("isForBackTicket", isBackTrip);
		detail.requireArguments().putParcelable(Ticket.class.getName(), ticket);
		ArrayList<CrwsConnectionInfo> journeys = viewModelState.getJourneys();
		// The map gets a copy of the list, the journey's index in it and both has-more flags; a
		// journey no longer in the list opens without them.
		if (journeys != null && journeys.contains(conn))
			detail.requireArguments().putParcelable(cz.aldetor.cpsk.activity.JourneyMapActivity.JourneyMapConnIdsList.class.getName(), new cz.aldetor.cpsk.activity.JourneyMapActivity.JourneyMapConnIdsList(
					com.google.common.collect.ImmutableList.copyOf(journeys), journeys.indexOf(conn), viewModelState.getHasMoreItemsStart(), viewModelState.getHasMoreItemsEnd()));
		mainActivity.pushFragment(detail);
	}

	/** Puts an updated connection (from the detail) in place of the one with its id. */
	public void replaceConnection(CrwsConnectionInfo connInfo)
	{
		ArrayList<CrwsConnectionInfo> journeys = viewModelState.getJourneys();
		if (connInfo == null || journeys == null)
			return;
		for (int i = 0; i < journeys.size(); i++)
		{
			// Only the first journey with that id is replaced; an id not in the list changes
			// nothing and does not redraw.
			if (journeys.get(i).getId() == connInfo.getId())
			{
				journeys.set(i, connInfo);
				// A price carried by the updated connection goes into priceOffers, so its row and
				// openDetail use it without a new request.
				if (connInfo.getPriceOffer() != null)
					priceOffers.put(connInfo.getId(), connInfo.getPriceOffer());
				updateJourneys(true);
				return;
			}
		}
	}

	public void restoreScroll(int index, int offset, boolean smooth)
	{
		if (journeyList == null)
			return;
		// Smooth scrolling animates to the row; otherwise the list jumps there at once.
		if (smooth)
			journeyList.smoothScrollToPositionFromTop(index, offset);
		else
			journeyList.setSelectionFromTop(index, offset);
	}

	public void loadMoreIfLoading()
	{
		// The footer shows loading while no next-page task runs, so footerRequested is cleared and
		// the list redrawn so the footer can ask again.
		if (journeyAdapter != null && journeyAdapter.footerLoading && !taskFragment.containsTask("TASK_LOAD_NEXT_JOURNEYS", taskTag))
		{
			journeyAdapter.footerRequested = false;
			journeyAdapter.notifyDataSetChanged();
		}
	}

	public void resetTimeout()
	{
		// Removing first keeps a single pending run: the delay restarts from now instead of a
		// second run being added.
		fragmentHandler.removeCallbacks(refreshRunnable);
		fragmentHandler.postDelayed(refreshRunnable, globalContext.getSettings().getRetryDelay());
	}

	/**
	 * A leg swiped to another train: the journey with the train shown is asked for, and its row
	 * then holds that journey.
	 */
	public void updateSelectedTrip(int connId, int tripInd, String auxDesc)
	{
		// The selection is stored even when no request follows, so it always reflects the last
		// swipe.
		selectedConnId = connId;
		selectedTripIndex = tripInd;
		CrwsConnectionInfo conn = findJourney(connId);
		// Train index 0 needs no request; the row already holds that journey. tripInd must be a
		// valid leg index of the journey.
		if (auxDesc == null || conn == null || conn.getTrains().get(tripInd).getSelectedTrainIndex() == 0)
			return;
		// The connection id travels in the extras because the result handler needs to know which
		// row to replace.
		Bundle extras = new Bundle();
		extras.putInt("conn_id", connId);
		taskFragment.executeTask("TASK_MAP_CONNECTION_TRAIN_AUX_DESC", new CrwsConnections.CrwsMapConnectionAuxDescParam(combId, auxDesc, false, false, 1), extras, false, taskTag);
	}

	public CrwsConnectionInfo findJourney(int connId)
	{
		// Returns the first journey with the id, or null; the state's journey list must not be
		// null.
		for (CrwsConnectionInfo conn : viewModelState.getJourneys())
			if (conn.getId() == connId)
				return conn;
		return null;
	}

	/** Puts the journey in the row of the one with the given id; a new journey's price is asked for. */
	public void putJourney(int connId, CrwsConnectionInfo conn)
	{
		ArrayList<CrwsConnectionInfo> journeys = viewModelState.getJourneys();
		// Both callers check that the id is still in the list; for an unknown id indexOf gets
		// null, gives -1 and set throws.
		journeys.set(journeys.indexOf(findJourney(connId)), conn);
		// Adapter items are matched by id as well, because ad rows shift their positions against
		// the journey list.
		for (int i = 0; i < journeyAdapter.items.size(); i++)
			if (journeyAdapter.getItem(i) instanceof ItemJourney && ((ItemJourney) journeyAdapter.getItem(i)).conn.getId() == connId)
				journeyAdapter.items.set(i, new ItemJourney(conn));
		journeyAdapter.notifyDataSetChanged();
		journeyList.post(new FjResultRunnable(this, 0));
	}

	public void showErrorDialog()
	{
		CannotBuyTicketYetDialog.newInstance(getString(R.string.tickets_error_dialog_cant_sell)).show(getChildFragmentManager(), "CannotBuyTicketYetDialog");
	}

	// Prices of the buy buttons

	/** Queues the visible connections whose price is not known yet and asks for the first. */
	public void queueBuyPrices()
	{
		// Only rows laid out on screen are queued; journeys opened from history never ask for
		// prices.
		if (journeyList == null || isFromHistory)
			return;
		for (int i = 0; i < journeyList.getChildCount(); i++)
		{
			View child = journeyList.getChildAt(i);
			if (child instanceof FjResultJourney)
			{
				CrwsConnectionInfo conn = ((FjResultJourney) child).getConnection();
				// Journeys with buy ticket type 0 get no price request.
				if (conn != null && conn.getBuyTicketType() != 0 && !priceOffers.containsKey(conn.getId()) && !pendingBuyQueue.contains(conn))
					pendingBuyQueue.add(conn);
			}
		}
		// If a price task is already running this returns at once, and the queue goes on when that
		// task completes.
		sendNextPriceRequest(false, false, false);
	}

	public void clearBuyQueue()
	{
		pendingBuyQueue.clear();
		// Any messages still pending on the scroll handler are dropped with it.
		if (scrollHandler != null)
		{
			scrollHandler.removeCallbacksAndMessages(null);
			scrollHandler = null;
		}
	}

	public void cancelPriceRequest()
	{
		if (taskFragment != null)
			taskFragment.cancelTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", taskTag);
		// Clearing the connection means a result that still arrives for the cancelled task stores
		// no price.
		priceRequestConn = null;
	}

	/**
	 * Asks for the price of the connection the user wants to buy, else of the next queued one.
	 * With buyAfter the purchase goes on once the price is known.
	 */
	public void sendNextPriceRequest(boolean buyAfter, boolean backTrip, boolean silent)
	{
		// One price task at a time: a second call while one runs leaves the queue untouched.
		if (taskFragment.containsTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", taskTag))
			return;
		// The queue passes over a journey kept for the cannot-buy dialog's Try again
		CrwsConnectionInfo conn = buyAfter && pendingBuyConnection != null ? pendingBuyConnection : pendingBuyQueue.poll();
		// With buyAfter but no journey kept for buying, the queue head is priced instead, and
		// buyPending still becomes true.
		if (conn == null)
			return;
		// Both fields are read and cleared by the TASK_GET_CONNECTION_WITH_PRICE_REQUEST branch of
		// onTaskCompleted.
		buyPending = buyAfter;
		priceRequestConn = conn;
		CppTtInfo ttInfo = ttData != null && combId != null ? ttData.getTtInfo(combId) : null;
		// The last argument is true only when timetable info exists for combId and bit 0x100 of
		// its flags is set.
		CrwsConnections.CrwsGetConnectionWithPriceRequestParam param = new CrwsConnections.CrwsGetConnectionWithPriceRequestParam(combId, connHandle, conn.getId(), false, false, "", ttInfo != null && (ttInfo.getFlags() & 0x100) != 0);
		Bundle extras = new Bundle();
		// The back-trip flag comes back in the result's extras and decides whether a priced
		// journey goes to the way back or to Buy.
		extras.putBoolean("backTrip", backTrip);
		taskFragment.executeTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", param, extras, false, taskTag);
		// The list is redrawn at once so the rows see that a request is running.
		refreshBuyButtons();
	}

	public void refreshBuyButtons()
	{
		if (journeyAdapter != null)
			journeyAdapter.notifyDataSetChanged();
	}

	public void applyPriceOffer(FjResultJourney journey, EswsBasketOffersInfo offers)
	{
		// The row's connection is paired with its offer, so the buy listener gets a connection
		// that carries the price.
		CrwsConnectionInfo conn = new CrwsConnectionInfo(journey.getConnection(), offers);
		// A sellable offer shows its price on the button; otherwise the button shows the failed
		// state, and its click still gives the reason.
		if (offers.getCanBuyTicketEsws(false))
			journey.setBuyBtnPrice(offers, offers.getBuyPartTicketEsws(), context);
		else
			journey.setBuyBtnFailed(context);
		View.OnClickListener buy = buyListener(journey, conn);
		journey.setBuyBtnOnClickListener(buy);
		View btnBuyMore = journey.getBtnBuyMore();
		// Both items of the buy-more popup of an offer the e-shop can't sell go to Buy, which gives the reason
		if (btnBuyMore != null)
			btnBuyMore.setOnClickListener(offers.getCanBuyTicketEsws(false) ? new cz.aldetor.cpsk.activity.ButtonClickListener(this, btnBuyMore, journey, 3)
					: new cz.aldetor.cpsk.activity.ButtonClickListener(this, btnBuyMore, buy, 4));
	}

	/** Buy of a priced row: buys the journey, or gives the e-shop's reason when its offer can't be sold. */
	public View.OnClickListener buyListener(FjResultJourney journey, CrwsConnectionInfo conn)
	{
		// The two FjResultClickListener constructors differ only in argument order: connection
		// first for a sellable offer, row first for one that cannot be sold.
		return conn.getPriceOffer().getCanBuyTicketEsws(false) ? new FjResultClickListener(this, conn, journey) : new FjResultClickListener(this, journey, conn);
	}

	/** The buy-more menu's "direct to payment": buys with the passengers of the settings. */
	public void buyDirectly(FjResultJourney journey)
	{
		// Kept so a failed purchase can be tried again from the cannot-buy dialog.
		pendingBuyConnection = journey.getConnection();
		// The way back is bought onto the ticket of the way there
		if (isBackTrip)
		{
			pendingTicket.setReturnConnection(journey.getConnection());
			new Listener(this, 0).run();
			return;
		}
		// A new ticket holds the journey as its way there, with the names of the search's from and
		// to places.
		pendingTicket = new CommonDb.Ticket();
		pendingTicket.setOutboundConnection(journey.getConnection());
		pendingTicket.setFrom(activityParam.fjParam.getFrom3().getItem().getName());
		pendingTicket.setTo(activityParam.fjParam.getTo2().getItem().getName());
		new Listener(this, 0).run();
	}

	/** The buy-more menu's "add back trip": a search form for the way back. */
	public void onBackTripTicket(FjResultJourney journey)
	{
		// The offer may be null when the journey has not been priced; the way there is then stored
		// without it.
		EswsBasketOffersInfo offer = (EswsBasketOffersInfo) priceOffers.get(journey.getConnection().getId());
		Ticket back = new CommonDb.Ticket();
		back.setOutboundConnection(new CrwsConnectionInfo(journey.getConnection(), offer));
		back.setFrom(activityParam.fjParam.getFrom3().getItem().getName());
		back.setTo(activityParam.fjParam.getTo2().getItem().getName());
		// The basket of both ways asks for the way there by this search's handle
		globalContext.retryCount = connHandle;
		startActivity(cz.aldetor.cpsk.activity.MainActivity.ticketIntent(activity, back, combId));
	}

	@Override
	public void onTaskCompleted(String tag, TaskResult result, Bundle extras)
	{
		// Results can arrive after the fragment is detached; its views and context are not used
		// then.
		if (!isAdded())
			return;
		switch (tag)
		{
			// A reload replaces the whole list: the param is rebuilt with the new results so it is
			// saved, the handle is replaced, and old prices are dropped because they belong to the
			// old result.
			case "TASK_FIND_JOURNEYS":
				refreshLayout.setRefreshing(false);
				if (result.isValidResult())
				{
					CrwsConnections.CrwsSearchConnectionsResult res = (CrwsConnections.CrwsSearchConnectionsResult) result;
					activityParam = new FjResultActivityParam(activityParam.fjParam.withConnectionResults(res));
					connHandle = res.getInfo().getConnInfo().getHandle();
					viewModelState.setJourneys(new ArrayList<>(res.getInfo().getConnInfo().getConnections()));
					viewModelState.setHasMoreItemsEnd(res.getInfo().getConnInfo().getAllowNext());
					priceOffers.clear();
					updateJourneys(true);
				}
				else
					dialogsFragment.showTaskError(globalContext, result, false, cz.aldetor.cpsk.common.CustomApplication.getTextPrimaryColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogButtonColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogBackgroundColor(), cz.aldetor.cpsk.common.CustomApplication.getSecondaryColor());
				break;
			case "TASK_LOAD_NEXT_JOURNEYS":
			case "TASK_LOAD_PREV_JOURNEYS":
			{
				// Both page tasks share this branch; only the direction differs.
				boolean next = tag.equals("TASK_LOAD_NEXT_JOURNEYS");
				refreshLayout.setRefreshing(false);
				journeyAdapter.prevLoading = false;
				journeyAdapter.showPrevProgress = false;
				// A failed later page puts the footer in error mode; a failed earlier page only
				// shows a message.
				if (!result.isValidResult())
				{
					if (next)
					{
						journeyAdapter.errorMode = true;
						journeyAdapter.notifyDataSetChanged();
					}
					else
						showResMessage(R.string.fj_result_no_prev_journeys, 0);
					break;
				}
				CrwsConnections.CrwsConnectionListInfo page = ((CrwsConnections.CrwsGetConnectionsPageResult) result).getInfo();
				// When the state has a list, the page is added to that same list in place;
				// otherwise a new list is started.
				ArrayList<CrwsConnectionInfo> journeys = viewModelState.getJourneys() != null ? viewModelState.getJourneys() : new ArrayList<CrwsConnectionInfo>();
				ArrayList<FjResultItem> added = new ArrayList<>();
				for (CrwsConnectionInfo conn : page.getConnections())
					added.add(new ItemJourney(conn));
				if (next)
				{
					journeys.addAll(page.getConnections());
					// An empty page also ends paging: with allowNext true and 0 connections the
					// flag becomes false and the footer stops, so the list cannot ask again and
					// again.
					viewModelState.setHasMoreItemsEnd(page.getAllowNext() && !page.getConnections().isEmpty());
					journeyAdapter.appendItems(added);
					if (!viewModelState.getHasMoreItemsEnd())
						journeyAdapter.stopFooterLoading(true);
				}
				else
				{
					// Earlier connections go in front, in page order, and the adapter gets them
					// prepended to match.
					journeys.addAll(0, page.getConnections());
					viewModelState.setHasMoreItemsStart(page.getAllowPrev());
					if (page.getConnections().isEmpty())
						showResMessage(R.string.fj_result_no_prev_journeys, 0);
					journeyAdapter.prependItems(added);
				}
				viewModelState.setJourneys(journeys);
				break;
			}
			case "TASK_GET_CONNECTION_WITH_PRICE_REQUEST":
			{
				// Both fields are taken and cleared first so that sendNextPriceRequest at the end
				// can start the next task.
				CrwsConnectionInfo conn = priceRequestConn;
				priceRequestConn = null;
				boolean buy = buyPending;
				buyPending = false;
				CrwsConnectionInfo wanted = pendingBuyConnection;
				// The kept journey is cleared for a buy request and set back below on success or
				// failure, so the dialog's Try again can use it.
				if (buy)
					pendingBuyConnection = null;
				if (result.isValidResult())
				{
					// The price is stored under the id of the connection that was asked for, as
					// priceRequestConn held it, not under the id in the result.
					CrwsConnectionInfo priced = ((CrwsConnections.CrwsGetConnectionWithPriceRequestResult) result).getInfo();
					if (priced != null && priced.getPriceOffer() != null && conn != null)
					{
						priceOffers.put(conn.getId(), priced.getPriceOffer());
						if (buy && wanted != null)
						{
							pendingBuyConnection = wanted;
							// Buying goes on only for a row of that journey still laid out; when
							// it has scrolled away the price is stored but nothing is bought.
							for (int i = 0; i < journeyList.getChildCount(); i++)
							{
								View child = journeyList.getChildAt(i);
								// Asked for by "add back trip", a priced journey the e-shop sells goes on to the way back
								if (child instanceof FjResultJourney && ((FjResultJourney) child).getConnection().getId() == conn.getId() && extras != null && extras.getBoolean("backTrip")
										&& priced.getPriceOffer().getCanBuyTicketEsws(false))
									onBackTripTicket((FjResultJourney) child);
								else if (child instanceof FjResultJourney && ((FjResultJourney) child).getConnection().getId() == conn.getId())
									buyListener((FjResultJourney) child, new CrwsConnectionInfo(conn, priced.getPriceOffer())).onClick(child);
							}
						}
					}
				}
				else if (buy)
				{
					// On failure the journey is kept for Try again before the error is passed on.
					pendingBuyConnection = wanted;
					new DetailClickListener(this, result, 4).onClick(journeyList);
				}
				// The rows are redrawn with the new price or failure, then the next queued
				// connection is asked for; buyAfter is false, so the kept journey is not taken
				// again.
				refreshBuyButtons();
				sendNextPriceRequest(false, false, false);
				break;
			}
			case "TASK_GET_TRAIN_ALTERNATIVES":
				// The leg's earlier and later trains fill the pager of its row
				if (result.isValidResult() && findJourney(extras.getInt("conn_id")) != null)
				{
					// The extras carry the connection id and the leg index; the row's journey is
					// rebuilt with the new train list for that leg.
					CrwsConnectionInfo conn = findJourney(extras.getInt("conn_id"));
					CrwsConnections.CrwsConnectionTrainInfo train = ((CrwsConnections.CrwsGetConnectionTrainAlternativesResult) result).getAlternatives().getTrain();
					// The index of the train the leg already shows is carried over, so the pager
					// stays on that train.
					train.setSelectedTrainIndex(conn.getTrains().get(extras.getInt("trip_ind")).getSelectedTrainIndex());
					putJourney(conn.getId(), conn.cloneWithTrain(extras.getInt("trip_ind"), train));
				}
				break;
			case "TASK_MAP_CONNECTION_TRAIN_AUX_DESC":
				// The row holds the journey with the train it showed: its price and its Buy are that journey's
				if (result.isValidResult() && findJourney(extras.getInt("conn_id")) != null && !((CrwsConnections.CrwsMapConnectionAuxDescResult) result).getInfo().getConnections().isEmpty())
					putJourney(extras.getInt("conn_id"), ((CrwsConnections.CrwsMapConnectionAuxDescResult) result).getInfo().getConnections().get(0));
				else if (!result.isValidResult())
					dialogsFragment.showTaskError(globalContext, result, false, cz.aldetor.cpsk.common.CustomApplication.getTextPrimaryColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogButtonColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogBackgroundColor(), cz.aldetor.cpsk.common.CustomApplication.getSecondaryColor());
				break;
			// Other tags come from the direct-to-payment purchase and are passed to its
			// controller.
			default:
				if (priceRequestController != null)
					priceRequestController.onTaskResult(tag, result);
				break;
		}
	}

	// RetryDialogListener: the cannot-buy dialog of a row

	/** Try again: asks again for the price of the journey the dialog was shown for, and goes on buying it. */
	@Override
	public void onRetryRequested()
	{
		// The running price task is cancelled first, as sendNextPriceRequest would otherwise
		// return without asking.
		cancelPriceRequest();
		sendNextPriceRequest(true, false, false);
	}

	@Override
	public void onDismissed()
	{
		// With no kept journey, the next buyAfter request takes the queue head again.
		pendingBuyConnection = null;
		buyPending = false;
	}

	// CheckoutCallbacks: the "direct to payment" purchase

	@Override
	public TaskFragment getTaskFragment2()
	{
		return taskFragment;
	}

	@Override
	public String getSessionId()
	{
		// The same owner id this fragment's own tasks run under.
		return taskTag;
	}

	@Override
	public Context getContext2()
	{
		return context;
	}

	@Override
	public void showProgress()
	{
		refreshLayout.setRefreshing(true);
	}

	@Override
	public void hideProgress()
	{
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void showPriceError(int handle, Ticket ticket, String message, boolean isBack)
	{
		// Only the message is used; the handle, ticket and direction are not shown.
		CannotBuyTicketYetDialog.newInstance(message).show(getChildFragmentManager(), "CannotBuyTicketYetDialog");
	}

	@Override
	public void showTicketError(String message, Ticket ticket, boolean isBack)
	{
		CannotBuyTicketYetDialog.newInstance(message).show(getChildFragmentManager(), "CannotBuyTicketYetDialog");
	}

	@Override
	public void onTaskFailed(TaskResult result)
	{
		new DetailClickListener(this, result, 4).onClick(journeyList);
	}

	@Override
	public void onSessionExpired()
	{
		// commitAllowingStateLoss lets the dialog be added even after the state was saved, where
		// commit would throw; the dialog may then be lost on restore.
		getChildFragmentManager().beginTransaction().add(new ConnectionReleasedDialog(), ConnectionReleasedDialog.TAG).commitAllowingStateLoss();
	}

	@Override
	public void onOfferReady(EswsBasketOffersInfo offer, String basketId, Ticket ticket, ArrayList passengers, int currencyId)
	{
		// The passengers are copied into an immutable list for the summary screen's parameter.
		TicketSummaryActivity.TicketsSummaryActivityParam param = new TicketSummaryActivity.TicketsSummaryActivityParam(offer, ticket, com.google.common.collect.ImmutableList.copyOf(passengers), basketId);
		startActivity(new Intent(context, TicketSummaryActivity.class).putExtra(TicketSummaryActivity.class.getName(), param));
	}

	/**
	 * A short message at the bottom of the list.
	 */
	public static class MessageBar
	{
		/**
		 * The view the snackbars are made against; its context resolves the colour resources.
		 */
		public final View anchor;

		public MessageBar(View anchor)
		{
			this.anchor = anchor;
		}

		public void showMessage(String text, int backgroundColor, int textColor, int actionColor, int duration)
		{
			// The colours are resources, as CustomApplication gives them for the theme.
			Snackbar bar = Snackbar.make(anchor, text, duration);
			// The colour arguments are resource ids for ContextCompat.getColor, not colour values.
			bar.setBackgroundTint(ContextCompat.getColor(anchor.getContext(), backgroundColor));
			bar.setTextColor(ContextCompat.getColor(anchor.getContext(), textColor));
			bar.setActionTextColor(ContextCompat.getColor(anchor.getContext(), actionColor));
			bar.show();
		}
	}

	public static class ItemJourney extends FjResultItem
	{
		/**
		 * The row's connection; putJourney replaces the whole item rather than changing this
		 * field.
		 */
		public final CrwsConnectionInfo conn;

		public ItemJourney(CrwsConnectionInfo conn)
		{
			this.conn = conn;
		}

		@Override
		public int getItemType()
		{
			// The adapter tells journey rows from ad rows by this type.
			return ITEM_JOURNEY;
		}
	}

	public static class ItemAd extends FjResultItem
	{
		@Override
		public int getItemType()
		{
			return ITEM_AD;
		}
	}

	/**
	 * What the results show: the search with its first page of journeys.
	 */
	public static class FjResultActivityParam extends ApiParcelable
	{
		/**
		 * Used to rebuild the param from a parcel, through the ParcelReader constructor below.
		 */
		public static final ApiCreator CREATOR = new FjResultActivityParamCreator();

		public final FjParam fjParam;

		public FjResultActivityParam(FjParam fjParam)
		{
			this.fjParam = fjParam;
		}

		public FjResultActivityParam(ParcelReader in)
		{
			// Reads back the one field that save writes; a field added to one side must be added
			// to the other in the same order.
			fjParam = (FjParam) in.readObject(FjParam.CREATOR);
		}

		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.write(fjParam, flags);
		}
	}
}
