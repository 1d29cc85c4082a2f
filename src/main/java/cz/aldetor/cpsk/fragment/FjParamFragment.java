package cz.aldetor.cpsk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.fragment.MainFragment;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.db.FjParamsDb.FjParam;
import cz.aldetor.cpsk.dialog.WaitingForLocationDialog;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;
import cz.aldetor.cpsk.lib.view.CustomScrollView;

/**
 * The journey search form of the Journeys tab: From and To places, over the favourites and
 * history of past searches. The places can be names typed or picked, or the phone's location
 * ("My location"), which MainActivity keeps up to date while the form is shown.
 */
public class FjParamFragment extends MainFragment implements cz.aldetor.cpsk.lib.task.TaskCompletionListener, androidx.fragment.app.FragmentResultListener, cz.aldetor.cpsk.view.ParamsDbItemActions, ScrollViewProvider
{
	public static final String PROGRESS_KEY = "FjParamFragment.PROGRESS";

	public AppSession appContext;
	public Context context;

	public CustomScrollView scrollView;
	public Button fromView;
	public Button toView;
	public View searchButton;
	public ViewGroup favHistGroup;
	public View favItemsHeader;
	public RecyclerView favoritesList;

	public WaitingForLocationDialog locationDialog;
	/** The timetable selector above the form (its list hides the form while open). */
	public TtsSelectorFragment ttsSelector;
	public String combId;

	public CrwsObjectName from = CrwsObjectName.DEFAULT;
	public CrwsObjectName to = CrwsObjectName.DEFAULT;
	public boolean fromIsLocation;
	public boolean toIsLocation;
	public double currentLat;
	public double currentLng;

	/** A search waiting for the view, with the param it runs (from a launcher shortcut). */
	public boolean pendingSearch;
	public FjParam restoredParam;
	/** Names set while the fragment was not added, applied when its view is made. */
	public boolean pendingClear;
	public String pendingDescription;
	/** Keeps the form as it is on the next start, for a shortcut that reopens the last search. */
	public boolean skipReload;
	public boolean backTicketMode;

	public cz.aldetor.cpsk.lib.task.TaskFragment taskFragment;
	public String taskTag;
	/** The searched time (EPOCH: now) and whether it is the departure (else the arrival). */
	public org.joda.time.DateTime dateTime = app.log.TimeConstants.EPOCH;
	public boolean departure = true;
	public boolean timeOnly;
	/** The last Search tap (elapsed time); taps within a second of it are ignored. The first one counts. */
	public long lastTimeStamp = -1000L;
	public boolean reloadPending;
	public cz.aldetor.cpsk.db.CommonDb.Ticket ticket;

	/** The activity the form is shown in, set when its view is made (the date picker's owner). */
	public androidx.fragment.app.FragmentActivity activity;
	/** The header of the watched journeys; their rows are put between it and favItemsHeader. */
	public View watchedItemsView;
	/** Opens a saved search or a watched journey tapped in the lists. */
	public View.OnClickListener lineListener;
	public android.view.MenuItem optionsMenuItem;
	/** The extended parameters' header and divider, and the parts that slide when they open. */
	public View extParamsHeader;
	public View extParamsDivider;
	public View slidingContent;
	public View slidingFooter;
	public android.animation.Animator extParamsAnimator;
	/** The extended parameters' summary is shown in full (it did not fit on one line). */
	public boolean extParamsExpanded;
	/** Refreshes the delays of the saved searches while the form is shown. */
	public final android.os.Handler refreshHandler = new android.os.Handler(android.os.Looper.getMainLooper());
	public Runnable pendingRunnable;

	/** The extended parameters (via, vehicles, agencies...); null while the form shows none. */
	public cz.aldetor.cpsk.view.FjParamExtParams extParams;
	/** The ad below the form; FjParamVisibilityUpdater shows it while ads are allowed. */
	public com.google.android.gms.ads.AdView adView;
	public prompts.ProgressDialogFragment progressDialog;
	/** The favourites list (made by FavoritesUpdateListener), its row taps, menus and dragging. */
	public app.adapters.FavoritesAdapter listAdapter;
	public View.OnClickListener lineClickListener;
	public cz.aldetor.cpsk.view.ParamsDbItemActions paramsClickListener;
	public androidx.recyclerview.widget.ItemTouchHelper.Callback dataHelper;
	/** The history header; the recent searches are put after it. */
	public View histItemsHeader;
	public FavoritesUpdateListener favoritesUpdater;
	public FjParamVisibilityUpdater visibilityUpdater;
	/** Clears the form for the timetable combination chosen (TtsSelectorFragment) while it is shown. */
	public FjParamSelectionListener selectionListener;
	/** Puts the watched journeys' rows under their header whenever the watched list changes. */
	public FjParamWatchedJourneysUpdater watchedUpdater;
	/** Rebinds the saved searches each minute, so their delays and departures stay current. */
	public cz.aldetor.cpsk.activity.ActivityTask timeTicker;
	/** The search error that opened the autocomplete (0 none): the search runs again after the pick. */
	public int acSearchError;
	public View fromMapButton;
	public View toMapButton;
	/** Opens the date and time picker (it shows the chosen time) and clears the time to now. */
	public Button dateTimeButton;
	public View clearDateTimeButton;

