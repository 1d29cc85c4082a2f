/*
 * Shows the priced basket offer for one ticket as a list of journey segments, lets the user add or
 * change extras, places, activation types and parts, and leads on to payment. The screen's state
 * is one TicketsSummaryActivityParam, read from the intent or from saved state, whose ticket,
 * offer and passengers feed updatePriceView, populateJourneys and updateExtrasViews. Server calls
 * go through the task fragment under string task names, and onTaskCompleted dispatches on those
 * names. Most basket-changing results go through applyBasketInfo, which replaces the param, may
 * first start a price-offer rollback, and then redraws. loadBasket makes the window untouchable
 * and disables payment; onTaskCompleted re-enables payment on every path, and its basket branches
 * restore touch. The shared session's pendingMessage holds the current basket id while the screen
 * is open.
 */
package cz.aldetor.cpsk.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.circlegate.roboto.RobotoTextView;
import com.google.common.collect.ImmutableList;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.log.CommonUtils;
import app.log.DeviceInfo;
import app.ui.TimeFormats;
import app.util3.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.common.MultiCallback;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.ActivationHost;
import cz.aldetor.cpsk.dialog.ActivationTypeDialog2;
import cz.aldetor.cpsk.dialog.DialogHostCallback;
import cz.aldetor.cpsk.dialog.DialogHostMarkerOne;
import cz.aldetor.cpsk.dialog.DialogMarker;
import cz.aldetor.cpsk.dialog.ErrorFlagDialog;
import cz.aldetor.cpsk.dialog.InfoDialog;
import cz.aldetor.cpsk.dialog.PartRouteHost;
import cz.aldetor.cpsk.dialog.RemoveTrainPartDialog;
import cz.aldetor.cpsk.dialog.TicketSummaryHost;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsEnums;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.ItemsWithTitle;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;
import cz.aldetor.cpsk.view.ViewActionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that in parameter displays ticket summerized to show all individual tickets
 */
