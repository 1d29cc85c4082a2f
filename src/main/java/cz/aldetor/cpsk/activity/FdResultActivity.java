/*
 * Shows a departure or arrival board for one stop, starting from a result handed over in the
 * launching intent, and lets the user fetch it again with a different direction, stop filter or
 * line filter. Every fetch goes through startDeparturesTask under one fixed task name.
 * onTaskCompleted applies a successful result and rebuilds param and lastFdParam around it, so
 * later filters clone the newest request. The list adapter reads departuresResult directly, so
 * applyResult must run before the adapter is attached. Pausing stores the current request and
 * scroll position in favorites, keyed by the initial request, and saved instance state restores
 * the result, the last request and an open popup menu.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseCpskActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.FavoritesNotifier;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.crws.CrwsDepartures.CrwsDepartureTrain;
import cz.aldetor.cpsk.crws.CrwsDepartures.CrwsGetTrainDataParam;
import cz.aldetor.cpsk.crws.CrwsDepartures.CrwsSearchDepartureTableParam;
import cz.aldetor.cpsk.crws.CrwsDepartures.CrwsSearchDepartureTableResult;
import cz.aldetor.cpsk.crws.CrwsEnums;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.db.departures.DbChangeListener;
import cz.aldetor.cpsk.db.FdParamsDb.FdParam;
import cz.aldetor.cpsk.dialog.LegendDialog;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.base.receivers.AdapterRefreshListener;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.LineMatcher;
import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.view.FdResultTrip;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import org.b.a.c_2;
import org.b.a.o;

import static cz.aldetor.cpsk.util.TimeConstants.NOW;

public class FdResultActivity extends BaseCpskActivity implements AdapterView.OnItemClickListener, cz.aldetor.cpsk.lib.task.TaskCompletionListener, FdResultTrip.Callbacks {
	/**
	 * The class name is the key for the launch parameter in the intent and also for SavedState in
	 * the instance-state bundle.
	 */
	private static final String EXTRA_PARAM = FdResultActivity.class.getName();

	private DepartureTripAdapter adapter;
	private TextView stopNameView;
	/**
	 * This is the result on screen. The adapter, the spinner and every filter callback read it, so
	 * it must be set by applyResult in onCreate before anything else touches it.
	 */
	private CrwsSearchDepartureTableResult departuresResult;
	private SwipeRefreshLayout swipeRefreshLayout;
	private CustomListView listView;
	/**
	 * initialFdParam is the request as launched and stays the key passed to favorites.save in
	 * onPause. lastFdParam follows each successful refresh and is what the favorites menu checks,
	 * adds and removes.
	 */
	private FdParam lastFdParam, initialFdParam;
	private Spinner typeSpinner;
	private AppSession app;
	/**
	 * Rebuilt in applyResult whenever the result changes, and passed to every row in getView.
	 */
	private o interval;
	private boolean canFilterStops;
	private boolean fromHistory;
	private boolean created = false;
	/**
	 * Time at creation; onPause stores it in place of the NOW marker so the saved request keeps
	 * the moment the board was opened.
	 */
	private long startTime;

	/**
	 * Created only when auto-refresh starts, so onPause checks it for null before removing
	 * callbacks.
	 */
	private Handler refreshHandler;
	private Runnable refreshRunnable;

	/**
	 * Current request; replaced after each successful refresh and in onPause, so update actions
	 * always use the latest one.
	 */
	private FdResultActivityParam param;
	/**
	 * Registered in onResume and unregistered in onPause, so it fires only while the screen is in
	 * the foreground.
	 */
	private final DbChangeListener dataChangeListener = new DbChangeListener() {
		@Override
		public void onChanged() {
			reloadData();
		}
	};

	/**
	 * Same lifecycle as dataChangeListener; it only redraws rows from the current result.
	 */
	private final AdapterRefreshListener adapterRefreshListener = new AdapterRefreshListener() {
		@Override
		public void onChanged() {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * onCreate reads a missing fromHistory extra as true.
	 */
	public static Intent createIntent(Context ctx, FdResultActivityParam param, boolean fromHistory) {
		return new Intent(ctx, FdResultActivity.class).putExtra("fromHistory", fromHistory).putExtra(EXTRA_PARAM, param);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fd_result_activity);
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		stopNameView = findViewById(R.id.txt_stop);
		listView = findViewById(R.id.list);
		app = AppSession.getInstance();

		param = getIntent().getParcelableExtra(EXTRA_PARAM);

		initialFdParam = param.fdParam;
		startTime = System.currentTimeMillis();
		// The default of true means an intent without the extra takes the copy branch below.
		fromHistory = getIntent().getBooleanExtra("fromHistory", true);
		if (fromHistory) {
			// Rebuilds the request with a fresh result whose search param carries the request's
			// own date-time instead of the one stored in the old param. The old error and info are
			// reused, so the same rows are shown.
			FdParam temp = new FdParam(param.fdParam.getRequestType(), param.fdParam.getFilter(), param.fdParam.getPlace(), param.fdParam.getDirection(),
					param.fdParam.getDuration(), param.fdParam.getDateTime(), param.fdParam.isDeparture(),
					new CrwsSearchDepartureTableResult(
							new CrwsSearchDepartureTableParam(((CrwsSearchDepartureTableParam) param.fdParam.getResult().getParam()).getCombId(),
									((CrwsSearchDepartureTableParam) param.fdParam.getResult().getParam()).getFrom(),
									((CrwsSearchDepartureTableParam) param.fdParam.getResult().getParam()).getStationKey(),
									((CrwsSearchDepartureTableParam) param.fdParam.getResult().getParam()).getIsDep(),
									param.fdParam.getDateTime(),
									((CrwsSearchDepartureTableParam) param.fdParam.getResult().getParam()).getLine(),
									((CrwsSearchDepartureTableParam) param.fdParam.getResult().getParam()).getListFrom()),
							param.fdParam.getResult().getError(), param.fdParam.getResult().getInfo()),
					param.fdParam.getScrollPosition());
			// Keeps canFilterStops and swaps in the rebuilt request.
			param = new FdResultActivityParam(param.canFilterStops, temp);
		}
		canFilterStops = param.canFilterStops;

		adapter = new DepartureTripAdapter();

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refetches the param of the stored result, which after any successful refresh is
				// the newest request including its filters.
				startDeparturesTask(param.fdParam.getResult().getParam());
				app.getTracker().trackEvent(getScreenName(), getScreenName(), "OnTap:Action", "Update", 0);
			}
		});

		String placeName = CrwsObjectName.getNameWithoutRegion(param.fdParam.getPlace().getItem().getName());
		stopNameView.setText(placeName.startsWith(CrwsEnums.MY_LOCATION_NAME) ? getResources().getString(R.string.fj_param_my_location) : placeName);

		// Restored state wins over the intent, so after recreation the last fetched board is shown
		// rather than the launch one.
		if (savedInstanceState != null) {
			final SavedState savedState = savedInstanceState.getParcelable(EXTRA_PARAM);
			applyResult(savedState.result);
			lastFdParam = savedState.fdParam;
			// Posted so the scroll position is applied after the list has laid out its rows.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelectionFromTop(savedState.firstVisiblePosition, savedState.firstVisiblePositionOffset);
					if (savedState.tripIndWithPopupMenuShown >= 0) {
						// Posted a second time so the restored scroll has produced children. The
						// saved index is a child index, not an adapter position, hence the
						// child-count guard.
						listView.post(new Runnable() {
							@Override
							public void run() {
								if (listView.getChildCount() > savedState.tripIndWithPopupMenuShown) {
									View v = listView.getChildAt(savedState.tripIndWithPopupMenuShown);
									if (v instanceof FdResultTrip) {
										((FdResultTrip) v).showPopupMenu();
									}
								}
							}
						});
					}
				}
			});

		} else {
			applyResult(param.fdParam.getResult());
			lastFdParam = param.fdParam;
		}

		// Attached only after applyResult, because getCount reads departuresResult.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		final Toolbar toolbar = getToolbar();
		View spinner = getLayoutInflater().inflate(R.layout.toolbar_spinner, toolbar, false);
		typeSpinner = spinner.findViewById(R.id.toolbar_spinner);
		toolbar.addView(spinner);
		ArrayAdapter<String> toolbarAdapter = new ArrayAdapter(this, R.layout.toolbar_spinner_item_actionbar, android.R.id.text1,
				new String[] {
						getString(R.string.title_departures),
						getString(R.string.title_arrivals)

				});
		toolbarAdapter.setDropDownViewResource(R.layout.toolbar_spinner_item_dropdown);
		typeSpinner.setAdapter(toolbarAdapter);
		// Position 0 is departures and 1 is arrivals, matching the array order above.
		typeSpinner.setSelection((((CrwsSearchDepartureTableParam) departuresResult.getParam()).getIsDep()) ? 0 : 1);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				final boolean newIsDep = i == 0;
				// A selection that matches the direction already shown, such as the one set just
				// above or after a failed task, starts no task.
				if (((CrwsSearchDepartureTableParam) departuresResult.getParam()).getIsDep() != newIsDep) {
					startDeparturesTask(((CrwsSearchDepartureTableParam) departuresResult.getParam()).cloneWithIsDep(newIsDep));
					app.getTracker().trackEvent(getScreenName(), getScreenName(), "OnTap:Action", "Type", newIsDep ? 0 : 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// If an update task survived recreation, the refresh indicator keeps spinning until
		// onTaskCompleted clears it.
		swipeRefreshLayout.setRefreshing(getTaskManager().isRunning("TASK_UPDATE_DEPARTURES", null));
		created = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		dataChangeListener.register(this, true);
		adapterRefreshListener.register(this, true);
		created = false;

		// Auto-refresh starts only when the request's date-time passes two checks against the
		// current time and the configured interval is nonzero. The runnable fetches at once and
		// then reposts itself.
		final c_2 nearDeparture = new c_2();
		if (param.fdParam.getDateTime().c(nearDeparture.f(1))
				&& param.fdParam.getDateTime().a(nearDeparture.b(1))
				&& app.getSettings().getAutoRefreshInterval() != 0) {
			// A new handler is made on each resume; onPause removes its pending callbacks, which
			// ends the chain.
			refreshHandler = new Handler();
			refreshRunnable = () -> startAutoRefresh();
			refreshRunnable.run();

		}

	}

	/**
	 * Refetches the param of the result on screen, so active filters and direction are kept, then
	 * schedules itself again after the configured refresh delay.
	 */
	private void startAutoRefresh() {
		startDeparturesTask(departuresResult.getParam());
		refreshHandler.postDelayed(refreshRunnable, app.getSettings().getRefreshDelay());
	}

	@Override
	protected void onStart() {
		super.onStart();

		listView.post(new Runnable() {
			@Override
			public void run() {
				// On the first start this is the scroll position from the launch request;
				// afterwards it is the one recorded in onPause.
				listView.setSelectionFromTop(param.fdParam.getScrollPosition()[0], param.fdParam.getScrollPosition()[1]);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A NOW request is pinned to startTime and the current scroll position is captured, so the
		// favorites entry and the next onStart see this state.
		FdParam temp = new FdParam(
				param.fdParam.getRequestType(),
				param.fdParam.getFilter(),
				param.fdParam.getPlace(),
				param.fdParam.getDirection(),
				param.fdParam.getDuration(),
				NOW.equals(param.fdParam.getDateTime()) ? new c_2(startTime) : param.fdParam.getDateTime(),
				param.fdParam.isDeparture(),
				param.fdParam.getResult(),
				new int[] {listView.getFirstVisiblePosition(), listView.getFirstVisiblePositionOffset()}
		);
		// The flag stored in param becomes false; row flags read the canFilterStops field, which
		// keeps its value from onCreate.
		param = new FdResultActivityParam(false, temp);
		app.getFavorites().save(initialFdParam, temp);
		dataChangeListener.unregister(this);
		adapterRefreshListener.unregister(this);
		// Null when auto-refresh never started on this resume.
		if (refreshHandler != null) {
			refreshHandler.removeCallbacks(refreshRunnable);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A value of -1 means no popup was open; onCreate only reopens one for a value of 0 or
		// more.
		int tripIndWithPopupMenuShown = -1;
		// Only the first visible row with an open popup is recorded.
		for (int i = 0, cnt = listView.getChildCount(); i < cnt; i++) {
			final View v = listView.getChildAt(i);
			if (v instanceof FdResultTrip && ((FdResultTrip) v).isPopupMenuShown()) {
				tripIndWithPopupMenuShown = i;
				break;
			}
		}
		outState.putParcelable(EXTRA_PARAM, new SavedState(departuresResult, lastFdParam, tripIndWithPopupMenuShown,
				listView.getFirstVisiblePosition(), listView.getFirstVisiblePositionOffset()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.fd_result_activity_menu, menu);
		// Checked against lastFdParam, the same value the favorites action toggles, so the icon
		// tint and title follow the latest refresh.
		boolean isFavorite = app.getFavorites().isFavorite(lastFdParam);
		Drawable d = getResources().getDrawable(R.drawable.actionbar_ic_favorite);
		d = DrawableCompat.wrap(d);
		DrawableCompat.setTint(d, getResources().getColor(isFavorite ? R.color.white : R.color.primary_normal_inactive));
		MenuItem favoritesItem = menu.findItem(R.id.favorites);
		favoritesItem.setIcon(d);
		if (isFavorite) {
			favoritesItem.setTitle(R.string.remove_from_fav);
		}
		// The legend item is hidden when there is no result or the result has no legends.
		if (departuresResult == null ||
				departuresResult.getInfo().getLegends().size() == 0) {
			menu.findItem(R.id.legend).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.update:
				// Same request as a swipe refresh.
				startDeparturesTask(param.fdParam.getResult().getParam());
				app.getTracker().trackEvent(getScreenName(), getScreenName(), "OnTap:Action", "Update", 0);
				return true;
			case R.id.favorites:
				if (app.getFavorites().isFavorite(lastFdParam)) {
					app.getFavorites().removeFavorite(lastFdParam);
					app.getTracker().trackEvent(getScreenName(), getScreenName(), "OnTap:Action", "Favorite", 0);
				} else {
					app.getFavorites().addFavorite(lastFdParam);
					app.getTracker().trackEvent(getScreenName(), getScreenName(), "OnTap:Action", "Favorite", 1);
				}
				FavoritesNotifier.getInstance().notifyChanged(this, true);
				return true;
			case R.id.legend:
				// Repeats the menu's visibility check, so the dialog only opens with at least one
				// legend.
				if (departuresResult != null && departuresResult.getInfo().getLegends().size() > 0) {
					LegendDialog.newInstance(new LegendDialog.LegendDialogParam(departuresResult.getInfo().getLegends(), null))
							.show(getSupportFragmentManager(), LegendDialog.TAG);
					app.getTracker().trackEvent(getScreenName(), getScreenName(), "OnTap:Action", "Legend", 0);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTaskCompleted(String taskType, cz.aldetor.cpsk.lib.task.TaskResult taskResult, Bundle args) {
		if (taskType.equals("TASK_UPDATE_DEPARTURES")) {
			// The indicator stops for every outcome, success or failure.
			swipeRefreshLayout.setRefreshing(false);
			if (taskResult.isValidResult()) {
				CrwsSearchDepartureTableResult departures = (CrwsSearchDepartureTableResult) taskResult;

				// A valid task result whose info code isn't 0 still counts as failure; the board
				// keeps its previous result and shows a generic error toast.
				if (departures.getInfo().getResult() == 0) {
					applyResult(departures);
					// Keeps place, filter and date-time from the old request, but takes the
					// direction and the result from the returned data, so later updates and
					// favorites use the new filters.
					FdParam temp = new FdParam(
							param.fdParam.getRequestType(),
							param.fdParam.getFilter(),
							param.fdParam.getPlace(),
							param.fdParam.getDirection(),
							param.fdParam.getDuration(),
							param.fdParam.getDateTime(), ((CrwsSearchDepartureTableParam) departures.getParam()).getIsDep(),
							departures,
							new int[] {listView.getFirstVisiblePosition(), listView.getFirstVisiblePositionOffset()}
					);
					lastFdParam = temp;
					param = new FdResultActivityParam(false, temp);
					adapter.notifyDataSetChanged();
					fromHistory = false;
				} else {
					Toast.makeText(this, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
				}
			} else {
				taskResult.getError().showToast(app);
			}
			// Resyncs the spinner to the result on screen. After a failure this moves it back, and
			// the guard in onItemSelected stops a new task from starting.
			typeSpinner.setSelection((((CrwsSearchDepartureTableParam) departuresResult.getParam()).getIsDep()) ? 0 : 1);
		}
	}

	@Override
	public void onStationFilterChanged(boolean on, long stationKey) {
		// Long.MIN_VALUE clears the stop filter; row flag 2 compares this key with each row's key.
		startDeparturesTask(((CrwsSearchDepartureTableParam) departuresResult.getParam()).cloneWithStationKey(on ? stationKey : Long.MIN_VALUE));
		app.getTracker().trackEvent(getScreenName(), getScreenName(), "OnTap:Action", on ? "DeparturesWithSpot" : "RemoveSpot", 0);
	}

	@Override
	public void onLineFilterChanged(boolean on, String line) {
		// An empty string clears the line filter.
		startDeparturesTask(((CrwsSearchDepartureTableParam) departuresResult.getParam()).cloneWithLine(on ? line : ""));
		app.getTracker().trackEvent(getScreenName(), getScreenName(), "OnTap:Action", on ? "DeparturesWithLine" : "RemoveLine", 0);
	}

	@Override
	public void onDataChanged() {
		adapter.notifyDataSetChanged();
	}

	private void startDeparturesTask(CrwsSearchDepartureTableParam param) {
		// Any running update is cancelled first, so a new filter or refresh replaces the request
		// in flight instead of running next to it.
		getTaskManager().cancelTask("TASK_UPDATE_DEPARTURES", null);
		swipeRefreshLayout.setRefreshing(true);
		getTaskManager().startTask("TASK_UPDATE_DEPARTURES", param, null, true, null);
	}

	private void applyResult(CrwsSearchDepartureTableResult result) {
		// The same instance is skipped, so a restore or reapply doesn't rebuild the interval.
		if (departuresResult != result) {
			departuresResult = result;
			// NOW is replaced by the current time before the interval is built; for arrivals the
			// start time is adjusted first.
			c_2 time = NOW.equals(departuresResult.getParam().getDateTime()) ? new c_2() : departuresResult.getParam().getDateTime();
			time = time.J_();
			if (!departuresResult.getParam().getIsDep()) {
				time = time.d(1);
			}
			interval = new o(time, time.b(1));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
		// Header rows are counted in the click position. Subtracting them gives a record index,
		// and a click on a header becomes negative and is ignored.
		i -= listView.getHeaderViewsCount();
		if (i >= 0) {
			CrwsDepartureTrain t = departuresResult.getInfo().getRecords().get(i);
			CppDataFile file = app.getDataFileHolder().getDataFile();
			CppTtInfo ttInfo = null;
			// The timetable info is looked up only with a loaded data file and a combId; without
			// it the last argument below is false.
			if (file != null && departuresResult.getInfo().getCombId() != null) {
				ttInfo = file.getTtInfo(departuresResult.getInfo().getCombId());
			}
			// The arrival flag passed on is the inverse of the result's isDep.
			CrwsGetTrainDataParam p = new CrwsGetTrainDataParam(departuresResult.getInfo().getCombId(),
					t.getInfo().getTtIndex(), t.getInfo().getTrain(), t.getStation(), t.getDateTime(),
					!departuresResult.getParam().getIsDep(), t.getDelayQuery(), false,
					ttInfo != null && (ttInfo.getFlags() & 0x100) != 0);
			c_2 dateTime = param.fdParam.getDateTime();
			startActivity(TripDetailActivity.createIntent(this, new TripDetailActivity.TripDetailActivityParam(p, dateTime)));
		}
	}

	@Override
	public String getScreenName() {
		return "Departures results";
	}

	/**
	 * Serialized as canFilterStops and then fdParam; save and the reader constructor must keep the
	 * same order.
	 */
	public static class FdResultActivityParam extends ApiBase.ApiModel {
		public static final ApiBase.ApiCreator<FdResultActivityParam> CREATOR = new ApiBase.ApiCreator<FdResultActivityParam>() {

			@Override
			public FdResultActivityParam create(ApiDataIO.ApiDataReader dataReader) {
				return new FdResultActivityParam(dataReader);
			}

			@Override
			public FdResultActivityParam[] newArray(int size) {
				return new FdResultActivityParam[size];
			}
		};

		public final FdParam fdParam;
		public final boolean canFilterStops;

		public FdResultActivityParam(boolean canFilterStops, FdParam fdParam) {
			this.canFilterStops = canFilterStops;
			this.fdParam = fdParam;
		}

		public FdResultActivityParam(ApiDataIO.ApiDataReader dataReader) {
			canFilterStops = dataReader.readBoolean();
			fdParam = dataReader.readObject(FdParam.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dataWriter, int flags) {
			dataWriter.write(canFilterStops);
			dataWriter.write(fdParam, flags);
		}
	}

	/**
	 * Serialized as result, fdParam, then the popup index, first visible position and offset; save
	 * and the reader constructor must match field for field.
	 */
	private static class SavedState extends ApiBase.ApiModel {
		public final CrwsSearchDepartureTableResult result;
		public final FdParam fdParam;
		public final int tripIndWithPopupMenuShown;
		public final int firstVisiblePosition;
		public final int firstVisiblePositionOffset;

		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {

			@Override
			public SavedState create(ApiDataIO.ApiDataReader dataReader) {
				return new SavedState(dataReader);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public SavedState(CrwsSearchDepartureTableResult result, FdParam fdParam,
						  int tripIndWithPopupMenuShown, int firstVisiblePosition, int firstVisiblePositionOffset) {
			this.result = result;
			this.fdParam = fdParam;
			this.tripIndWithPopupMenuShown = tripIndWithPopupMenuShown;
			this.firstVisiblePosition = firstVisiblePosition;
			this.firstVisiblePositionOffset = firstVisiblePositionOffset;
		}

		public SavedState(ApiDataIO.ApiDataReader dataReader) {
			result = dataReader.readObject(CrwsSearchDepartureTableResult.CREATOR);
			fdParam = dataReader.readObject(FdParam.CREATOR);
			tripIndWithPopupMenuShown = dataReader.readInt();
			firstVisiblePosition = dataReader.readInt();
			firstVisiblePositionOffset = dataReader.readInt();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dataWriter, int flags) {
			dataWriter.write(result, flags);
			dataWriter.write(fdParam, flags);
			dataWriter.write(tripIndWithPopupMenuShown);
			dataWriter.write(firstVisiblePosition);
			dataWriter.write(firstVisiblePositionOffset);
		}
	}

	/**
	 * Reads departuresResult live on every call, so a new result only shows after
	 * notifyDataSetChanged.
	 */
	private class DepartureTripAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return departuresResult.getInfo().getRecords().size();
		}

		@Override
		public Object getItem(int i) {
			return getTrainAt(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row has id 0, so rows can't be told apart by id.
			return 0;
		}

		public CrwsDepartureTrain getTrainAt(int i) {
			return departuresResult.getInfo().getRecords().get(i);
		}

		@Override
		public boolean isEnabled(int position) {
			// Records with a negative train number are disabled and receive no clicks.
			return getTrainAt(position).getInfo().getTrain() >= 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.fd_result_trip, viewGroup, false);
				((FdResultTrip) view).setFdResultTripCallbacks(FdResultActivity.this);
			}
			CrwsDepartureTrain t = getTrainAt(i);
			// option flags: 1 = stops can be filtered, 2 = stop filter applied, 4 = line filter applied, 8 = arrivals
			int optionsFlags = canFilterStops ? 1 : 0;
			optionsFlags |= departuresResult.getParam().getStationKey() == t.getKey() ? 2 : 0;
			// Flag 4 is set when the row's line number matches the line filter in the current
			// request.
			optionsFlags |= LineMatcher.matches(t.getInfo().getNum1(), departuresResult.getParam().getLine()) ? 4 : 0;
			optionsFlags |= !departuresResult.getParam().getIsDep() ? 8 : 0;
			((FdResultTrip) view).bind(t, optionsFlags,
					(departuresResult == null || departuresResult.getInfo().getFromObjects() == null || departuresResult.getInfo().getFromObjects().getTimetableObject() == null)
							? null : departuresResult.getInfo().getFromObjects().getTimetableObject().getItem(),
					interval, t.getTimestamp() + 5 * 60 * 1000 > System.currentTimeMillis());
			return view;
		}
	}
}