	/**
	 * With dontAskForIntentFromShortcut false, a new fragment asks MainActivity to handle the
	 * shortcut that opened it, as FdParamFragment does.
	 */
	public static FjParamFragment newInstance(boolean dontAskForIntentFromShortcut)
	{
		Bundle args = new Bundle();
		args.putBoolean("dontAskForIntentFromShortcut", dontAskForIntentFromShortcut);
		FjParamFragment fragment = new FjParamFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public String getEventCategory()
	{
		return "Journeys";
	}

	@Override
	public String getScreenTag()
	{
		return "Journeys";
	}

	@Override
	public int getTitleRes()
	{
		return backTicketMode ? R.string.title_journeys_for_back_ticket : R.string.title_journeys;
	}

	/** In back-ticket mode the header above the form goes on to the passengers with the outbound journey alone. */
	@Override
	public View.OnClickListener getFabListener()
	{
		return !backTicketMode ? null : v -> startActivity(cz.aldetor.cpsk.activity.PassengersActivity.newTicketIntent(appContext.context, ticket, false, appContext.retryCount,
				appContext.getSettings().passengerGroup != null ? appContext.getSettings().passengerGroup.getPassengers() : new java.util.ArrayList<>()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appContext = BaseTaskHost.instance;
		setHasOptionsMenu(true);
		backTicketMode = getArguments() != null && !getArguments().getBoolean("dontAskForIntentFromShortcut", true);
		if (backTicketMode && getActivity() instanceof MainActivity)
			ticket = ((MainActivity) getActivity()).selectedTicket;
		if (savedInstanceState != null)
		{
			SavedState state = savedInstanceState.getParcelable(SavedState.class.getName());
			if (state != null)
			{
				from = state.from;
				to = state.to;
				fromIsLocation = state.fromIsLocation;
				toIsLocation = state.toIsLocation;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fj_param_fragment, container, false);
		scrollView = (CustomScrollView) view.findViewById(R.id.scroll_view);
		fromView = (Button) view.findViewById(R.id.btn_from);
		toView = (Button) view.findViewById(R.id.btn_to);
		searchButton = view.findViewById(R.id.btn_search);
		favHistGroup = (ViewGroup) view.findViewById(R.id.root_fav_hist);
		favItemsHeader = view.findViewById(R.id.txt_fav_items);
		favoritesList = (RecyclerView) view.findViewById(R.id.rv_fj_favorites);
		watchedItemsView = view.findViewById(R.id.txt_watched_items);
		histItemsHeader = view.findViewById(R.id.txt_hist_items);
		fromMapButton = view.findViewById(R.id.btn_from_map);
		toMapButton = view.findViewById(R.id.btn_to_map);
		dateTimeButton = (Button) view.findViewById(R.id.btn_date_time);
		clearDateTimeButton = view.findViewById(R.id.btn_clear_date_time);
		adView = (com.google.android.gms.ads.AdView) view.findViewById(R.id.ad_view);
		extParams = (cz.aldetor.cpsk.view.FjParamExtParams) view.findViewById(R.id.ext_params);
		extParamsHeader = view.findViewById(R.id.txt_ext_params);
		extParamsDivider = view.findViewById(R.id.divider_ext_params);
		slidingContent = searchButton;
		slidingFooter = favHistGroup;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		context = getContext();
		activity = requireActivity();
		taskFragment = ((cz.aldetor.cpsk.activity.base.BaseActivity) requireActivity()).getTaskFragment();
		taskTag = cz.aldetor.cpsk.lib.task.TaskFragment.createTaskOwnerId(this);
		lineClickListener = new FjParamItemClickListener(this);
		paramsClickListener = this;
		dataHelper = new FjParamItemTouchCallback(this);
		favoritesUpdater = new FavoritesUpdateListener(this);
		visibilityUpdater = new FjParamVisibilityUpdater(this);
		watchedUpdater = new FjParamWatchedJourneysUpdater(this);
		lineListener = new FjParamWatchedClickListener(this, 1);
		timeTicker = new cz.aldetor.cpsk.activity.ActivityTask(this, 5);
		fromView.setOnClickListener(new FjParamClickListener(this, 4));
		toView.setOnClickListener(new FjParamClickListener(this, 6));
		view.findViewById(R.id.btn_swap).setOnClickListener(new FjParamWatchedClickListener(this, 0));
		if (fromMapButton != null)
			fromMapButton.setOnClickListener(new FjParamClickListener(this, 7));
		if (toMapButton != null)
			toMapButton.setOnClickListener(new FjParamClickListener(this, 8));
		if (dateTimeButton != null)
		{
			dateTimeButton.setOnClickListener(new FjParamClickListener(this, 9));
			clearDateTimeButton.setOnClickListener(new FjParamClickListener(this, 1));
		}
		if (app.ranges2.ProducerUtils.isCpskPackage(requireContext()) && adView != null)
			app.ui.ViewHelpers.loadAdIfAllowed(adView, (cz.aldetor.cpsk.activity.base.BaseActivity) requireActivity());
		searchButton.setOnClickListener(new FjParamClickListener(this, 2));
		ttsSelector = (TtsSelectorFragment) getChildFragmentManager().findFragmentByTag("TtsSelectorFragment");
		if (ttsSelector == null)
		{
			ttsSelector = new TtsSelectorFragment();
			getChildFragmentManager().beginTransaction().add(R.id.root_form, ttsSelector, "TtsSelectorFragment").commitAllowingStateLoss();
		}
		if (combId == null && appContext != null)
			combId = appContext.getSettings().combId;
		selectionListener = new FjParamSelectionListener(this);
		extParams.setupCallbacks(new FjParamCallback(this));
		extParamsHeader.setOnClickListener(new FjParamClickListener(this, 3));
		extParams.setupDefaultState(combId, false);
		if (pendingClear)
		{
			pendingClear = false;
			resetFormWithNames(from, to, pendingDescription);
		}
		else if (pendingSearch && restoredParam != null)
			applyParam(restoredParam, true, false);
		else
			updateNames();
		// A fragment opened by a launcher shortcut lets MainActivity apply the shortcut's extras.
		if (!getArguments().getBoolean("dontAskForIntentFromShortcut", true) && getActivity() instanceof MainActivity)
		{
			try
			{
				((MainActivity) getActivity()).handleShortcutIntent();
			}
			catch (org.json.JSONException e)
			{
				// A malformed shortcut parameter leaves the form as it is
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(SavedState.class.getName(), new SavedState(from, to, fromIsLocation, toIsLocation));
	}

	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fj_param_fragment_menu, menu);
		// The clear actions appear only when their list is non-empty and the fragment is visible.
		if (isVisible())
		{
			menu.findItem(R.id.clear_fav).setVisible(!appContext.getSyncManager().getFavorites().isEmpty());
			menu.findItem(R.id.clear_hist).setVisible(!appContext.getSyncManager().getHistory().isEmpty());
			menu.findItem(R.id.clear_watched).setVisible(!appContext.getJourneyStore().getItems().isEmpty());
		}
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		// The selector panel is hidden for any menu item, including ones passed on to super.
		ttsSelector.setPanelVisible(false, true);
		switch (item.getItemId())
		{
			case R.id.clear_fav:
				cz.aldetor.cpsk.dialog.ClearDataDialog.newInstance(0).show(getActivity().getSupportFragmentManager(), "ClearSavedItemsDialog");
				return true;
			case R.id.clear_hist:
				cz.aldetor.cpsk.dialog.ClearDataDialog.newInstance(1).show(getActivity().getSupportFragmentManager(), "ClearSavedItemsDialog");
				return true;
			case R.id.clear_watched:
				cz.aldetor.cpsk.dialog.ClearDataDialog.newInstance(2).show(getActivity().getSupportFragmentManager(), "ClearSavedItemsDialog");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public CustomScrollView getScrollView()
	{
		return scrollView;
	}

	/**
	 * Fills the form with new places and forgets any location choice. A saved "my location" place
	 * (CrwsEnums.MY_LOCATION_PREFIX) comes back as "My location": the search goes from the phone's position then.
	 */
	public void resetFormWithNames(CrwsObjectName from, CrwsObjectName to, String description)
	{
		this.from = from == null ? CrwsObjectName.DEFAULT : from.getName().startsWith(cz.aldetor.cpsk.crws.CrwsEnums.MY_LOCATION_PREFIX) ? placeName(getString(R.string.fj_param_my_location)) : from;
		this.to = to == null ? CrwsObjectName.DEFAULT : to.getName().startsWith(cz.aldetor.cpsk.crws.CrwsEnums.MY_LOCATION_PREFIX) ? placeName(getString(R.string.fj_param_my_location)) : to;
		fromIsLocation = false;
		toIsLocation = false;
		pendingDescription = description;
		updateNames();
		if (scrollView != null)
			scrollView.post(new app.connect.DelayedTabSelect(this, 0, 10));
	}

	public String getFromText()
	{
		return fromView != null ? fromView.getText().toString() : (from != null ? from.getName() : "");
	}

	public void setFromName(boolean isLocation, CrwsObjectName name, boolean swap)
	{
		fromIsLocation = isLocation;
		from = name;
		updateNames();
	}

	public void setToName(boolean isLocation, CrwsObjectName name)
	{
		toIsLocation = isLocation;
		to = name;
		updateNames();
	}

	/**
	 * Shows the stored places in the From and To buttons; an empty place shows the hint, a position
	 * ("#loc: …", as the place search gives "My location") the my-location text.
	 */
	public final void updateNames()
	{
		if (fromView != null)
			fromView.setText(from == null || TextUtils.isEmpty(from.getName()) ? getString(R.string.fj_param_from) : from.getName().startsWith("#loc:") ? getString(R.string.my_location) : from.getName());
		if (toView != null)
			toView.setText(to == null || TextUtils.isEmpty(to.getName()) ? getString(R.string.fj_param_to) : to.getName().startsWith("#loc:") ? getString(R.string.my_location) : to.getName());
	}

	/**
	 * Called when the saved searches changed elsewhere (migration, server prefs).
	 */
	public void refreshHistory()
	{
		if (favoritesList != null && favoritesList.getAdapter() != null)
			favoritesList.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Called when the passengers changed on the server; the form shows them through its
	 * passenger line, built again here.
	 */
	public void refreshPassengers()
	{
		updateNames();
	}

	public void setDateTime(Boolean departure, org.joda.time.DateTime dateTime, boolean timeOnly)
	{
		if (departure != null)
			this.departure = departure;
		this.dateTime = dateTime != null ? dateTime : app.log.TimeConstants.EPOCH;
		this.timeOnly = timeOnly;
		if (dateTimeButton != null)
			dateTimeButton.setText(app.log.TimeConstants.EPOCH.equals(this.dateTime) ? getString(R.string.date_and_time)
					: android.text.format.DateUtils.formatDateTime(dateTimeButton.getContext(), this.dateTime.getMillis(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME));
	}

	/** A back ticket can be bought only for a journey that leaves after the first one. */
	public boolean validateDeparture(org.joda.time.DateTime dateTime)
	{
		return !backTicketMode || dateTime == null || app.log.TimeConstants.EPOCH.equals(dateTime) || !dateTime.isBeforeNow();
	}

	public void swapFromTo()
	{
		CrwsObjectName oldFrom = from;
		boolean oldFromIsLocation = fromIsLocation;
		from = to;
		fromIsLocation = toIsLocation;
		to = oldFrom;
		toIsLocation = oldFromIsLocation;
		updateNames();
	}

	/**
	 * Searches the journeys of the form (or of the given saved search), at the given time when
	 * set. An empty From or To shows the form's message instead.
	 */
	public void performSearch(FjParam param, org.joda.time.DateTime atTime, Boolean atDeparture)
	{
		if (param != null)
			resetFormWithNames(new CrwsObjectName(param.getFrom3().getItem().getName(), false), new CrwsObjectName(param.getTo2().getItem().getName(), false), null);
		if (from == null || TextUtils.isEmpty(from.getName()))
		{
			showResMessage(R.string.fj_param_empty_from, 0);
			return;
		}
		if (to == null || TextUtils.isEmpty(to.getName()))
		{
			showResMessage(R.string.fj_param_empty_to, 0);
			return;
		}
		org.joda.time.DateTime when = atTime != null ? atTime : (app.log.TimeConstants.EPOCH.equals(dateTime) ? new org.joda.time.DateTime() : dateTime);
		boolean isDeparture = atDeparture != null ? atDeparture : departure;
		// "My location" (the label MainActivity's location tick keeps) goes out as the last known position, as a place picked on the map
		String myLocation = getString(R.string.fj_param_my_location);
		boolean fromHere = from.getName().startsWith(myLocation);
		boolean toHere = to.getName().startsWith(myLocation);
		CrwsObjectName herePlace = null;
		if (fromHere || toHere)
		{
			cz.aldetor.cpsk.lib.location.LocPoint here = ((cz.aldetor.cpsk.activity.base.BaseActivity) requireActivity()).getPlayServicesFragment().getLocPoint(requireActivity());
			if (!here.isValid())
			{
				// No position yet: the search waits; Skip (enabled by the location tick) searches again from the position found
				locationDialog = WaitingForLocationDialog.newInstance(null, param, false);
				locationDialog.show(requireActivity().getSupportFragmentManager(), "WaitingForLocationDialog");
				return;
			}
			herePlace = placeName("#loc: " + (double) Math.round(here.latitude * 1000000) / 1000000 + " " + (double) Math.round(here.longitude * 1000000) / 1000000);
		}
		cz.aldetor.cpsk.crws.CrwsConnections.CrwsSearchConnectionsParam searchParam = new cz.aldetor.cpsk.crws.CrwsConnections.CrwsSearchConnectionsParam(combId, fromHere ? herePlace : from, toHere ? herePlace : to, extParams.via, when, !isDeparture, extParamInForce());
		taskFragment.executeTask("TASK_FIND_JOURNEYS", searchParam, null, false, taskTag);
	}

	/** The extended parameters that the search takes: those the panel shows (a hidden row counts as its default). */
	public cz.aldetor.cpsk.db.FjParamsDb.FjExtParam extParamInForce()
	{
		cz.aldetor.cpsk.view.FjParamExtParams e = extParams;
		int flags = (e.isBarrierlessChecked(true) ? 1 : 0) | (e.isLowFloorChecked(true) ? 2 : 0) | (e.isBikesChecked(true) ? 4 : 0) | (e.isChildrenChecked(true) ? 8 : 0) | (e.isNoReservationChecked(true) ? 32 : 0);
		return new cz.aldetor.cpsk.db.FjParamsDb.FjExtParam(new cz.aldetor.cpsk.crws.CrwsPlaces.CrwsTimetableObjectInfo(e.via.getCompoundName()), e.isDirectJourneysOnly(true), e.getMaxChanges(true), flags,
				e.minInterchangeRoot.getVisibility() == View.VISIBLE ? e.minInterchangeTime : -1, e.getVehicles(), e.getAgencies(true), "", e.isWalkingBeginningEndChecked(true));
	}

	/** The date and time picker's choice (see DateTimePickerDialog). */
	@Override
	public void onFragmentResult(String requestKey, Bundle result)
	{
		if ("KEY_DATETIME_PICKER_DIALOG".equals(requestKey) && !result.getBoolean("RESULT_BUNDLE_CANCELLED"))
			setDateTime(result.getBoolean("RESULT_BUNDLE_DEPARTURE"), new org.joda.time.DateTime(result.getLong("RESULT_BUNDLE_DATETIME_MILLIS")), false);
		else if (prompts.ProgressDialogFragment.RESULT_KEY.equals(requestKey) && PROGRESS_KEY.equals(result.getString(prompts.ProgressDialogFragment.RESULT_BUNDLE_DIALOG_KEY)))
		{
			// The progress was cancelled: the search it showed stops.
			taskFragment.cancelTask("TASK_FIND_JOURNEYS", taskTag);
			progressDialog = null;
		}
	}

	/**
	 * Searches a saved search again from now, in the background: its results (the delays the
	 * list shows) are replaced in the store when they come (onTaskCompleted).
	 */
	public void runSavedSearch(FjParam param)
	{
		if (taskFragment == null || TextUtils.isEmpty(param.combId))
			return;
		cz.aldetor.cpsk.crws.CrwsConnections.CrwsSearchConnectionsParam searchParam = new cz.aldetor.cpsk.crws.CrwsConnections.CrwsSearchConnectionsParam(param.combId,
				placeName(param.getFrom3().getItem().getName()), placeName(param.getTo2().getItem().getName()), placeName(param.getExtParam().getVia().getItem().getName()), new org.joda.time.DateTime(), false, param.getExtParam());
		Bundle extras = new Bundle();
		extras.putParcelable("BUNDLE_FJ_PARAM", param);
		appContext.currentZone = new org.joda.time.DateTime();
		taskFragment.executeTask("TASK_FIND_JOURNEYS", searchParam, extras, true, taskTag);
	}

	/**
	 * Fills the form with a saved search: its places, with withDateTime its time and whether it is
	 * the departure, and always its extended parameters.
	 */
	public void applyParam(FjParam param, boolean withNames, boolean withDateTime)
	{
		if (withNames)
			resetFormWithNames(new CrwsObjectName(param.getFrom3().getItem().getName(), false), new CrwsObjectName(param.getTo2().getItem().getName(), false), null);
		if (withDateTime)
			setDateTime(!param.isArrival, param.getDateTime(), false);
		extParams.setupState(param.getExtParam());
	}

	/**
	 * Reads a "#loc: lat lng" place (a location picked on the map) into the current position.
	 */
	public void parseLocation(String name)
	{
		String[] parts = name.substring(name.indexOf(':') + 1).trim().split("\\s+");
		if (parts.length < 2)
			return;
		try
		{
			currentLat = Double.parseDouble(parts[0]);
			currentLng = Double.parseDouble(parts[1]);
		}
		catch (NumberFormatException e)
		{
			// Not a position: the form keeps the last one
		}
	}

	/**
	 * Shows a hint the first time its occasion comes (hintId is its bit in the settings' flags).
	 */
	public void showHint(int hintId, String text, boolean longDuration, boolean always)
	{
		if (!always && !appContext.getSettings().shouldShowHint(hintId))
			return;
		appContext.getSettings().markHintSeen(hintId);
		showMessage(longDuration ? 1 : 0, text);
	}

	/**
	 * Shows the extended parameters' header and divider while they are set or open; expanded
	 * shows their summary in full.
	 */
	public void updateExtParamsState(boolean expanded)
	{
		extParamsExpanded = expanded;
		if (extParamsHeader != null)
			extParamsHeader.requestLayout();
	}

	@Override
	public void onTaskCompleted(String tag, cz.aldetor.cpsk.lib.task.TaskResult result, Bundle extras)
	{
		if (!"TASK_FIND_JOURNEYS".equals(tag) || !isAdded())
			return;
		if (extras != null && extras.getParcelable("BUNDLE_FJ_PARAM") != null)
		{
			// A saved search refreshed in the background: only its results change.
			if (result.isValidResult())
				appContext.getSyncManager().updateParam((FjParam) extras.getParcelable("BUNDLE_FJ_PARAM"), false, (cz.aldetor.cpsk.crws.CrwsConnections.CrwsSearchConnectionsResult) result, null, null);
			return;
		}
		if (progressDialog != null)
		{
			progressDialog.dismissAllowingStateLoss();
			progressDialog = null;
		}
		if (!result.isValidResult())
		{
			((cz.aldetor.cpsk.activity.base.BaseActivity) requireActivity()).getDialogsFragment().showTaskError(appContext, result, false, cz.aldetor.cpsk.common.CustomApplication.getTextPrimaryColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogButtonColor(), cz.aldetor.cpsk.common.CustomApplication.getDialogBackgroundColor(), cz.aldetor.cpsk.common.CustomApplication.getSecondaryColor());
			return;
		}
		cz.aldetor.cpsk.crws.CrwsConnections.CrwsSearchConnectionsResult res = (cz.aldetor.cpsk.crws.CrwsConnections.CrwsSearchConnectionsResult) result;
		cz.aldetor.cpsk.crws.CrwsConnections.CrwsSearchConnectionsParam sp = res.getParam();
		// A new entry is local (guid -1) until the account's sync gives it a server id.
		FjParam param = new FjParam(combId, 0, new cz.aldetor.cpsk.crws.CrwsPlaces.CrwsTimetableObjectInfo(sp.getFrom().getName()), new cz.aldetor.cpsk.crws.CrwsPlaces.CrwsTimetableObjectInfo(sp.getTo().getName()),
				extParams.buildExtParam(null, null),
				sp.getDateTime(), sp.isArr(), res, new int[]{0, 0}, -1);
		appContext.getSyncManager().addRecent(param);
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).pushFragment(FjResultFragment.newInstance(new FjResultFragment.FjResultActivityParam(param), false, backTicketMode, ticket));
	}

	/** A place of the form given by its compound name (a "#loc: lat lng" name is a position). */
	public static CrwsObjectName placeName(String compoundName)
	{
		return new CrwsObjectName(compoundName, false);
	}

	/**
	 * Opens the place autocomplete for From, To or (isVia) Via, with the typed mask. A nonzero
	 * searchError is the search error that sent the user there: the search runs again after the
	 * pick. The pick comes back in onActivityResult (1000).
	 */
	public void openAcActivity(String defMask, String toastText, boolean isFrom, int searchError, boolean isVia)
	{
		int field = isVia ? 2 : (isFrom ? 0 : 1);
		acSearchError = searchError;
		String hint = getString(isVia ? R.string.fj_param_via : (isFrom ? R.string.fj_param_from : R.string.fj_param_to));
		cz.aldetor.cpsk.activity.AcActivity.AcActivityParam param = new cz.aldetor.cpsk.activity.AcActivity.AcActivityParam(new cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcAlgId(combId),
				isFrom || isVia, false, hint, defMask, "", new AcActivityData(field, defMask), !isVia, toastText);
		startActivityForResult(new android.content.Intent(requireContext(), cz.aldetor.cpsk.activity.AcActivity.class).putExtra("cz.aldetor.cpsk.activity.AcActivity", param), 1000);
	}

	/** Opens the map to pick From (isFrom) or To; the pick comes back in onActivityResult (1004). */
	public void openAcMapActivity(String hint, String defMask, boolean isFrom)
	{
		cz.aldetor.cpsk.activity.AcMapActivity.AcMapActivityParam param = new cz.aldetor.cpsk.activity.AcMapActivity.AcMapActivityParam(new cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcAlgId(combId),
				isFrom, false, hint, defMask, true);
		startActivityForResult(new android.content.Intent(requireContext(), cz.aldetor.cpsk.activity.AcMapActivity.class).putExtra("cz.aldetor.cpsk.activity.AcMapActivity", param), 1004);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		Object res = resultCode == android.app.Activity.RESULT_OK && data != null ? data.getParcelableExtra(app.log.ParcelableResult.RESULT_PARCELABLE_KEY) : null;
		if (res instanceof cz.aldetor.cpsk.activity.AcActivity.AcActivityResult)
		{
			cz.aldetor.cpsk.activity.AcActivity.AcActivityResult result = (cz.aldetor.cpsk.activity.AcActivity.AcActivityResult) res;
			int field = result.param.optData instanceof AcActivityData ? ((AcActivityData) result.param.optData).field : (result.param.isFrom ? 0 : 1);
			if (field == 2)
			{
				if (extParams != null)
					extParams.setVia(result.name);
			}
			else if (field == 0)
				setFromName(false, result.name, false);
			else
				setToName(false, result.name);
			if (acSearchError != 0)
				performSearch(null, null, null);
			acSearchError = 0;
		}
		else if (requestCode == 1003 && res instanceof cz.aldetor.cpsk.activity.VehiclesActivity.VehiclesActivityResult)
			extParams.setVehicles(((cz.aldetor.cpsk.activity.VehiclesActivity.VehiclesActivityResult) res).vehicles);
		else if (requestCode == 1006 && res instanceof cz.aldetor.cpsk.activity.AgenciesActivity.AgenciesActivityResult)
			extParams.setAgencies(((cz.aldetor.cpsk.activity.AgenciesActivity.AgenciesActivityResult) res).agencies);
		else if (res instanceof cz.aldetor.cpsk.activity.AcMapActivity.AcMapActivityResult)
		{
			cz.aldetor.cpsk.activity.AcMapActivity.AcMapActivityResult result = (cz.aldetor.cpsk.activity.AcMapActivity.AcMapActivityResult) res;
			if (result.param.isFrom)
				setFromName(false, result.name, false);
			else
				setToName(false, result.name);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the form, as after a change of the timetable combination: the places unless
	 * keepPlaces, the extended parameters (to the combination's defaults) with resetExtParams,
	 * the saved-search lists with refreshLists and the time (to now) with resetDateTime.
	 */
	public void clearSearchForm(boolean keepPlaces, boolean resetExtParams, boolean refreshLists, boolean resetDateTime)
	{
		if (!keepPlaces)
			resetFormWithNames(CrwsObjectName.DEFAULT, CrwsObjectName.DEFAULT, null);
		if (resetExtParams && extParams != null && combId != null)
			extParams.setupDefaultState(combId, true);
		if (refreshLists && favoritesUpdater != null)
			favoritesUpdater.onAction();
		if (resetDateTime)
			setDateTime(true, app.log.TimeConstants.EPOCH, false);
	}

	/** The map buttons are hidden for a timetable without a map (its flag 0x200); the extended parameters show what the timetable allows. */
	public void updateMapButtons()
	{
		cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile file = appContext.getCppManager().getDataFile();
		cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo info = file != null && combId != null ? file.getTtInfo(combId) : null;
		int visibility = info != null && (info.getFlags() & 0x200) != 0 ? View.GONE : View.VISIBLE;
		if (fromMapButton != null)
			fromMapButton.setVisibility(visibility);
		if (toMapButton != null)
			toMapButton.setVisibility(visibility);
		extParams.setupExtSettingsVisibilities(info);
	}

	/** Shows up to six recent searches below the history header (they are the group's last rows). */
	public void refreshHistoryItems()
	{
		if (histItemsHeader == null)
			return;
		int index = favHistGroup.indexOfChild(histItemsHeader);
		if (index + 1 < favHistGroup.getChildCount())
			favHistGroup.removeViews(index + 1, favHistGroup.getChildCount() - index - 1);
		com.google.common.collect.ImmutableList history = appContext.getSyncManager().getHistory();
		histItemsHeader.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
		LayoutInflater inflater = LayoutInflater.from(histItemsHeader.getContext());
		for (int i = 0; i < history.size() && i < 6; i++)
		{
			cz.aldetor.cpsk.view.ParamsDbLine line = (cz.aldetor.cpsk.view.ParamsDbLine) inflater.inflate(R.layout.param_db_line, favHistGroup, false);
			favHistGroup.addView(line);
			line.setParam((FjParam) history.get(i), false, false, new com.google.gson.internal.MiscCallbacks(7), paramsClickListener);
			line.setOnClickListener(lineClickListener);
		}
	}

	@Override
	public void restoreNavigation()
	{
		super.restoreNavigation();
		if (!isReady() || favoritesUpdater == null)
			return;
		if (favoritesUpdater.register(requireActivity()))
			favoritesUpdater.onAction();
		if (visibilityUpdater.register(requireActivity()))
			visibilityUpdater.onActionReceived();
		if (watchedUpdater.register(requireActivity()))
			watchedUpdater.onRefresh();
		timeTicker.register(requireActivity(), false);
		selectionListener.checkAndRefresh(requireActivity(), true);
		// A shortcut's search goes in after the combination's first delivery, which clears the form.
		if (pendingSearch && restoredParam != null)
		{
			applyParam(restoredParam, true, false);
			performSearch(null, null, null);
		}
		pendingSearch = false;
		// The "last search" shortcut opens the newest history entry as its row does: its results when kept, else its search again.
		if (skipReload && !appContext.getSyncManager().getHistory().isEmpty())
		{
			FjParam last = (FjParam) appContext.getSyncManager().getHistory().get(0);
			if (last.getConnectionResults() != null)
				refreshHandler.post(() -> ((MainActivity) activity).pushFragment(FjResultFragment.newInstance(new FjResultFragment.FjResultActivityParam(last), true, false, ticket)));
			else
			{
				applyParam(last, true, false);
				performSearch(null, last.getDateTime(), !last.isArrival);
			}
		}
		skipReload = false;
		updateMapButtons();
		// The saved searches' results are refreshed while the form is shown (FragmentActionRunnable 2).
		refreshHandler.removeCallbacks(pendingRunnable);
		if (listAdapter != null && !listAdapter.items.isEmpty() && appContext.getSettings().netMode != 0 && appContext.getSettings().refreshLevel != 0)
		{
			pendingRunnable = new FragmentActionRunnable(this, 2);
			pendingRunnable.run();
		}
	}

	@Override
	public void unregister()
	{
		super.unregister();
		if (favoritesUpdater == null || getActivity() == null)
			return;
		favoritesUpdater.unregister(getActivity());
		visibilityUpdater.unregister(getActivity());
		watchedUpdater.unregister(getActivity());
		timeTicker.unregister(getActivity());
		selectionListener.unregister(getActivity());
		refreshHandler.removeCallbacks(pendingRunnable);
	}

	@Override
	public void fillIn(cz.aldetor.cpsk.db.ParamsDbItem item)
	{
		applyParam((FjParam) item, true, false);
	}

	@Override
	public void searchJourney(cz.aldetor.cpsk.db.ParamsDbItem item)
	{
		applyParam((FjParam) item, true, false);
		performSearch(null, null, null);
	}

	@Override
	public void searchReversed(cz.aldetor.cpsk.db.ParamsDbItem item)
	{
		applyParam((FjParam) item, true, false);
		swapFromTo();
		performSearch(null, null, null);
	}

	/** The store has the favourite already; a signed-in user's server copy gets it too. */
	@Override
	public void addToFavorites(cz.aldetor.cpsk.db.ParamsDbItem item)
	{
		if (appContext.getSettings().hasActiveProfile())
		{
			java.util.ArrayList<android.os.Parcelable> items = new java.util.ArrayList<>();
			items.add((FjParam) item);
			android.content.Intent intent = new android.content.Intent(appContext.context, cz.aldetor.cpsk.service.PrefsManagerService.class).putParcelableArrayListExtra("paramsDbFavItems", items);
			cz.aldetor.cpsk.service.PrefsManagerService.startServiceSafely(requireActivity(), intent, "FjParamFragment", "addToPrefsFavorite");
		}
		cz.aldetor.cpsk.common.TaggedDelegate.getInstance().updateShortcuts(requireActivity(), true);
	}

	@Override
	public void removeFromFavorites(cz.aldetor.cpsk.db.ParamsDbItem item)
	{
		if (appContext.getSettings().hasActiveProfile() && item.getGuid() != -1)
			taskFragment.executeTask("TASK_DELETE_PREFS_FAVORITE", new cz.aldetor.cpsk.esws.EswsPrefs.EswsDeletePrefsFavoriteParam(appContext.getSettings().userProfile.getId(), item.getGuid()), null, true, taskTag);
		cz.aldetor.cpsk.common.TaggedDelegate.getInstance().updateShortcuts(requireActivity(), true);
	}

	/**
	 * The form as it was when the state was saved.
	 */
	public static class SavedState extends ApiParcelable
	{
		public static final ApiCreator CREATOR = new FjParamSavedStateCreator();

		public final CrwsObjectName from;
		public final CrwsObjectName to;
		public final boolean fromIsLocation;
		public final boolean toIsLocation;

		public SavedState(CrwsObjectName from, CrwsObjectName to, boolean fromIsLocation, boolean toIsLocation)
		{
			this.from = from;
			this.to = to;
			this.fromIsLocation = fromIsLocation;
			this.toIsLocation = toIsLocation;
		}

		public SavedState(ParcelReader in)
		{
			from = (CrwsObjectName) in.readObject(CrwsObjectName.CREATOR);
			to = (CrwsObjectName) in.readObject(CrwsObjectName.CREATOR);
			fromIsLocation = in.readBoolean();
			toIsLocation = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.write(from, flags);
			out.write(to, flags);
			out.write(fromIsLocation);
			out.write(toIsLocation);
		}
	}

	/**
	 * What the place autocomplete was opened for: the field (0 From, 1 To, 2 Via) and its text.
	 */
	public static class AcActivityData extends ApiParcelable
	{
		public static final ApiCreator CREATOR = new AcActivityDataCreator2();

		public final int field;
		public final String text;

		public AcActivityData(int field, String text)
		{
			this.field = field;
			this.text = text;
		}

		public AcActivityData(ParcelReader in)
		{
			field = in.readInt();
			text = in.readOptString();
		}

		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.write(field);
			out.writeOpt(text);
		}
	}
}
