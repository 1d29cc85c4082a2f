package cz.aldetor.cpsk.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ApiSerializer;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.fragment.MainFragment;
import app.state.JourneyMapState;
import com.google.common.collect.ImmutableList;
import cz.aldetor.cpsk.activity.ActivityTask;
import cz.aldetor.cpsk.activity.AddWatchedJourneyActivity;
import cz.aldetor.cpsk.activity.JourneyMapActivity;
import cz.aldetor.cpsk.activity.ShareDialogActivity;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.crws.TripDescriptor;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.dialog.CannotBuyTicketYetDialog;
import cz.aldetor.cpsk.dialog.ConnectionReleasedDialog;
import cz.aldetor.cpsk.dialog.NotificationRationaleDialog;
import cz.aldetor.cpsk.dialog.RetryDialogListener;
import restrictions.RestrictionIconResolver;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.crws.CrwsRestrictions;
import cz.aldetor.cpsk.db.CommonDb.Ticket;
import cz.aldetor.cpsk.db.FjParamsDb.FjParam;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskFragment;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.view.CustomViewPager;
import cz.aldetor.cpsk.view.FjDetailTrip;
import app.ui.CheckoutCallbacks;
import app.ui.CheckoutController;

/**
 * The detail of one journey: its trains one under another, each in a pager of the train's
 * alternatives (earlier and later trains of the same leg), the transfers between them, and the
 * buy button. Opened from the results list, a watched journey, a notification or a ticket.
 */
public class FjDetailFragment extends MainFragment implements TaskCompletionListener, CheckoutCallbacks, RetryDialogListener
{
	/** The page of a train pager that shows the connection's own train. */
	public static final int CURRENT_PAGE = 7;

	public AppSession globalContext;
	public Context context;
	public BaseActivity activity;
	public BaseActivityWithActionBar baseActivity;
	public TaskFragment taskFragment;
	public String taskTag;
	/** "Watch journey": the notification permission's answer (CacheWriteTask kind 1) and the watch screen's result (kind 0). */
	public ActivityResultLauncher<String> notificationPermissionLauncher;
	public ActivityResultLauncher<Intent> watchLauncher;

	public FjDetailActivityParam activityParam;
	public CrwsConnectionInfo connection;
	public CrwsConnections.CrwsGetConnectionWithPriceRequestParam connParam;
	public JourneyMapActivity.JourneyMapConnIdsList connIdsList;
	public View emissionsButton;
	public EswsBasketOffersInfo priceOffer;
	public Ticket ticket;
	public String combId;
	public boolean returnTrip;
	public boolean fromSavedState;
	public boolean ticketsReady;
	public boolean allowPriceRefresh = true;
	public int currencyCode;
	public long lastUpdateMillis;
	public CheckoutController priceRequester;
	public Runnable pendingPriceAction;

	public ScrollView scrollView;
	public TextView headerLeftText;
	public TextView headerRightText;
	public ViewGroup trainsRoot;
	public View buyButton;
	public View buyMoreButton;
	public ArrayList<FjDetailTrip> trainPagers = new ArrayList<>();
	public HashSet legendColors = new HashSet();

	public SavedState savedState = new SavedState();
	public Handler refreshHandler = new Handler(Looper.getMainLooper());
	public Runnable pollRunnable = new FjDetailActionRunnable(this, 0);
	/** The minute tick: the header, the trains and Buy, registered while the detail is shown. */
	public final ActivityTask timeTicker = new ActivityTask(this, 4);