public class TicketSummaryActivity extends BaseActivityWithActionBar implements TicketSummaryHost, PartRouteHost, DialogHostMarkerOne,
		TaskCompletionListener, ActivationHost, DialogMarker, DialogHostCallback {
	/**
	 * Used as the tag when reporting a failure to build the train schema JSON in
	 * requestTrainSchema.
	 */
	public static final String TAG = "TicketSummaryActivity";

	/**
	 * Immutable carrier of the offer, ticket, passengers and basket id, passed in the intent and
	 * in SavedState. applyBasketInfo builds a new instance to change the offer or basket id
	 * instead of mutating this one.
	 */
	public static class TicketsSummaryActivityParam extends ApiBase.ApiParcelable {
		private final CommonDb.Ticket ticket;
		private final EswsBasket.EswsBasketOffersInfo offer;
		private final ImmutableList<CommonDb.Passenger> passengers;
		private final String basketId;

		public TicketsSummaryActivityParam(EswsBasket.EswsBasketOffersInfo offer, CommonDb.Ticket ticket, ImmutableList<CommonDb.Passenger> passengers, String basketId) {
			this.offer = offer;
			this.ticket = ticket;
			this.passengers = passengers;
			this.basketId = basketId;
		}

		/**
		 * Static twins of the getters below; both styles read the same final fields and are used
		 * interchangeably in this file.
		 */
		public static EswsBasket.EswsBasketOffersInfo extractOffer(TicketsSummaryActivityParam val) { return val.offer; }
		public static CommonDb.Ticket extractTicket(TicketsSummaryActivityParam val) { return val.ticket; }
		public static ImmutableList<CommonDb.Passenger> extractPassengers(TicketsSummaryActivityParam val) { return val.passengers; }
		public static String extractBasketId(TicketsSummaryActivityParam val) { return val.basketId; }

		public String getBasketId() {
			return basketId;
		}
		public EswsBasket.EswsBasketOffersInfo getOffer() {
			return offer;
		}
		public ImmutableList<CommonDb.Passenger> getPassengers() {
			return passengers;
		}
		public CommonDb.Ticket getTicket() {
			return ticket;
		}

		/**
		 * The reading side is the ParcelReader constructor below, which must read fields in
		 * exactly the order save writes them.
		 */
		public static final ApiCreator CREATOR = new TicketsSummaryParamCreator();

		/**
		 * Write order is offer, ticket, passengers, basketId; changing it without changing the
		 * ParcelReader constructor would make restored objects read the wrong fields.
		 */
		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(offer, flags);
			out.write(ticket, flags);
			out.write(passengers, flags);
			out.write(basketId);
		}
		/**
		 * Reads in the same order as save: offer, ticket, passengers list, then the basket id
		 * string.
		 */
		public TicketsSummaryActivityParam(ParcelReader in) {
			offer = in.readObject(EswsBasket.EswsBasketOffersInfo.CREATOR);
			ticket = in.readObject(CommonDb.Ticket.CREATOR);
			passengers = in.readImmutableList(CommonDb.Passenger.CREATOR);
			basketId = in.readString();
		}
	}

	/**
	 * Bundle key under which applyBasketInfo stores the joined part error texts for the rollback
	 * task; onTaskCompleted reads it back to fill the rollback info dialog. The class-name prefix
	 * keeps the key distinct from other bundle keys.
	 */
	public static final String BUNDLE_ERROR = TicketSummaryActivity.class.getName() + ".BUNDLE_ERROR";
	public static final String BUNDLE_PLACE_ERROR_FLAG_DIALOG = TicketSummaryActivity.class.getName() + ".BUNDLE_PLACE_ERROR_FLAG_DIALOG";

	/**
	 * Set only from the result of request code 667, and false when that result lacks the extra.
	 */
	public boolean lastBikeWithoutPlace = false;

	/**
	 * What onSaveInstanceState stores: the current param and the vertical scroll offset. onCreate
	 * restores the param directly and hands the offset to a ScrollRestoreRunnable.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {
		public final TicketsSummaryActivityParam activityParam;
		public final int firstVisiblePosition;

		public SavedState(TicketsSummaryActivityParam activityParam, int firstVisiblePosition) {
			super();
			this.activityParam = activityParam;
			this.firstVisiblePosition = firstVisiblePosition;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(activityParam, flags);
			out.write(firstVisiblePosition);
		}

		public static final ApiCreator CREATOR = new TicketSummarySavedStateCreator();
		/**
		 * Reads the param and then the int in the same order save writes them.
		 */
		public SavedState(ParcelReader in) {
			activityParam = (TicketsSummaryActivityParam) in.readObject(TicketsSummaryActivityParam.CREATOR);
			firstVisiblePosition = in.readInt();
		}
	}

	/**
	 * The screen's current state. Every basket refresh replaces it, carrying over the ticket and
	 * passengers and taking the offer and basket id from the server response.
	 */
	public TicketsSummaryActivityParam activityParam;

	public CommonDb.Ticket ticket;
	/**
	 * Mirrors activityParam's offer; applyBasketInfo reassigns both together, so code may read
	 * either.
	 */
	public EswsBasket.EswsBasketOffersInfo offer;
	public ImmutableList<CommonDb.Passenger> passengers;
	public AppSession appSession;
	/**
	 * Currency of the first part with one; updatePriceView keeps the previous value when the offer
	 * has no parts in either direction, so it stays 0 until one is found.
	 */
	public int currency;

	public RobotoTextView priceText;
	public RobotoTextView passengersNumberText;
	public ScrollView scrollView;
	public RelativeLayout chosenDogLayout;
	public RelativeLayout chosenBikeLayout;
	public LinearLayout noExtrasLayout;
	public LinearLayout addDogLayout;
	public LinearLayout addBikeLayout;
	public TextView addDogText;
	public TextView addBikeText;

	public TextView dogInfoText;
	public TextView dogChangeText;
	public TextView bikeInfoText;
	public TextView bikeChangeText;

	public ViewGroup paymentButton;

	public SwipeRefreshLayout swipeRefresh;
	public LinearLayout rootLayout2;
	/**
	 * setPaymentEnabled toggles the button's clickability and colours; this listener stays
	 * attached the whole time.
	 */
	public final TicketSummaryClickListener paymentClickListener = new TicketSummaryClickListener(this);
	/**
	 * Registered in onResume and unregistered in onPause, so it is only registered while the
	 * screen is in the foreground.
	 */
	public final ActivityTask resumePauseHelper = new ActivityTask(this, 1);

	@Override
	public String getScreenName() { return "TicketSummary"; }
	/**
	 * Views are bound first, then the param is resolved, then its fields are copied out, and only
	 * then are the views drawn. The three update calls read both the bound views and the fields,
	 * so this order must be kept.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_summary);
		setTitle(getResources().getString(R.string.title_activity_ticket_summary));

		//Back button in title bar
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		paymentButton =  findViewById(R.id.rl_goto_payment);
		priceText = paymentButton.findViewById(R.id.tv_summary_price);
		scrollView = findViewById(R.id.scroll_view);
		chosenDogLayout = findViewById(R.id.rl_chosen_dog);
		chosenBikeLayout = findViewById(R.id.rl_chosen_bike);
		noExtrasLayout = findViewById(R.id.ll_not_chosen_bike_or_dog);
		addDogLayout = findViewById(R.id.ll_add_dog);
		addBikeLayout = findViewById(R.id.ll_add_bike);
		addDogText = findViewById(R.id.tv_add_dog);
		addBikeText = findViewById(R.id.tv_add_bike);

		dogInfoText = findViewById(R.id.tv_dog_info);
		dogChangeText = findViewById(R.id.tv_dog_change);
		bikeInfoText = findViewById(R.id.tv_bike_info);
		bikeChangeText = findViewById(R.id.tv_bike_change);

		passengersNumberText = paymentButton.findViewById(R.id.tv_passengers_number);

		applyPaddingInsets(paymentButton);

		// set padding of scroll view that is equal to height of the paymentButton for "moving" root view as well as paymentButton
		applyBottomMarginInsets(scrollView);

		swipeRefresh = findViewById(R.id.swipe_refresh_layout);
		// Pull-to-refresh is off; the layout is used only as a progress spinner through
		// setRefreshing, turned on by loadBasket, requestTrainSchema and rollbacks.
		swipeRefresh.setEnabled(false);

		rootLayout2 = findViewById(R.id.ll_root);

		addDogText.setText(AppUtils.underlineText(getString(R.string.tickets_summary_add_dog)));
		addBikeText.setText(AppUtils.underlineText(getString(R.string.tickets_summary_add_bike)));
		dogChangeText.setText(AppUtils.underlineText(getString(R.string.tickets_summary_dog_bike_change)));
		bikeChangeText.setText(AppUtils.underlineText(getString(R.string.tickets_summary_dog_bike_change)));

		// The four extras controls share one listener class, each instance built with a different
		// integer argument from 0 to 3.
		addDogLayout.setOnClickListener(new ActionClickListener(this, 0));
		addBikeLayout.setOnClickListener(new ActionClickListener(this, 1));
		dogChangeText.setOnClickListener(new ActionClickListener(this, 2));
		bikeChangeText.setOnClickListener(new ActionClickListener(this, 3));

		paymentButton.setOnClickListener(paymentClickListener);

		// A fresh start expects the caller to put the param in the intent under this class's name.
		// A recreation reads SavedState under the literal key that onSaveInstanceState writes, and
		// the two strings must stay equal.
		if (savedInstanceState == null) {
			activityParam = getIntent().getParcelableExtra(TicketSummaryActivity.class.getName());
		} else {
			final SavedState savedState = savedInstanceState.getParcelable("cz.aldetor.cpsk.activity.TicketSummaryActivity");
			activityParam = savedState.activityParam;

			// Posted rather than run now so the scroll is applied after the pending layout pass,
			// once the scroll view's content has a height.
			scrollView.post(new ScrollRestoreRunnable(this, savedState));
		}

		ticket = TicketsSummaryActivityParam.extractTicket(activityParam);
		offer = TicketsSummaryActivityParam.extractOffer(activityParam);
		passengers = TicketsSummaryActivityParam.extractPassengers(activityParam);
		// The session is a shared static instance; the pendingMessage, retryCount and
		// analyticsTracker used here all live on it.
		appSession = BaseTaskHost.instance;

		updatePriceView();
		populateJourneys();
		updateExtrasViews();

		// pendingMessage holds the current basket id while this screen is open; applyBasketInfo
		// refreshes it and onBackPressed clears it.
		appSession.pendingMessage = TicketsSummaryActivityParam.extractBasketId(activityParam);

		// The param may carry no passenger list; the count text then keeps whatever the layout
		// defines.
		if (passengers != null)
			passengersNumberText.setText(String.valueOf(passengers.size())); // number of passengers
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu, including the refresh item, show.
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ticket_summary_activity_menu, menu);

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register call in onResume.
		resumePauseHelper.unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the shared session's retryCount is zero, the screen sends the user back to the main
		// screen instead of registering the helper; any other value registers it with false.
		if (appSession.retryCount == 0)
			app.ui.AppUtils.returnToMain(this, this);
		else
			resumePauseHelper.register(this, false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The new intent's extras are not read; the screen only reloads the basket it already
		// knows, without forcing.
		super.onNewIntent(intent);
		loadBasket(false);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		// Refresh forces a server reload and is logged to analytics; it returns true so the event
		// is not passed on.
		if (id == R.id.refresh) {
			loadBasket(true);
			appSession.analyticsTracker.logAction("TicketSummary", "TicketSummary", "OnTap:Action", "Refresh");
			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving the screen asks the server to discard the basket and clears the session's basket id.
	 * onTaskCompleted has no branch for this task, so only its shared final step, re-enabling
	 * payment, runs when it finishes.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		final EswsBasket.EswsThrowBasketAwayParam param = new EswsBasket.EswsThrowBasketAwayParam(TicketsSummaryActivityParam.extractBasketId(activityParam));

		getTaskFragment().executeTask("TASK_THROW_BASKET_AWAY", param, null, false, null);
		appSession.pendingMessage = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key below must equal the literal onCreate reads on recreation.
		super.onSaveInstanceState(outState);
		// Stores the scroll view's vertical scroll offset in pixels under
		// firstVisiblePosition.
		outState.putParcelable("cz.aldetor.cpsk.activity.TicketSummaryActivity", new SavedState(activityParam, scrollView.getScrollY()));
	}

	/**
	 * Request code 666 comes back from either places screen opened in onTaskCompleted. On success
	 * a returned basket is applied with the rollback check; without one the basket is reloaded. On
	 * cancel with the error_dialog flag, a schema load error is shown; any other cancel reloads
	 * the basket.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 666) {
			if (resultCode == RESULT_OK) {

				final EswsBasket.EswsGetBasketInfo basketInfo = data.getParcelableExtra("basketInfo");

				if (basketInfo != null)
					applyBasketInfo(basketInfo, true, false);
				else  {
					loadBasket(false);
				}
			}
			else if (resultCode == RESULT_CANCELED)  {
				if (data != null && data.getBooleanExtra("error_dialog", false)) {
					getDialogsFragment().showError(
							getString(R.string.tickets_summary_load_schema_error),
							CustomApplication.getTextPrimaryColor(),
							CustomApplication.getDialogButtonColor(),
							CustomApplication.getDialogBackgroundColor(),
							CustomApplication.getSecondaryColor());
				}
				else {
					loadBasket(false);
				}
			}
		} else if (requestCode == 667) {
			if (resultCode == RESULT_OK) {
				final EswsBasket.EswsGetBasketInfo basketInfo = data.getParcelableExtra("basketInfo");

				lastBikeWithoutPlace = data.getBooleanExtra("lastBikeReservationWithoutPlace", false);
				if (basketInfo != null)
					applyBasketInfo(basketInfo, true, false);
				else  {
					loadBasket(false);
				}
				scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
			}
		}
	}

	/**
	 * The first test is a separate if, and the rest form one else-if chain; task names differ, so
	 * at most one branch runs. A valid basket result with no offers, or a null first offer, sends
	 * the user to the main screen, because the basket is gone. setTouchBlocked(true) restores
	 * touch, and every path ends with re-enabling payment, even for tasks with no branch here.
	 */
	@Override
	public void onTaskCompleted(final String taskName, final TaskResult result, final Bundle args) {

		if (taskName.equals("TASK_GET_BASKET_INFO")) {
			swipeRefresh.setRefreshing(false);
			setTouchBlocked(true);

			if (result.isValidResult()) {
				final EswsBasket.EswsGetBasketInfoResult getResult = (EswsBasket.EswsGetBasketInfoResult) result;
				if (getResult.getInfo().getOffers().isEmpty() || getResult.getInfo().getOffers().get(0) == null)
					app.ui.AppUtils.returnToMain(this, this);
				else
					applyBasketInfo(getResult.getInfo(), true, false);
			}
			else {
				showError(result.getError());
			}
		}
		if (taskName.equals("TASK_ROLLBACK_PRICE_OFFER")) {
			swipeRefresh.setRefreshing(false);
			setTouchBlocked(true);

			if (result.isValidResult()) {
				final EswsBasket.EswsPriceOfferRollbackResult getResult = (EswsBasket.EswsPriceOfferRollbackResult) result;
				if (getResult.getInfo().getOffers().isEmpty() || getResult.getInfo().getOffers().get(0) == null)
					app.ui.AppUtils.returnToMain(this, this);
				else
					applyBasketInfo(getResult.getInfo(), false, true);

				// The dialog text is the newline-joined part errors that applyBasketInfo stored
				// under BUNDLE_ERROR when it started this rollback. commitAllowingStateLoss lets
				// the dialog be added even if the result arrives after the activity saved its
				// state.
				DialogFragment dialog = InfoDialog.newInstance(getString(R.string.tickets_summary_dialog_rollback_title), args.getString(BUNDLE_ERROR), false);
				dialog.setCancelable(false);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(dialog, InfoDialog.INFO_DIALOG_TAG);
				ft.commitAllowingStateLoss();
			}
			else {
				showError(result.getError());
			}
		}
		else if (taskName.equals("TASK_SET_TRAIN_PLACES")) {
			// Success does not redraw here; it starts a fresh basket load, whose own result
			// redraws and restores touch.
			if (result.isValidResult()) {
				loadBasket(false);
			}
			else {
				swipeRefresh.setRefreshing(false);
				showTextToast(result.getError().getMsg(appSession), 0);
			}
		}
		else if (taskName.equals("TASK_GET_TRAIN_SCHEMA")) {
			swipeRefresh.setRefreshing(false);

			if (result.isValidResult()) {
				final EswsBasket.EswsGetTrainSchema1Result trainSchema1Result = (EswsBasket.EswsGetTrainSchema1Result)result;
				if (trainSchema1Result.getInfo() != null) {

					EswsBasket.EswsGetTrainSchemaInfo schemasInfo = trainSchema1Result.getInfo();

					if ((schemasInfo.getVehicleSchema() != null && !schemasInfo.getVehicleSchema().isEmpty()) ||
						schemasInfo.getVehicleBgSchema() == null || schemasInfo.getVehicleBgSchema().isEmpty()) {
						final PlacesActivity.PlacesActivityParam activityParam = new PlacesActivity.PlacesActivityParam(
								TicketsSummaryActivityParam.extractBasketId(this.activityParam),
								this.activityParam.getOffer().getPriceHandle(),
								trainSchema1Result.getParam().getConnectionTrain(),
								trainSchema1Result.getParam().isBack(),
								schemasInfo);

						startActivityForResult(new Intent(appSession.context, PlacesActivity.class)
								.putExtra(PlacesActivity.class.getName(), activityParam),
								666);
					}
					else {
						// The background variant also needs the class and the min and max counts,
						// which requestTrainSchema passed through the task's args bundle.
						final PlacesBgActivity.PlacesActivityParam activityParam = new PlacesBgActivity.PlacesActivityParam(
								TicketsSummaryActivityParam.extractBasketId(this.activityParam),
								this.activityParam.getOffer().getPriceHandle(),
								trainSchema1Result.getParam().getConnectionTrain(),
								trainSchema1Result.getParam().isBack(),
								args.getString("currentClass"),
								args.getInt("minCount"),
								args.getInt("maxCount"),
								schemasInfo);

						startActivityForResult(new Intent(appSession.context, PlacesBgActivity.class)
								.putExtra(PlacesBgActivity.class.getName(), activityParam),
								666);
					}


				}
			}
			else {
				showError(result.getError());
			}
		}
		else if (taskName.equals("TASK_SET_ACTIVATION_TYPE")) {
			if (result.isValidResult()) {
				swipeRefresh.setRefreshing(false);
				setTouchBlocked(true);

				if (result.isValidResult()) {
					final EswsBasket.EswsSetActivationTypeResult setResult = (EswsBasket.EswsSetActivationTypeResult) result;
					if (setResult.getInfo().getOffers().isEmpty() || setResult.getInfo().getOffers().get(0) == null)
						app.ui.AppUtils.returnToMain(this, this);
					else
						applyBasketInfo(setResult.getInfo(), false, false);
				} else {
					showError(result.getError());
				}
			}
			else {
				swipeRefresh.setRefreshing(false);
				showTextToast(result.getError().getMsg(appSession), 0);
			}
		}
		else if (taskName.equals("TASK_REMOVE_FROM_PRICE_OFFER")) {
			swipeRefresh.setRefreshing(false);
			setTouchBlocked(true);

			if (result.isValidResult()) {
				final EswsBasket.EswsRemoveFromPriceOfferResult removeResult = (EswsBasket.EswsRemoveFromPriceOfferResult) result;
				if (removeResult.getInfo().getOffers().isEmpty() || removeResult.getInfo().getOffers().get(0) == null)
					app.ui.AppUtils.returnToMain(this, this);
				else
					applyBasketInfo(removeResult.getInfo(), false, false);
			}
			else {
				showError(result.getError());
			}
		}

		setPaymentEnabled(true);
	}

	/**
	 * Cancels pending basket reads, place settings and part removals before a new request is
	 * issued; tasks under other names, such as rollback, schema or activation, keep running.
	 */
	public void cancelBasketTasks() {
		getTaskFragment().cancelTask("TASK_GET_BASKET_INFO", null);
		getTaskFragment().cancelTask("TASK_SET_TRAIN_PLACES", null);
		getTaskFragment().cancelTask("TASK_REMOVE_FROM_PRICE_OFFER", null);
	}

	/**
	 * Builds one ItemBase per index, reading all three lists at index i, so parts and passengers
	 * must be at least as long as conns. Each item gets its own MultiCallback built with 7. For
	 * example, a round trip with there true gives direction 1 to every item.
	 */
	public ArrayList<ItemBase> buildItems(final ArrayList<CrwsConnections.CrwsConnectionInfo> conns, final ArrayList<EswsBasket.EswsBasketOffersPartsInfo> parts, final ArrayList<List<CommonDb.Passenger>> passengers, boolean roundTip, boolean there) {

		ArrayList<ItemBase> items = new ArrayList<>();

		// direction: 0 = one way, 1 = there, 2 = back
		for (int i = 0; i < conns.size(); i++) {
			if  (!roundTip)
				items.add(new ItemBase(conns.get(i), parts.get(i) , passengers.get(i), new MultiCallback(this, 7), true, 0));
			else {
				if (there) {
					items.add(new ItemBase(conns.get(i), parts.get(i), passengers.get(i), new MultiCallback(this, 7), true, 1));
				}else {
					items.add(new ItemBase(conns.get(i), parts.get(i), passengers.get(i), new MultiCallback(this, 7), true, 2));
				}
			}
		}
		return items;
	}

	/**
	 * Shows the spinner, makes the window ignore touches and disables payment before the request;
	 * the GET_BASKET_INFO branch of onTaskCompleted undoes all three.
	 */
	public void loadBasket(boolean forceReload) {
		swipeRefresh.setRefreshing(true);
		setTouchBlocked(false);

		cancelBasketTasks();

		final EswsBasket.EswsGetBasketInfoParam param = new EswsBasket.EswsGetBasketInfoParam(TicketsSummaryActivityParam.extractBasketId(activityParam), forceReload);

		setPaymentEnabled(false);
		getTaskFragment().executeTask("TASK_GET_BASKET_INFO", param, null, false, null);
	}

	/**
	 * Collects the activity's passengers named by each price's passenger indices, in price order.
	 * A passenger named by two prices appears twice, and every index must lie within the
	 * activity's passenger list.
	 */
	public ArrayList<CommonDb.Passenger> passengersFor(EswsBasket.EswsBasketOffersPartsInfo part) {
		ArrayList<CommonDb.Passenger> passengers = new ArrayList<>();

		for (EswsBasket.EswsBasketOffersPricesInfo price : part.getPrices()) {
			for (Integer index : price.getPassengerIdx()) {
				passengers.add(this.passengers.get(index));
			}
		}
		return passengers;
	}

	/**
	 * Bolds each non-overlapping occurrence of substring, restarting the search just past each
	 * match. For example, in "Praha - Praha" the substring "Praha" gets spans 0..5 and 8..13. The
	 * early return matters for the empty string: indexOf would match at start every time and start
	 * would never advance.
	 */
	public static void applyBoldSpans(SpannableStringBuilder builder, final String substring) {
		if (substring == null || substring.isEmpty() ) return;

		final String string = builder.toString();

		int start = 0;
		while (start < string.length()) {
			int index = string.indexOf(substring, start);
			if (index < 0)
				break;
			else {
				builder.setSpan(new StyleSpan(Typeface.BOLD), index, index + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			start = index + substring.length();
		}
	}

	/**
	 * A part linked to a counterpart in the other direction of a round trip gets a two-line
	 * message with both stations and both travel dates. Otherwise the message is one-way. Station
	 * names and dates are bolded wherever they occur in the text.
	 */
	public void showRemovePartDialog(final ItemBase item) {
		boolean roundTrip = (offer.getPartsBack().isEmpty()) ? false : true;
		CharSequence message;
		if (roundTrip && (item.part.getTherePart() >= 0 || item.part.getBackPart() >= 0)) {
			String str1 = getString(R.string.tickets_summary_remove_part_message_round_trip_intro);

			// For a back item, direction 2, the from name comes from the last train's arrival and
			// the to name from the first train's departure, so the stations read in outbound
			// order.
			String stationFromName = getStationName(item.conn, item.direction != 2);
			String stationToName = getStationName(item.conn, item.direction == 2);

			String dateFrom = getFormattedDate(ticket.getOutboundConnection());
			String dateTo = getFormattedDate(ticket.getReturnConnection());

			String str2 = getString(R.string.tickets_summary_remove_part_message_round_trip_details, stationFromName, stationToName, dateFrom, dateTo);

			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(str1).append("\n").append(str2);

			applyBoldSpans(ssb, stationFromName);
			applyBoldSpans(ssb, stationToName);
			applyBoldSpans(ssb, dateFrom);
			applyBoldSpans(ssb, dateTo);

			message = ssb;
		}
		else {
			String fromStation = getStationName(item.conn, true);
			String toSTation = getStationName(item.conn, false);

			String rawMessage = getString(R.string.tickets_summary_remove_part_message_one_way, fromStation, toSTation);
			SpannableStringBuilder ssb = new SpannableStringBuilder(rawMessage);
			applyBoldSpans(ssb, fromStation);
			applyBoldSpans(ssb, toSTation);
			message = ssb;
		}

		// The dialog gets the part's first train, so a part reaching here must have at least one
		// train.
		EswsBasket.EswsBasketOffersTrainsInfo  trainInfo = item.part.getTrains().get(0);
		boolean isBack = (item.direction == 2);

		Bundle args = new Bundle();
		args.putParcelable(RemoveTrainPartDialog.trainKey, trainInfo);
		args.putBoolean(RemoveTrainPartDialog.isBackKey, isBack);
		args.putCharSequence(RemoveTrainPartDialog.messageKey, message);
		RemoveTrainPartDialog dialog = new RemoveTrainPartDialog();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "RemovePartOfferDialog");
	}

	/**
	 * Allows removal only when the offer has at least two parts in total, and not when it is
	 * exactly one there part plus one back part linked as a round trip. For example, 2 there and 0
	 * back gives true, 1 linked there plus 1 back gives false, and a single part gives false.
	 */
	public boolean canRemovePart(ItemBase item) {
		boolean roundTrip = !offer.getPartsBack().isEmpty()
				&& (item.part.getTherePart() >= 0 || item.part.getBackPart() >= 0);

		return (offer.getParts().size() + offer.getPartsBack().size() > 1)
				&& (!(offer.getParts().size() == 1 && offer.getPartsBack().size() == 1 && roundTrip));
	}

	/**
	 * Sends the device's GL texture limits as the schema width and maxHeight in a JSON object
	 * under schemaParam. If building the JSON fails, the error is reported and whatever JSON was
	 * built is still sent. The class and the count limits do not go to the server; they ride in
	 * the task args to the schema branch of onTaskCompleted.
	 */
	public void requestTrainSchema(final int connectionTrain, final boolean isBack, final String currentClass, final int minCount, final int maxCount) {
		cancelBasketTasks();

		final int[] maxTextureSize = DeviceInfo.getGlTextureLimits(this);
		JSONObject jsonSchemaParam = new JSONObject();
		JSONObject jsonObject = new JSONObject();

		try {
			jsonSchemaParam.put("width", maxTextureSize[0]);
			jsonSchemaParam.put("maxHeight", maxTextureSize[1]);
			jsonObject.put("schemaParam", jsonSchemaParam);
		} catch (JSONException e) {
			CommonUtils.reportError(TAG, "getTrainSchema: Failed to build JSON with: " + e.getMessage());
		}

		final EswsBasket.EswsGetTrainSchema1Param param = new EswsBasket.EswsGetTrainSchema1Param(activityParam.getBasketId(),
				activityParam.getOffer().getPriceHandle(),
				connectionTrain,
				isBack, jsonObject.toString());

			Bundle b = new Bundle();
			b.putString("currentClass", currentClass);
			b.putInt("minCount", minCount);
			b.putInt("maxCount", maxCount);

			swipeRefresh.setRefreshing(true);
			getTaskFragment().executeTask("TASK_GET_TRAIN_SCHEMA", param, b, false, null);
	}

	/**
	 * Errors flagged as a definitely lost basket show the toast and also return to the main
	 * screen; all others only show the toast.
	 */
	public void showError(TaskErrors.ITaskError error) {
		//check for definitely lost basket errors
		if (EswsEnums.EswsErrorFlags.BASKET_DEFINITELY_LOST.contains(error.getId())) {
			showTextToast(error.getMsg(appSession), 0);
			app.ui.AppUtils.returnToMain(this, this);
			return;
		}

		showTextToast(error.getMsg(appSession), 0);
	}

	/**
	 * Despite the parameter's name, true clears FLAG_NOT_TOUCHABLE so the window accepts touches
	 * again, and false sets it so every touch is ignored; loadBasket passes false while loading.
	 */
	public void setTouchBlocked(boolean blocked) {
		if (blocked)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		else
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/**
	 * Disabling only stops clicks and dims the price, the label and the arrow to the secondary
	 * colour; enabling sets all three back to white.
	 */
	public void setPaymentEnabled(boolean enabled) {
		paymentButton.setClickable(enabled);
		((TextView) findViewById(R.id.tv_summary_price)).setTextColor(ContextCompat.getColor(this, enabled ? R.color.white : R.color.secondary_normal));
		((TextView) findViewById(R.id.tv_goto_payment)).setTextColor(ContextCompat.getColor(this, enabled ? R.color.white : R.color.secondary_normal));

		// set color of the payment arrow drawable
		((ImageView) findViewById(R.id.iv_goto_payment))
				.getDrawable()
				.mutate()
				.setColorFilter(ContextCompat.getColor(this, enabled ? R.color.white : R.color.secondary_normal), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The first offer and the basket id from the response replace the param, keeping the ticket
	 * and passengers. With checkRollback set and fromRollback clear, the first offer that allows a
	 * rollback starts the rollback task and skips the redraw, because the rollback result redraws.
	 * The price error dialog is checked whatever the rollback decision.
	 */
	public void applyBasketInfo(final EswsBasket.EswsGetBasketInfo basketInfo, boolean checkRollback, boolean fromRollback) {
		if (!basketInfo.getOffers().isEmpty()) {
			activityParam = new TicketsSummaryActivityParam(basketInfo.getOffers().get(0), activityParam.getTicket(), activityParam.getPassengers(), basketInfo.getId());
			offer = activityParam.getOffer();
			appSession.pendingMessage = TicketsSummaryActivityParam.extractBasketId(activityParam);
		}

		//Check if rollback is needed
		boolean rollback = false;
		if (checkRollback && !fromRollback) {
			for (EswsBasket.EswsBasketOffersInfo basketInfoOffer : basketInfo.getOffers()) {
				if (basketInfoOffer.canRollbackPriceOffer()) {
					// The rollback uses activityParam's basket id and price handle, which at this
					// point already hold the response's first offer.
					final EswsBasket.EswsPriceOfferRollbackParam param = new EswsBasket.EswsPriceOfferRollbackParam(activityParam.getBasketId(), activityParam.getOffer().getPriceHandle());

					ImmutableList<EswsBasket.EswsBasketOffersPartsInfo> therePart = basketInfoOffer.getParts();
					ImmutableList<EswsBasket.EswsBasketOffersPartsInfo> backPart = basketInfoOffer.getPartsBack();

					List<EswsBasket.EswsBasketOffersPartsInfo> objectArrayList = new ArrayList<>(therePart);
					objectArrayList.addAll(backPart);

					// Joins the non-empty error texts of all there and back parts with newlines;
					// parts with errors "A", "" and "B" give "A\nB".
					StringBuilder errInfo = new StringBuilder();
					for (EswsBasket.EswsBasketOffersPartsInfo partsInfo : objectArrayList) {
						if (!partsInfo.getErrInfo().isEmpty()) {
							if (!errInfo.toString().isEmpty())
								errInfo.append("\n");
							errInfo.append(partsInfo.getErrInfo());
						}
					}
					Bundle b = new Bundle();
					b.putString(BUNDLE_ERROR, errInfo.toString());

					swipeRefresh.setRefreshing(true);
					getTaskFragment().executeTask("TASK_ROLLBACK_PRICE_OFFER", param, b, false, null);
					rollback = true;
					break;
				}
			}
		}

		// No offer, a null first offer or a negative price shows the non-cancelable error flag
		// dialog instead of redrawing.
		if (basketInfo.getOffers().isEmpty() || basketInfo.getOffers().get(0) == null || basketInfo.getOffers().get(0).getPrice() < 0) {
			DialogFragment errorDialog = new ErrorFlagDialog();
			errorDialog.setCancelable(false);
			errorDialog.show(getSupportFragmentManager(), ErrorFlagDialog.CLASS_DIALOG_TAG);
		} else if (!rollback) {
			updatePriceView();
			updateExtrasViews();
			populateJourneys();
			// A non-empty changes field is turned into a message about the ticket and shown after
			// the redraw.
			if (basketInfo.getChanges() != null && basketInfo.getChanges().length() != 0) {
				final String message = CommonUtils.formatTicketInfo(basketInfo.getChanges(), ticket);
				getDialogsFragment().showMessage(message,
						CustomApplication.getTextPrimaryColor(),
						CustomApplication.getDialogButtonColor(),
						CustomApplication.getDialogBackgroundColor(),
						CustomApplication.getSecondaryColor());
			}
		}
	}

	/**
	 * The add row shows only when the offer has extras info, a maxCount above 0 and a count of 0
	 * or less. The chosen row shows when the count is above 0. For example, maxCount 2 with count
	 * 0 shows only the add row, count 1 shows only the chosen row, and missing info hides both.
	 */
	public void updateExtrasViews() {
		addDogLayout.setVisibility(!(TicketsSummaryActivityParam.extractOffer(activityParam).getDogsInfo() != null && TicketsSummaryActivityParam.extractOffer(activityParam).getDogsInfo().getMaxCount() > 0 && TicketsSummaryActivityParam.extractOffer(activityParam).getDogsInfo().getCount() <= 0) ? View.GONE : View.VISIBLE);
		addBikeLayout.setVisibility(!(TicketsSummaryActivityParam.extractOffer(activityParam).getBikesInfo() != null && TicketsSummaryActivityParam.extractOffer(activityParam).getBikesInfo().getMaxCount() > 0 && TicketsSummaryActivityParam.extractOffer(activityParam).getBikesInfo().getCount() <= 0) ? View.GONE : View.VISIBLE);

		chosenDogLayout.setVisibility(!(TicketsSummaryActivityParam.extractOffer(activityParam).getDogsInfo() != null && TicketsSummaryActivityParam.extractOffer(activityParam).getDogsInfo().getCount() > 0) ? View.GONE : View.VISIBLE);
		chosenBikeLayout.setVisibility(!(TicketsSummaryActivityParam.extractOffer(activityParam).getBikesInfo() != null && TicketsSummaryActivityParam.extractOffer(activityParam).getBikesInfo().getCount() > 0) ? View.GONE : View.VISIBLE);

		// Any visible chosen row gives the no-extras block an 8dp top padding; with none visible,
		// the padding is 0.
		noExtrasLayout.setPadding(0, (chosenDogLayout.getVisibility() == View.VISIBLE ||
						chosenBikeLayout.getVisibility() == View.VISIBLE) ?
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()) :
				0
				, 0, 0);

		// The info texts are only refreshed when their info exists, so a missing one keeps its old
		// text on a hidden row.
		if (TicketsSummaryActivityParam.extractOffer(activityParam).getDogsInfo() != null)
			dogInfoText.setText(getString(R.string.tickets_summary_dogs, String.valueOf(TicketsSummaryActivityParam.extractOffer(activityParam).getDogsInfo().getCount())));
		if (TicketsSummaryActivityParam.extractOffer(activityParam).getBikesInfo() != null)
			bikeInfoText.setText(getString(R.string.tickets_summary_bikes, String.valueOf(TicketsSummaryActivityParam.extractOffer(activityParam).getBikesInfo().getCount())));

		// The add-bike row loses its 8dp left padding exactly when a dog is chosen.
		addBikeLayout.setPadding((TicketsSummaryActivityParam.extractOffer(activityParam).getDogsInfo() != null && TicketsSummaryActivityParam.extractOffer(activityParam).getDogsInfo().getCount() > 0) ?
				0 :
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())
				,0 ,0 ,0);
	}

	/**
	 * Takes the currency from the first there part, or from the first back part when there are no
	 * there parts. formatPrice returning an empty string hides the price instead of showing it
	 * blank.
	 */
	public void updatePriceView() {
		priceText.setVisibility(View.VISIBLE);

		if (!offer.getParts().isEmpty()) {
			currency = offer.getParts().get(0).getCurrency();
		} else  if (!offer.getPartsBack().isEmpty()){
			currency = offer.getPartsBack().get(0).getCurrency();
		}

		final String priceStr = AppUtils.formatPrice(offer.getPrice(), currency, -1, this, true);

		if (priceStr.isEmpty())
			priceText.setVisibility(View.GONE);
		else
			priceText.setText(priceStr);
	}

	/**
	 * Rebuilds every journey view from scratch. For each offer part, it copies the ticket's
	 * outbound or return connection, keeping only the trains the part names by connectionTrain
	 * index, in part order. It then places each there item next to its linked back item. setIndex
	 * records each part's position in its own list, which showActivationTypeDialog later sends as
	 * the connection index.
	 */
	public void populateJourneys() {
		rootLayout2.removeAllViews();

		ArrayList<ItemBase> backPartItems = null;
		ArrayList<ItemBase> thePartItems = null;

		final ArrayList<CrwsConnections.CrwsConnectionInfo> conns = new ArrayList<>();
		final ArrayList<EswsBasket.EswsBasketOffersPartsInfo> parts = new ArrayList<>();
		final ArrayList<List<CommonDb.Passenger>> passengers = new ArrayList<>();

		// Any return connection makes the trip a round trip, so there items get direction 1
		// instead of 0.
		boolean roundTrip = (ticket.getReturnConnection() != null);

		CrwsConnections.CrwsConnectionInfo there = ticket.getOutboundConnection();
		if (there != null) {

			for (int i=0; i < TicketsSummaryActivityParam.extractOffer(activityParam).getParts().size(); i++) {

				CrwsConnections.CrwsConnectionInfo conn = there;
				EswsBasket.EswsBasketOffersPartsInfo part = TicketsSummaryActivityParam.extractOffer(activityParam).getParts().get(i);

				ImmutableList.Builder<CrwsConnections.CrwsConnectionTrainInfo> sortedTrains = ImmutableList.builder();
				for (EswsBasket.EswsBasketOffersTrainsInfo trainsInfo : part.getTrains())
					sortedTrains.add(conn.getTrains().get(trainsInfo.getConnectionTrain()));


				conn = new CrwsConnections.CrwsConnectionInfo(conn.getCombId(), conn.getId(),
						"", "",
						conn.getPrice(), conn.getPrices(), conn.getRemarks(), sortedTrains.build(),
						conn.getRestrictions(), conn.getLegends(), conn.getBuyTicketType(),
						conn.getPriceOffer(), conn.getLinkDistStart(), conn.getLinkDistEnd(),
						conn.getMoveCoorXStart(), conn.getMoveCoorYStart(),
						conn.getMoveCoorXEnd(), conn.getMoveCoorYEnd());
				part.setIndex(i);

				conns.add(conn);
				parts.add(part);
				passengers.add(passengersFor(part));
			}

			thePartItems = buildItems(conns, parts, passengers, roundTrip, true);

		}

		CrwsConnections.CrwsConnectionInfo back = ticket.getReturnConnection();
		// The three lists are reused for the back direction; clearing them is harmless because the
		// there items are already built from the entries themselves.
		conns.clear(); parts.clear(); passengers.clear();

		if (back != null) {

			for (int i=0; i < TicketsSummaryActivityParam.extractOffer(activityParam).getPartsBack().size(); i++) {

				CrwsConnections.CrwsConnectionInfo conn = back;
				EswsBasket.EswsBasketOffersPartsInfo part = TicketsSummaryActivityParam.extractOffer(activityParam).getPartsBack().get(i);


				ImmutableList.Builder<CrwsConnections.CrwsConnectionTrainInfo> sortedTrains = ImmutableList.builder();
				for (EswsBasket.EswsBasketOffersTrainsInfo trainsInfo : part.getTrains())
					sortedTrains.add(conn.getTrains().get(trainsInfo.getConnectionTrain()));


				conn = new CrwsConnections.CrwsConnectionInfo(conn.getCombId(), conn.getId(),
						"", "",
						conn.getPrice(), conn.getPrices(), conn.getRemarks(), sortedTrains.build(),
						conn.getRestrictions(), conn.getLegends(), conn.getBuyTicketType(),
						conn.getPriceOffer(), conn.getLinkDistStart(), conn.getLinkDistEnd(),
						conn.getMoveCoorXStart(), conn.getMoveCoorYStart(),
						conn.getMoveCoorXEnd(), conn.getMoveCoorYEnd());
				part.setIndex(i);

				conns.add(conn);
				parts.add(part);
				passengers.add(passengersFor(part));
			}

			backPartItems = buildItems(conns, parts, passengers, roundTrip, false);
		}

		ArrayList<ItemBase> sortedItems = new ArrayList<>();
		ArrayList<ItemBase> pairedBackItems = new ArrayList<>();

		// Each there item is followed by the back item at its getBackPart index, and unlinked back
		// items go last. For example, there items T0 linked to 1 and T1 unlinked, with back items
		// B0 and B1, give T0, B1, T1, B0. The original indexes stay valid because paired items are
		// removed only after the loop.
		if (thePartItems != null) {
			for (ItemBase segment : thePartItems) {
				sortedItems.add(segment);
				if (segment.part.getBackPart() != -1 && backPartItems != null ) {
					ItemBase backItem = backPartItems.get(segment.part.getBackPart());
					sortedItems.add(backItem);
					// removed after the loop so that back part indexes stay valid
					pairedBackItems.add(backItem);
				}
			}
		}

		if (backPartItems != null) {
			backPartItems.removeAll(pairedBackItems);
		}

		if (backPartItems != null && !backPartItems.isEmpty()) {
			sortedItems.addAll(backPartItems);
		}

		for (ItemBase item : sortedItems) {

			FjResultJourney jf = new FjResultJourney(this);
			FjResultJourney.FjResultJourneyViewCache viewCache = new FjResultJourney.FjResultJourneyViewCache(appSession, this);
			jf.viewCache = viewCache;
			jf.appConfig = viewCache.getGct();
			// This field is static, so the assignment in each pass sets it for all journey views
			// at once.
			FjResultJourney.fragmentManager = getSupportFragmentManager();
			// The bottom padding is set to the negative of the normal vertical margin.
			jf.setPadding(jf.getPaddingLeft(),jf.getPaddingTop(),jf.getPaddingRight(), -jf.getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));

			// For the one provider the code names, a there part with no class whose linked back
			// part has one shows the back part's class and choices, and uses listener index 0.
			// Every other item gets no class choice and index 1.
			if (item.direction == 1 && "ZSSK".equals(item.part.getProvider()) && item.part.getCurrentClass().isEmpty() && item.part.getBackPart() >= 0 && !(offer.getPartsBack().get(item.part.getBackPart()).getCurrentClass().isEmpty())) {
				jf.setJourneyTicketSummary(item.conn, item.part, item.passengers, item.callbacks, getSupportFragmentManager(), item.direction, "TicketSummary",
						new ItemsWithTitle(offer.getPartsBack().get(item.part.getBackPart()).getCurrentClass(), offer.getPartsBack().get(item.part.getBackPart()).getClasses()),
						canRemovePart(item),
						new TicketItemClickListener(this, item, 0));
			}
			else {
				jf.setJourneyTicketSummary(item.conn, item.part, item.passengers, item.callbacks, getSupportFragmentManager(), item.direction, "TicketSummary", null,
						canRemovePart(item),
						new TicketItemClickListener(this, item, 1));
			}
			rootLayout2.addView(jf);

			// A part sold with a choice of activation types shows its type, which the change link lets the user pick.
			final EswsBasket.EswsActivationInfo activationInfo = item.part.getActivationInfo();
			// The row appears only when more than one activation type is possible; type 1 is
			// labelled manual and any other value automatic.
			if (activationInfo != null && activationInfo.getPossibleActivationTypes().size() > 1) {
				final View row = getLayoutInflater().inflate(R.layout.ticket_summary_activation_row, rootLayout2, false);
				((TextView) row.findViewById(R.id.tv_activation_value)).setText(activationInfo.getActivationType() == 1
						? R.string.tickets_summary_activation_options_manual : R.string.tickets_summary_activation_options_automatic);
				final TextView change = row.findViewById(R.id.tv_activation_change);
				change.setText(AppUtils.underlineText(getString(R.string.tickets_summary_journey_change)));
				change.setOnClickListener(new TicketItemClickListener(this, item, 2));
				rootLayout2.addView(row);
			}
		}
	}

	/** Opens the choice of the part's activation type; the dialog sends the chosen type to the e-shop. */
	public void showActivationTypeDialog(ItemBase item) {
		// The connection index is the position set by setIndex in populateJourneys, within the
		// there or back list as the back flag tells.
		final ActivationTypeDialog2 dialog = new ActivationTypeDialog2();
		final Bundle args = new Bundle();
		args.putParcelable("BUNDLE_ACTIVATION_INFO", item.part.getActivationInfo());
		args.putBoolean("BUNDLE_IS_BACK_PART", item.direction == 2);
		args.putInt("BUNDLE_CONNECTION_INDEX", item.part.getIndex());
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), ActivationTypeDialog2.TAG);
	}

	/**
	 * Takes the first train's departure index or the last train's arrival index and looks it up in
	 * that train's route. It returns "" for a null connection, no trains, no train data, or an
	 * index past the route's end.
	 */
	public static String getStationName(CrwsConnections.CrwsConnectionInfo conn, boolean from) {
		String stationName = "";

		if (conn != null && !conn.getTrains().isEmpty()) {

			CrwsConnections.CrwsConnectionTrainInfo trainInfo = from ? conn.getTrains().get(0) : conn.getTrains().get(conn.getTrains().size() - 1);
			int stationIndex = from ? trainInfo.getFrom() : trainInfo.getTo();
			if (trainInfo.getTrainData() != null && trainInfo.getTrainData().getRoute().size() > stationIndex)
				stationName = trainInfo.getTrainData().getRoute().get(stationIndex).getStation().getName();
		}

		return stationName;
	}

	/**
	 * Formats the first train's first date-time as day, month and four-digit year, with no leading
	 * zeros; it returns "" for a null connection or one with no trains.
	 */
	public static String getFormattedDate(CrwsConnections.CrwsConnectionInfo conn) {
		String formattedDate = "";
		if (conn != null && !conn.getTrains().isEmpty()) {
			formattedDate = TimeFormats.formatTimeWithPattern(conn.getTrains().get(0).getDateTime1(), "d.M.yyyy");
		}
		return formattedDate;
	}

	/**
	 * One journey row: a connection trimmed to one part's trains, that part, the part's passengers
	 * and a callback. direction is 0 for one-way, 1 for there and 2 for back; items built here
	 * always set isForTicketSummary true.
	 */
	public static class ItemBase {
		public final CrwsConnections.CrwsConnectionInfo conn;
		public final EswsBasket.EswsBasketOffersPartsInfo part;
		public final List<CommonDb.Passenger> passengers;
		public final ViewActionCallback callbacks;
		public final boolean isForTicketSummary;
		public final int direction;

		public ItemBase(CrwsConnections.CrwsConnectionInfo conn, EswsBasket.EswsBasketOffersPartsInfo part,
				List<CommonDb.Passenger> passengers, ViewActionCallback callbacks, boolean isForTicketSummary,
				int direction) {
			this.conn = conn;
			this.part = part;
			this.passengers = passengers;
			this.callbacks = callbacks;
			this.isForTicketSummary = isForTicketSummary;
			this.direction = direction;
		}
	}
}