	public static FjDetailFragment newInstance(String auxDesc, FjParam fjParam, boolean fromNotification, boolean fromTicketsHistory, boolean fromHistory, EswsBasketOffersInfo priceInfo, CrwsConnectionInfo connInfo)
	{
		Bundle args = new Bundle();
		args.putParcelable(FjDetailActivityParam.class.getName(), new FjDetailActivityParam(auxDesc, fjParam, fromNotification, fromTicketsHistory, fromHistory, priceInfo, connInfo));
		FjDetailFragment fragment = new FjDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getScreenTag()
	{
		return "ConnectionDetail";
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
		activityParam = requireArguments().getParcelable(FjDetailActivityParam.class.getName());
		fromSavedState = savedInstanceState != null;
		// The detail's own copy, trains too: a leg swiped here leaves the results' journey as it was
		connection = activityParam.connInfo != null ? CrwsConnectionInfo.CREATOR.read(ApiSerializer.loadFromByteArray(ApiSerializer.saveToByteArray(activityParam.connInfo))) : null;
		priceOffer = activityParam.priceInfo != null ? activityParam.priceInfo : (connection != null ? connection.getPriceOffer() : null);
		combId = activityParam.fjParam != null ? activityParam.fjParam.getCombId() : (connection != null ? connection.getCombId() : globalContext.getSettings().getCombId());
		if (savedInstanceState != null)
			savedState.scrollY = savedInstanceState.getInt("scrollY");
		// A detail opened from the results of a back trip buys the way back to the ticket it holds
		returnTrip = requireArguments().getBoolean("isForBackTicket");
		ticket = requireArguments().getParcelable(Ticket.class.getName());
		connIdsList = requireArguments().getParcelable(JourneyMapActivity.JourneyMapConnIdsList.class.getName());
		// The search's handle: the price request, the other trains and the purchase ask by it
		CrwsConnections.CrwsSearchConnectionsResult search = activityParam.fjParam != null ? activityParam.fjParam.getConnectionResults() : null;
		if (connection != null && search != null && search.getInfo() != null && search.getInfo().getConnInfo() != null)
		{
			cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile file = globalContext.getCppManager().getDataFile();
			cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo ttInfo = file != null && combId != null ? file.getTtInfo(combId) : null;
			connParam = new CrwsConnections.CrwsGetConnectionWithPriceRequestParam(combId, search.getInfo().getConnInfo().getHandle(), connection.getId(), false, false, "",
					ttInfo != null && (ttInfo.getFlags() & 0x100) != 0);
		}
		notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new CacheWriteTask(this, 1));
		watchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CacheWriteTask(this, 0));
		setHasOptionsMenu(true);
	}

	/** Up is shown, as on the trip detail. */
	@Override
	public boolean isFdResult()
	{
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fj_detail_fragment_menu, menu);
		menu.findItem(R.id.map).setVisible(connParam != null);
		menu.findItem(R.id.watch).setVisible(connection != null && activityParam.fjParam != null && !connection.getAuxDesc().isEmpty());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (connection == null)
			return super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.map && connParam != null)
		{
			CrwsConnections.CrwsGetConnectionParam param = new CrwsConnections.CrwsGetConnectionParam(combId, connParam.getHandle(), connection.getId(), false, true, connParam.canShowIdsLine());
			JourneyMapState state = new JourneyMapState(new JourneyMapActivity.JourneyMapActivityParam(param, false, connIdsList), returnTrip, ticket,
					activityParam.fjParam != null ? activityParam.fjParam.getFrom3().getItem().getName() : null, activityParam.fjParam != null ? activityParam.fjParam.getTo2().getItem().getName() : null,
					connection.getDepDateTime().getMillis());
			startActivity(new Intent(context, JourneyMapActivity.class).putExtra("state_id", serialization.LinkHintSerializer.serialize(state)));
			globalContext.analyticsTracker.logAction(getScreenTag(), "ConnectionDetail", "OnTap:Action", "Map");
			return true;
		}
		if (item.getItemId() == R.id.share)
		{
			// The journey's trains, each from its departure to its arrival
			StringBuilder text = new StringBuilder();
			for (CrwsConnectionTrainInfo train : connection.getTrains())
			{
				text.append(text.length() == 0 ? "" : "\n").append(train.getTrainData().getLongName()).append("\n")
						.append(app.ui.TimeFormats.formatTime(train.getDateTime1(), false, false)).append(" ").append(train.getDepStop().getStation().getName()).append(" - ")
						.append(app.ui.TimeFormats.formatTime(train.getDateTime2(), true, false)).append(" ").append(train.getArrStop().getStation().getName());
			}
			String subject = connection.getTrains().get(0).getDepStop().getStation().getName() + " - " + connection.getTrains().get(connection.getTrains().size() - 1).getArrStop().getStation().getName();
			startActivity(new Intent(context, ShareDialogActivity.class).putExtra("ShareDialogActivity",
					new ShareDialogActivity.ShareDialogActivityParam(subject, text.toString(), null, getScreenTag(), null, null)));
			globalContext.analyticsTracker.logAction(getScreenTag(), "ConnectionDetail", "OnTap:Action", "Share");
			return true;
		}
		if (item.getItemId() == R.id.watch)
		{
			// From Android 13 the watch's notifications need the permission: asked for, or explained when refused before
			if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			{
				if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
					new NotificationRationaleDialog().show(getChildFragmentManager(), "NotificationRationaleDialog");
				else
					notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
			else
				onWatchedJourneyAction();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fj_detail_fragment, container, false);
		scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		headerLeftText = (TextView) view.findViewById(R.id.txt_header_left);
		headerRightText = (TextView) view.findViewById(R.id.txt_header_right);
		trainsRoot = (ViewGroup) view.findViewById(R.id.root_trains);
		buyButton = view.findViewById(R.id.btn_buy);
		buyMoreButton = view.findViewById(R.id.btn_buy_more);
		emissionsButton = view.findViewById(R.id.txt_emissions);
		emissionsButton.setOnClickListener(new EventValue(this, 2));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		context = requireContext();
		activity = (BaseActivity) requireActivity();
		if (activity instanceof BaseActivityWithActionBar)
			baseActivity = (BaseActivityWithActionBar) activity;
		taskFragment = activity.getTaskFragment();
		taskTag = TaskFragment.createTaskOwnerId(this);
		priceRequester = new CheckoutController(this, globalContext);
		if (connection != null)
			rebuildViews();
		else if (activityParam.auxDesc != null)
			refreshConnection(true, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// With the automatic refresh off the interval is 0: the poll (which posts itself again)
		// starts only when it is on, as in TripDetailFragment.
		if (globalContext.getSettings().getRefreshInterval() != 0)
			refreshHandler.postDelayed(pollRunnable, globalContext.getSettings().getRefreshInterval());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		refreshHandler.removeCallbacks(pollRunnable);
	}

	@Override
	public void restoreNavigation()
	{
		super.restoreNavigation();
		timeTicker.register(getActivity(), true);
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
		if (scrollView != null)
			outState.putInt("scrollY", scrollView.getScrollY());
	}

	/**
	 * Asks the service for the journey again, by its connection (handle and id) or, without one,
	 * by its description.
	 */
	public void refreshConnection(boolean showProgress, boolean silent)
	{
		String auxDesc = connection != null ? connection.getAuxDesc() : activityParam.auxDesc;
		if (auxDesc == null || taskFragment == null)
			return;
		CrwsConnections.CrwsMapConnectionAuxDescParam param = new CrwsConnections.CrwsMapConnectionAuxDescParam(combId, auxDesc, false, false, 1);
		Bundle extras = new Bundle();
		extras.putBoolean("silent", silent);
		taskFragment.executeTask("TASK_MAP_CONNECTION_AUX_DESC", param, extras, false, taskTag);
	}

	public void replaceConnection(CrwsConnectionInfo conn)
	{
		connection = conn;
		if (conn.getPriceOffer() != null)
			priceOffer = conn.getPriceOffer();
		if (connectionListener != null)
			connectionListener.onConnectionInfo(conn);
		rebuildViews();
	}

	/** The index of the connection's train with the given number leaving the given station. */
	public int findTrainIndex(int trainNum, int stationNum)
	{
		if (connection == null)
			return -1;
		for (int i = 0; i < connection.getTrains().size(); i++)
		{
			CrwsConnectionTrainInfo train = connection.getTrains().get(i);
			if (train.getTrainData().getInfo().getTrain() == trainNum && train.getTrainData().getRoute().get(train.getFrom()).getStation().getStation() == stationNum)
				return i;
		}
		return -1;
	}

	/** Builds a pager for each train of the connection, each showing the train itself first. */
	public void rebuildViews()
	{
		if (trainsRoot == null || connection == null)
			return;
		trainsRoot.removeAllViews();
		trainPagers.clear();
		for (int i = 0; i < connection.getTrains().size(); i++)
		{
			CustomViewPager pager = new CustomViewPager(context);
			pager.setId(View.generateViewId());
			pager.setAdapter(new FjDetailPagerAdapter(this, context, connection.getTrains().get(i), i));
			// The page of the train chosen among its alternatives stays shown
			pager.setCurrentItem(CURRENT_PAGE + connection.getTrains().get(i).getSelectedTrainIndex(), false);
			pager.addOnPageChangeListener(new TrainPageChangeListener(this, pager));
			trainsRoot.addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			CrwsConnectionTrainInfo train = connection.getTrains().get(i);
			// The train's traffic restrictions, each with its description behind a tap
			for (TripDescriptor event : train.getTrainData().getRemarks().getBeeperEvents())
			{
				TextView note = addActionRow(cz.aldetor.cpsk.style.TrainTextFormatter.htmlToSpanned(context, RestrictionIconResolver.resolveText(context, event, false, train.getTrainData().getLongName())));
				if (event.description != null && !event.description.isEmpty())
					note.setOnClickListener(new DetailClickListener(this, event, 1));
			}
			// The train's exclusions and exceptions, each opening its page, as on the train's detail
			for (CrwsRestrictions.CrwsRestriction restriction : train.getTrainData().getRestrictions())
				addActionRow(cz.aldetor.cpsk.style.TrainTextFormatter.htmlToSpanned(context, restriction.getPrefixedSection(globalContext, restriction.getSection())))
						.setOnClickListener(new DefaultPolicy(this, restriction.isFromJmk(), restriction, 0));
			// The transfer to the next train, described on its own screen
			if (i + 1 < connection.getTrains().size() && !train.getFormattedLinkDesc().isEmpty())
			{
				try
				{
					CrwsConnections.CrwsLinkHintInfo hint = new CrwsConnections.CrwsLinkHintInfo(new org.json.JSONObject().put("desc", getString(R.string.transfer)).put("fullDesc", train.getFormattedLinkDesc()));
					addActionRow(getString(R.string.transfer) + ": " + train.getFormattedLinkDesc()).setOnClickListener(new DetailClickListener(this, hint, 2));
				}
				catch (org.json.JSONException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		updateHeader();
		if (buyButton != null)
		{
			// Bought by the search's handle: a journey opened without its search is not for sale here
			buyButton.setVisibility(connection.getBuyTicketType() != 0 && connParam != null ? View.VISIBLE : View.GONE);
			buyMoreButton.setVisibility(buyButton.getVisibility());
			bindBuyButtons();
			// A leg shown on another train (chosen in the results row, too) buys nothing, as after a swipe here
			if (connection.getTrains().stream().anyMatch(train -> train.getSelectedTrainIndex() != 0))
				showBuyDisabled();
		}
		if (savedState.scrollY > 0)
			scrollView.post(new FjDetailActionRunnable(this, 5));
	}

	/** A tappable line under a train of the detail. */
	public TextView addActionRow(CharSequence text)
	{
		TextView row = new TextView(context);
		row.setText(text);
		row.setPadding(24, 8, 24, 8);
		trainsRoot.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * Buy asks for the price first when the journey has none yet; an offer the e-shop can't sell
	 * says why, and so do both items of its buy-more popup. Otherwise the popup buys directly or
	 * adds a return ticket.
	 */
	public void bindBuyButtons()
	{
		// An offer the e-shop can't sell comes without a price handle: it is not asked for again
		if (priceOffer != null && !priceOffer.getCanBuyTicketEsws(returnTrip))
		{
			buyButton.setOnClickListener(new DetailClickListener(this, app.log.CommonUtils.getSellErrorMessage(context, priceOffer.getParts(), priceOffer.getPartsBack()), 3));
			buyMoreButton.setOnClickListener(new DetailClickListener(this, new BuyTicketClickListener(this, new CrwsConnectionInfo(connection, priceOffer), 1), 0));
		}
		else
		{
			buyButton.setOnClickListener(v -> buyWhenPriced());
			buyMoreButton.setOnClickListener(new EventValue(this, 1));
		}
		// The price of an offer the e-shop sells, with the currency of its first part, as its row shows it
		if (buyButton instanceof TextView && priceOffer != null && priceOffer.getCanBuyTicketEsws(returnTrip))
			((TextView) buyButton).setText(getString(R.string.fj_result_buy_ticket) + " " + app.util3.AppUtils.formatPrice(priceOffer.getPrice(),
					!priceOffer.getParts().isEmpty() ? priceOffer.getParts().get(0).getCurrency() : priceOffer.getPartsBack().get(0).getCurrency(), -1, context, true));
	}

	/** Buys the journey with its price offer, asking for the offer first when there is none. */
	public void buyWhenPriced()
	{
		if (priceOffer != null && !priceOffer.priceOfferSkipped())
		{
			new BuyTicketClickListener(this, new CrwsConnectionInfo(connection, priceOffer), 0).onClick(buyButton);
			return;
		}
		pendingPriceAction = () -> new BuyTicketClickListener(this, new CrwsConnectionInfo(connection, priceOffer), 0).onClick(buyButton);
		if (!taskFragment.containsTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", taskTag))
			requestPrice();
	}

	/** The cannot-buy dialog's Try again: asks again for the journey's price and goes on buying it. */
	@Override
	public void onRetryRequested()
	{
		pendingPriceAction = () -> new BuyTicketClickListener(this, new CrwsConnectionInfo(connection, priceOffer), 0).onClick(buyButton);
		if (!taskFragment.containsTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", taskTag))
			requestPrice();
	}

	@Override
	public void onDismissed()
	{
		pendingPriceAction = null;
	}

	/**
	 * The header: departure date and length of the trains shown (each leg's train chosen in its
	 * pager) on the left, the journey's distance on the right.
	 */
	public void updateHeader()
	{
		if (headerLeftText == null || connection == null)
			return;
		CrwsConnectionTrainInfo first = connection.getTrains().get(0).getCurrentTrain();
		CrwsConnectionTrainInfo last = connection.getTrains().get(connection.getTrains().size() - 1).getCurrentTrain();
		// The searched span keeps the journey's own length; another is counted in hours and minutes
		long minutes = (last.getDateTime2().getMillis() - first.getDateTime1().getMillis()) / 60000L;
		String length = first.getDateTime1().equals(connection.getDepDateTime()) && last.getDateTime2().equals(connection.getArrDateTime()) ? connection.getTimeLength()
				: (minutes >= 60 ? minutes / 60 + " " + getString(R.string.hour_abbrev) + " " : "") + minutes % 60 + " " + getString(R.string.minute_abbrev);
		headerLeftText.setText(app.ui.TimeFormats.formatDayAndDate(context, first.getDateTime1(), false, true, false) + " " + length);
		headerRightText.setText(connection.getDistance());
	}

	public boolean isDepartureInFuture()
	{
		return connection != null && connection.getDepDateTime().isAfterNow();
	}

	/** Whether every leg shows the journey's own train, the one its price and purchase are for. */
	public boolean showsOwnTrains()
	{
		return connection.getTrains().stream().allMatch(train -> train.getSelectedTrainIndex() == 0);
	}

	public void showBuyDisabled()
	{
		if (buyButton != null)
			buyButton.setEnabled(false);
		if (buyMoreButton != null)
			buyMoreButton.setEnabled(false);
	}

	public static void notifyPagers(FjDetailFragment fragment)
	{
		for (FjDetailTrip trip : fragment.trainPagers)
			trip.invalidate();
	}

	/** Opens the stops of a train; false when the train has no route to show. */
	public boolean openTrainDetail(int index)
	{
		if (connection == null || index < 0 || index >= connection.getTrains().size() || mainActivity == null)
			return false;
		// A train of the search's own connection is asked for by the search's handle, as
		// JourneyMapActivity does; an alternative train goes through its aux description instead.
		CrwsConnections.CrwsSearchConnectionsResult result = activityParam.fjParam != null ? activityParam.fjParam.getConnectionResults() : null;
		CrwsConnectionTrainInfo trip = connection.getTrains().get(index);
		if (trip.getSelectedTrainIndex() != 0 || result == null || result.getInfo() == null || result.getInfo().getConnInfo() == null)
			return false;
		cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile file = globalContext.getCppManager().getDataFile();
		cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo ttInfo = file != null && combId != null ? file.getTtInfo(combId) : null;
		CrwsConnections.CrwsGetConnectionTrainParam param = new CrwsConnections.CrwsGetConnectionTrainParam(combId, result.getInfo().getConnInfo().getHandle(), connection.getId(), index,
				trip.getDelayQuery(), false, ttInfo != null && (ttInfo.getFlags() & 0x100) != 0);
		// The detail gets its state by id (serialization.LinkHintSerializer), as from the departures.
		Bundle arguments = new Bundle();
		arguments.putString("state_id", serialization.LinkHintSerializer.serialize(new state.TripDetailState(param, trip, trip.getDateTime1(), trip.getTrainData().getAuxDesc())));
		arguments.putBoolean("ARG_RETURN_TO_MAP", false);
		arguments.putString("ARG_MAP_STATE_ID", null);
		TripDetailFragment fragment = new TripDetailFragment();
		fragment.setArguments(arguments);
		mainActivity.pushFragment(fragment);
		return true;
	}

	public void requestMapAuxDesc(Bundle extras)
	{
		if (connection == null)
			return;
		CrwsConnections.CrwsMapConnectionAuxDescParam param = new CrwsConnections.CrwsMapConnectionAuxDescParam(combId, connection.getAuxDesc(), true, false, 1);
		taskFragment.executeTask("TASK_MAP_CONNECTION_TRAIN_AUX_DESC", param, extras, false, taskTag);
	}

	public void requestPrice()
	{
		if (connection == null)
			return;
		CrwsConnections.CrwsGetConnectionWithPriceRequestParam param = new CrwsConnections.CrwsGetConnectionWithPriceRequestParam(combId, connParam != null ? connParam.getHandle() : 0, connection.getId(), false, false, "", false);
		taskFragment.executeTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", param, null, false, taskTag);
	}

	/** The buy-more popup's "add a return ticket": this journey as the way there, then a search form for the way back. */
	public void buyTicket(CrwsConnectionInfo conn)
	{
		startActivity(cz.aldetor.cpsk.activity.MainActivity.ticketIntent(activity, ticketThere(conn), combId));
	}

	/** The buy-more popup's "buy directly": this journey's ticket (or way back) paid with the passengers of the settings. */
	public void startBuyFlow(CrwsConnectionInfo conn)
	{
		if (returnTrip)
			ticket.setReturnConnection(conn);
		else
			ticket = ticketThere(conn);
		new FjDetailActionRunnable(this, 3).run();
	}

	/** A ticket of this journey with its offer as the way there; the basket asks for it by the search's handle. */
	public Ticket ticketThere(CrwsConnectionInfo conn)
	{
		Ticket there = new Ticket();
		there.setOutboundConnection(conn);
		there.setFrom(activityParam.fjParam.getFrom3().getItem().getName());
		there.setTo(activityParam.fjParam.getTo2().getItem().getName());
		globalContext.retryCount = connParam.getHandle();
		return there;
	}

	public void cancelTasks()
	{
		if (taskFragment != null)
			taskFragment.cancelTask("TASK_GET_TRAIN_ALTERNATIVES", taskTag);
	}

	/** Opens the watch screen for the journey, for its result. */
	public void onWatchedJourneyAction()
	{
		WatchedJourneysDb.WatchedJourney journey = new WatchedJourneysDb.WatchedJourney(connection, connection.getAuxDesc(), activityParam.fjParam, activityParam.fjParam.isArrival,
				connection.getDepDateTime(), 20, 10, false, false, -1, 0L, false, 0, 0L, false, ImmutableList.of(), false);
		watchLauncher.launch(new Intent(context, AddWatchedJourneyActivity.class).putExtra(AddWatchedJourneyActivity.class.getName(), journey));
	}

	/** Shows a hint of the given id (once, as the hints of the main screen are). */
	public void showMessageDialog(int id, String message, boolean replace, boolean addToBackStack)
	{
		navigate(id, message, replace, addToBackStack);
	}

	/** Shows the price of the ticket on the buy button, or a disabled button without one. */
	public void showPriceOffer(EswsBasketOffersInfo offer)
	{
		priceOffer = offer;
		if (buyButton == null)
			return;
		// While a leg shows another train, the price buys nothing (as TrainPageChangeListener rules)
		buyButton.setEnabled(showsOwnTrains());
		buyMoreButton.setEnabled(showsOwnTrains());
		// Nor once a journey for sale has departed (as the minute tick, ActivityTask kind 4, rules)
		if (connection.getBuyTicketType() != 0 && !isDepartureInFuture())
			showBuyDisabled();
		bindBuyButtons();
	}

	@Override
	public void onTaskCompleted(String tag, TaskResult result, Bundle extras)
	{
		if (!isAdded())
			return;
		switch (tag)
		{
			case "TASK_MAP_CONNECTION_AUX_DESC":
				if (result.isValidResult())
				{
					CrwsConnections.CrwsConnectionListInfo info = ((CrwsConnections.CrwsMapConnectionAuxDescResult) result).getInfo();
					if (info != null && !info.getConnections().isEmpty())
						replaceConnection(info.getConnections().get(0));
				}
				else if (extras == null || !extras.getBoolean("silent"))
					activity.getDialogsFragment().showTaskError(globalContext, result, false, cz.aldetor.cpsk.common.CustomApplication.getTextPrimaryColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogButtonColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogBackgroundColor(), cz.aldetor.cpsk.common.CustomApplication.getSecondaryColor());
				break;
			case "TASK_GET_CONNECTION_WITH_PRICE_REQUEST":
				if (result.isValidResult())
				{
					CrwsConnectionInfo priced = ((CrwsConnections.CrwsGetConnectionWithPriceRequestResult) result).getInfo();
					if (priced != null)
						showPriceOffer(priced.getPriceOffer());
					if (pendingPriceAction != null)
					{
						Runnable action = pendingPriceAction;
						pendingPriceAction = null;
						if (showsOwnTrains())
							action.run();
					}
				}
				else
				{
					pendingPriceAction = null;
					onTaskFailed(result);
				}
				break;
			case "TASK_GET_TRAIN_ALTERNATIVES":
				// The leg's earlier and later trains fill its pager; while it is dragged, the
				// rebuild waits for it to settle
				if (result.isValidResult() && connection != null && extras != null && extras.getInt("pager_index") < connection.getTrains().size())
				{
					int index = extras.getInt("pager_index");
					CrwsConnectionTrainInfo train = ((CrwsConnections.CrwsGetConnectionTrainAlternativesResult) result).getAlternatives().getTrain();
					train.setSelectedTrainIndex(connection.getTrains().get(index).getSelectedTrainIndex());
					connection = connection.cloneWithTrain(index, train);
					if (!ticketsReady)
						rebuildViews();
				}
				break;
			default:
				priceRequester.onTaskResult(tag, result);
				break;
		}
	}

	// CheckoutCallbacks: the "buy directly" purchase

	@Override
	public TaskFragment getTaskFragment2()
	{
		return taskFragment;
	}

	@Override
	public String getSessionId()
	{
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
		buyMoreButton.setEnabled(false);
	}

	@Override
	public void hideProgress()
	{
		buyMoreButton.setEnabled(true);
	}

	@Override
	public void showPriceError(int handle, Ticket ticket, String message, boolean isBack)
	{
		CannotBuyTicketYetDialog.newInstance(message).show(getChildFragmentManager(), "CannotBuyTicketYetDialog");
	}

	@Override
	public void showTicketError(String message, Ticket ticket, boolean isBack)
	{
		showPriceError(0, ticket, message, isBack);
	}

	@Override
	public void onTaskFailed(TaskResult result)
	{
		activity.getDialogsFragment().showTaskError(globalContext, result, false, cz.aldetor.cpsk.common.CustomApplication.getTextPrimaryColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogButtonColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogBackgroundColor(), cz.aldetor.cpsk.common.CustomApplication.getSecondaryColor());
	}

	@Override
	public void onSessionExpired()
	{
		getChildFragmentManager().beginTransaction().add(new ConnectionReleasedDialog(), ConnectionReleasedDialog.TAG).commitAllowingStateLoss();
	}

	@Override
	public void onOfferReady(EswsBasketOffersInfo offer, String basketId, Ticket ticket, ArrayList passengers, int currencyId)
	{
		startActivity(new Intent(context, TicketSummaryActivity.class).putExtra(TicketSummaryActivity.class.getName(),
				new TicketSummaryActivity.TicketsSummaryActivityParam(offer, ticket, ImmutableList.copyOf(passengers), basketId)));
	}

	/** The scroll position to restore. */
	public static class SavedState
	{
		public int scrollY;
	}

	/**
	 * What the detail was opened with: the journey or its description, the search it came from,
	 * and where it was opened from.
	 */
	public static class FjDetailActivityParam extends ApiParcelable
	{
		public static final ApiCreator CREATOR = new FjDetailParamCreator();

		public final String auxDesc;
		public final FjParam fjParam;
		public final boolean fromNotification;
		public final boolean fromTicketsHistory;
		public final boolean fromHistory;
		public final EswsBasketOffersInfo priceInfo;
		public final CrwsConnectionInfo connInfo;

		public FjDetailActivityParam(String auxDesc, FjParam fjParam, boolean fromNotification, boolean fromTicketsHistory, boolean fromHistory, EswsBasketOffersInfo priceInfo, CrwsConnectionInfo connInfo)
		{
			this.auxDesc = auxDesc;
			this.fjParam = fjParam;
			this.fromNotification = fromNotification;
			this.fromTicketsHistory = fromTicketsHistory;
			this.fromHistory = fromHistory;
			this.priceInfo = priceInfo;
			this.connInfo = connInfo;
		}

		public FjDetailActivityParam(ParcelReader in)
		{
			auxDesc = in.readOptString();
			fjParam = (FjParam) in.readOptObject(FjParam.CREATOR);
			fromNotification = in.readBoolean();
			fromTicketsHistory = in.readBoolean();
			fromHistory = in.readBoolean();
			priceInfo = (EswsBasketOffersInfo) in.readOptObject(EswsBasketOffersInfo.CREATOR);
			connInfo = (CrwsConnectionInfo) in.readOptObject(CrwsConnectionInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.writeOpt(auxDesc);
			out.writeOpt(fjParam, flags);
			out.write(fromNotification);
			out.write(fromTicketsHistory);
			out.write(fromHistory);
			out.writeOpt(priceInfo, flags);
			out.writeOpt(connInfo, flags);
		}
	}
}
