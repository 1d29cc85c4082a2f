/*
 * Collects the passenger list for a ticket purchase, or for a passenger setup with no ticket when
 * launched with the notForTicket extra, and shows one ParamsPassengerLine view for each entry in
 * passengers. onCreate reads the intent extras, seeds the list from the session's saved passenger
 * group and builds the lines. When a profile is active it also starts a task whose result can
 * replace the list with synced passengers. Submitting checks the lines against the price-offer
 * flag tests, then either hands a capped passenger list to the CheckoutController or sends a JSON
 * price request whose result in onTaskCompleted opens the next screen. Passengers and names are
 * written back to the settings on stop, on back and on up navigation.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.circlegate.roboto.RobotoTextView;
import com.google.common.collect.ImmutableList;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;
import app.adapter.EventRouter;
import app.log.CommonUtils;
import app.log.DeviceInfo;
import app.log.TimeConstants;
import text.StringUtils;
import app.ui.AppUtils;
import app.ui.CheckoutCallbacks;
import app.ui.CheckoutController;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.CannotBuyTicketYetDialog;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.dialog.ConnectionReleasedCallback;
import cz.aldetor.cpsk.dialog.ConnectionReleasedDialog;
import cz.aldetor.cpsk.dialog.DialogCancelListener;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.CustomScrollView;
import cz.aldetor.cpsk.view.ParamsPassengerLine;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces so that dialogs, the task fragment and the CheckoutController
 * built in onCreate can call back into this activity; most of these callbacks switch the spinner
 * and window touch together.
 */
public class PassengersActivity extends BaseActivityWithActionBar implements DialogCancelListener, TaskCompletionListener, ConnectionReleasedCallback, CheckoutCallbacks {
	/**
	 * newTicketIntent stores the Ticket parcelable under this key, and onCreate reads the ticket
	 * back from it.
	 */
	public static final String titleExtraKey = PassengersActivity.class.getName().concat(".BUNDLE_TITLE");
	/**
	 * Optional message that onCreate shows in an alert, but only on first creation and never when
	 * the activity is recreated with saved state.
	 */
	public static final String initialErrorMessageExtraKey = PassengersActivity.class.getName().concat(".EXTRA_INITIAL_ERROR_MESSAGE");

	/**
	 * Stays null when launched through newNotForTicketIntent; the ticket-mode code paths read its
	 * connections without a null check.
	 */
	public CommonDb.Ticket ticket;
	public boolean backTicket;
	/**
	 * Passed unchanged to checkout and to the alternative-offers price request.
	 */
	public int handle;
	/**
	 * The list being edited; getPassengerList and submitPassengers use only its first
	 * maxPassengers entries.
	 */
	public ArrayList<CommonDb.Passenger> passengers;
	/**
	 * Baseline that savePassengerNames compares with passengers; after a profile sync it is
	 * rebuilt from the synced group.
	 */
	public ArrayList<CommonDb.Passenger> defaultPassengers;
	public boolean notForTicket;

	public SwipeRefreshLayout swipeRefresh;
	public LinearLayout passengersContainer;
	public FragmentManager fragmentManager;
	public TypedValue textPrimaryColor;
	public ImageButton addPassengerButton;
	public RelativeLayout gotoSummaryLayout;
	public CustomScrollView scrollView;
	public RobotoTextView passengersNumberText;
	public DialogsFragment errorDialogs;
	/**
	 * Makes sure onDestroy removes the layout listener only when onCreate actually added it.
	 */
	public boolean layoutListenerAdded = false;
	/**
	 * Set in onCreate to 120 dp converted to pixels with the current display metrics.
	 */
	public int dimensionPx;
	public int scrollOffset;
	public int unusedInt;
	public CheckoutController priceRequester;
	public long lastTapTime = 0L;

	public AppSession session;

	@Override
	public final String getSessionId() {
		return null;
	}

	@Override
	public final String getScreenName() {
		return "Passengers";
	}

	/**
	 * These four fields describe the default passenger type found in onCreate, and createPassenger
	 * builds every new passenger from them.
	 */
	public int passengerTypeId;
	public String passengerTypeName;
	public ImmutableList<Integer> passengerTypeReductions;
	public int passengerTypeFlags;

	/**
	 * Starting cap, which onCreate replaces with getMaxPassengers() from the session's passenger
	 * types.
	 */
	public int maxPassengers = 6;

	/**
	 * Each listener takes this activity and a selector value. summaryClickListener goes on
	 * gotoSummaryLayout in ticket mode, alternativeOffersClickListener goes on it in notForTicket
	 * mode (where the layout is hidden), and addPassengerListener goes on the add button.
	 */
	public final GlobalLayoutHandler layoutListener = new GlobalLayoutHandler(this, 1);
	public final PassengersClickListener summaryClickListener = new PassengersClickListener(this, 0);
	public final PassengersClickListener alternativeOffersClickListener = new PassengersClickListener(this, 1);
	public final PassengersClickListener addPassengerListener = new PassengersClickListener(this, 2);

	/**
	 * defaultPassengers must not be null, because the ArrayList copy constructor throws on null;
	 * the copy is needed since the extra takes an ArrayList.
	 */
	public static Intent newTicketIntent(Context context, CommonDb.Ticket ticket, boolean backTicket, int handle, List<CommonDb.Passenger> defaultPassengers) {
		return new Intent(context, PassengersActivity.class)
				.putExtra(titleExtraKey, ticket)
				.putExtra("backTicket", backTicket)
				.putExtra("handle", handle)
				.putParcelableArrayListExtra("defaultPassengers", new ArrayList<CommonDb.Passenger>(defaultPassengers));
	}

	/**
	 * Sets no ticket, backTicket or handle extras, so onCreate reads null, false and 0 for them.
	 */
	public static Intent newNotForTicketIntent(Context context, List<CommonDb.Passenger> defaultPassengers) {
		return new Intent(context, PassengersActivity.class)
				.putExtra("notForTicket", true)
				.putParcelableArrayListExtra("defaultPassengers", new ArrayList<CommonDb.Passenger>(defaultPassengers));
	}

	/**
	 * Only a negative answer acts and returns to the main screen; a positive one leaves the user
	 * here.
	 */
	@Override
	public final void onChoice(boolean positive) {
		if (!positive) {
			AppUtils.returnToMain(this, this);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passengers);

		setTitle(getResources().getString(R.string.passengers_title));
		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// Shared session object; settings, tasks, analytics and the value in retryCount all come
		// from it.
		session = BaseTaskHost.instance;

		errorDialogs = getDialogsFragment();
		priceRequester = new CheckoutController(this, session);
		fragmentManager = getSupportFragmentManager();
		textPrimaryColor = new TypedValue();
		// Only resourceId of the resolved attribute is used later, when it is passed to each
		// passenger line.
		getTheme().resolveAttribute(R.attr.text_primary_color, textPrimaryColor, true);

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		// The pull gesture is turned off; the layout serves only as a progress spinner through
		// setRefreshing.
		swipeRefresh.setEnabled(false);
		ticket = getIntent().getParcelableExtra(titleExtraKey);
		backTicket = getIntent().getBooleanExtra("backTicket", false);
		handle = getIntent().getIntExtra("handle", 0);
		notForTicket = getIntent().getBooleanExtra("notForTicket", false);
		defaultPassengers = getIntent().getParcelableArrayListExtra("defaultPassengers");
		passengersContainer = (LinearLayout) findViewById(R.id.root_passenegers);
		gotoSummaryLayout = (RelativeLayout) findViewById(R.id.rl_goto_summary);
		RobotoTextView gotoSummaryBtn = (RobotoTextView) findViewById(R.id.tv_goto_summary);
		addPassengerButton = (ImageButton) findViewById(R.id.fab_add_passenger);
		scrollView = (CustomScrollView) findViewById(R.id.scroll_view);
		passengersNumberText = (RobotoTextView) findViewById(R.id.tv_passengers_number);

		dimensionPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());

		applyPaddingInsets(gotoSummaryLayout);
		if (notForTicket) applyBottomMarginInsets(addPassengerButton);

		// FOCUS_BEFORE_DESCENDANTS together with a focusable scroll view lets the container take
		// focus ahead of its input fields.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);

		// In notForTicket mode the layout is hidden, so the listener chosen here only matters in
		// ticket mode.
		gotoSummaryLayout.setOnClickListener(notForTicket ? alternativeOffersClickListener : summaryClickListener);
		gotoSummaryLayout.setVisibility(notForTicket ? View.GONE : View.VISIBLE);

		if (!notForTicket) {
			// The label comes from the connection this screen is for, the return one when
			// backTicket is set and the outbound one otherwise. It offers alternative offers when
			// that connection canShowAlternativeOffers and the tickets summary otherwise.
			gotoSummaryBtn.setText(getString(!backTicket ? (ticket.getOutboundConnection().canShowAlternativeOffers() ? R.string.passengers_goto_alternative_offers : R.string.passengers_goto_tickets_summary) : (ticket.getReturnConnection().canShowAlternativeOffers() ? R.string.passengers_goto_alternative_offers : R.string.passengers_goto_tickets_summary)));
		}

		addPassengerButton.setOnClickListener(addPassengerListener);

		passengers = new ArrayList<CommonDb.Passenger>();

		// When no group is saved the list stays empty here, and refreshPassengerLines then adds
		// one default passenger.
		if (session.getSettings().passengerGroup != null) {
			passengers.addAll(session.getSettings().passengerGroup.getPassengers());
		}

		CommonDb.PassengerTypesAndReductions allPassengerTypesAndReductions = session.getSettings().getPassengerTypes();
		passengerTypeId = allPassengerTypesAndReductions.getDefaultPassengerId();
		maxPassengers = allPassengerTypesAndReductions.getMaxPassengers();

		// If several types match the default id, the last one wins; if none match, the name and
		// reductions stay null and the flags stay 0, and createPassenger uses those values.
		for (CommonDb.PassengerType passengerType : (ImmutableList<CommonDb.PassengerType>) session.getSettings().getPassengerTypes().getPassengerTypes()) {
			if (passengerType.getTypeId() == passengerTypeId) {
				passengerTypeName = StringUtils.capitalizeFirstLetter(passengerType.getDescription());
				passengerTypeReductions = passengerType.getReductionIds();
				passengerTypeFlags = passengerType.getFlags();
			}
		}

		// Builds the lines from local data first; the preferences task below may rebuild them
		// later.
		refreshPassengerLines();

		// Registered once and removed again in onDestroy.
		if (!layoutListenerAdded) {
			swipeRefresh.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			layoutListenerAdded = true;
		}

		// This runs after refreshPassengerLines, so an empty saved group already shows a count of
		// 1.
		if (passengers != null) {
			passengersNumberText.setText(String.valueOf(passengers.size()));
		}

		// The spinner stays on until onTaskCompleted handles TASK_GET_PREFS_PASSENGERS.
		if (session.getSettings().hasActiveProfile()) {
			swipeRefresh.setRefreshing(true);
			EswsPrefs.EswsGetPrefsPassengersParam param = new EswsPrefs.EswsGetPrefsPassengersParam(session.getSettings().userProfile.getId());
			getTaskFragment().executeTask("TASK_GET_PREFS_PASSENGERS", param, null, false, null);
		}

		// savedInstanceState is null only on first creation, so a rotation does not show the alert
		// again.
		if (savedInstanceState == null) {
			String errorMessage = getIntent().getStringExtra(initialErrorMessageExtraKey);

			if (!TextUtils.isEmpty(errorMessage)) {
				errorDialogs.showAlert(errorMessage, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
			}
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.passengers_activity_menu, menu);
		return true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Uses the older ViewTreeObserver removal method to pair with addOnGlobalLayoutListener.
		if (layoutListenerAdded) {
			swipeRefresh.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation saves the passengers and rebuilds the name group from the current
			// profiles before default handling, the same as onBackPressed.
			case android.R.id.home: {
				savePassengerNames();
				session.getSettings().setPassengerNameGroup(new CommonDb.PassengerNameGroup(collectPassengerNames()));
				return super.onOptionsItemSelected(item);
			}
			case R.id.clear_names: {
				// Clears and persists the saved names, then gives every line the remaining names
				// for its name adapters.
				SessionPrefs sett = session.getSettings();
				CommonDb.PassengerNameGroup nameGroup = sett.passengerNameGroup;
				nameGroup.clearNames();
				sett.save();
				for (int i = 0; i < passengersContainer.getChildCount(); i++) {
					ParamsPassengerLine p = (ParamsPassengerLine) passengersContainer.getChildAt(i);
					p.setNameAdapters(session.getSettings().getPassengerNames().getNames());
				}
				makeToastWithResId(this, R.string.passengers_saved_names_cleared, Toast.LENGTH_LONG).show();
				session.analyticsTracker.logAction("Passengers", "Passengers", "OnTap:Action", "RemoveSavedNames");
				return true;
			}
			case R.id.clear_forms: {
				// After the list is emptied, refreshPassengerLines adds one fresh default
				// passenger, so one line remains and savePassengerNames stores that state.
				passengers.clear();
				passengersContainer.removeAllViews();
				refreshPassengerLines();
				savePassengerNames();
				updateAddButtonVisibility();
				session.analyticsTracker.logAction("Passengers", "Passengers", "OnTap:Action", "RemoveAllPassengers");
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Persists edits whenever the activity leaves the foreground.
		savePassengerNames();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Continues only when session.retryCount is nonzero or there is no ticket; otherwise
		// onSessionExpired shows the connection-released dialog.
		if (session.retryCount != 0 || notForTicket) {
			// Submission turns touch off, and the alternative-offers success path opens the next
			// screen without turning it back on, so returning here restores it.
			setTouchEnabled(true);
			// Prefills the first line from the user profile when a name or lead name is required
			// and that line's name and surname are both empty. refreshPassengerLines guarantees
			// the first line exists here.
			if ((isNameRequired() || isLeadPassengerRequired()) && session.getSettings().userProfile != null && ((ParamsPassengerLine)passengersContainer.getChildAt(0)).getEtUserName().getText().length() == 0 && ((ParamsPassengerLine)passengersContainer.getChildAt(0)).getEtUserSurname().getText().length() == 0) {
				((ParamsPassengerLine)passengersContainer.getChildAt(0)).setUserProfile(session.getSettings().userProfile);
			}
			// Refreshes the name adapters so that names saved on other screens appear.
			for (int i = 0; i < passengersContainer.getChildCount(); i++) {
				ParamsPassengerLine p = (ParamsPassengerLine) passengersContainer.getChildAt(i);
				p.setNameAdapters(session.getSettings().getPassengerNames().getNames());
			}
		} else {
			onSessionExpired();
		}
	}

	@Override
	public final void onTaskCompleted(String taskName, TaskResult taskResult, Bundle a) {
		// The checkout controller gets the first chance at each result; a result it consumes goes
		// no further.
		if (priceRequester != null && priceRequester.onTaskResult(taskName, taskResult)) return;

		else if (taskName.equals("TASK_GET_CONNECTION_WITH_PRICE_REQUEST_ALTERNATIVE_OFFERS")) {
			// The spinner stops on both success and failure.
			swipeRefresh.setRefreshing(false);
			if (taskResult.isValidResult()) {
				CrwsConnections.CrwsGetConnectionWithPriceRequestResult res = (CrwsConnections.CrwsGetConnectionWithPriceRequestResult) taskResult;
				// Needs more than one alternative offer; with one or none the user gets a toast
				// and the normal checkout runs through submitPassengers(false).
				if (res.getInfo().getPriceOffer().getAlternativeOffers().size() > 1) {
					// Currency defaults to 1, then comes from the first outbound part or, if there
					// are none, from the first return part; for example, no outbound parts and a
					// first return part with currency 2 give 2.
					int currency = 1;
					if (!res.getInfo().getPriceOffer().getParts().isEmpty()) {
						currency = res.getInfo().getPriceOffer().getParts().get(0).getCurrency();
					} else if (!res.getInfo().getPriceOffer().getPartsBack().isEmpty()) {
						currency = res.getInfo().getPriceOffer().getPartsBack().get(0).getCurrency();
					}
					TicketAlternativeOffersActivity.AlternativeOffersActivityParam param = new TicketAlternativeOffersActivity.AlternativeOffersActivityParam(res.getInfo().getPriceOffer().getAlternativeOffers(), res.getParam(), backTicket, handle, currency, ticket, getPassengerList());
					startActivity(new Intent(session.context, TicketAlternativeOffersActivity.class).putExtra(TicketAlternativeOffersActivity.class.getName(), param));
				} else {
					Toast.makeText(this, getString(R.string.passengers_cant_choose_alternative), Toast.LENGTH_LONG).show();
					submitPassengers(false);
				}
			} else {
				setTouchEnabled(true);
				// Error ids 22 and 1003 open ConnectionReleasedDialog; commitAllowingStateLoss
				// keeps the commit from throwing if the result arrives after state was saved.
				if (taskResult.getError().getId() == 22 || taskResult.getError().getId() == 1003) {
					swipeRefresh.setRefreshing(false);
					ConnectionReleasedDialog dialog = new ConnectionReleasedDialog();
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(dialog, ConnectionReleasedDialog.TAG);
					transaction.commitAllowingStateLoss();
				} else {
					errorDialogs.showTaskError(session, taskResult, false, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
				}
			}
		} else if (taskName.equals("TASK_GET_PREFS_PASSENGERS")) {
			swipeRefresh.setRefreshing(false);
			// The list is replaced only when syncPassengers returns true. defaultPassengers is
			// rebuilt from new Passenger(pas) instances, so later saves compare against this
			// synced baseline.
			if (taskResult.isValidResult()) {
				EswsPrefs.EswsGetPrefsPassengersResult result = (EswsPrefs.EswsGetPrefsPassengersResult) taskResult;
				if (session.getSettings().syncPassengers(this, result.getInfo())) {
					passengers = new ArrayList<CommonDb.Passenger>(session.getSettings().passengerGroup.getPassengers());
					defaultPassengers = new ArrayList<CommonDb.Passenger>();
					for (CommonDb.Passenger pas : (ImmutableList<CommonDb.Passenger>) session.getSettings().passengerGroup.getPassengers()) {
						defaultPassengers.add(new CommonDb.Passenger(pas));
					}
					refreshPassengerLines();
				}
			} else if (taskResult.getError().getId() == 4119) {
				// Error id 4119 clears the stored profile before the delete-prefs dialog appears.
				session.getSettings().clearProfile();
				showDeletePrefsDialog(true);
			}
		}
	}

	/**
	 * A null user becomes a blank profile with the EPOCH birthdate. The type comes from the
	 * default-type fields, with an empty reduction list and both passenger flags false.
	 */
	public final CommonDb.Passenger createPassenger(CommonDb.UserProfile user) {
		if (user == null) {
			user = new CommonDb.UserProfile("", 0, "", "", "", "", "", TimeConstants.EPOCH, false);
		}

		CommonDb.PassengerType type = new CommonDb.PassengerType(passengerTypeId, passengerTypeName, passengerTypeReductions, passengerTypeFlags);
		ImmutableList.Builder<CommonDb.PassengerReduction> passengerReductions = ImmutableList.builder();
		return new CommonDb.Passenger(user, type, passengerReductions.build(), false, false);
	}

	@Override
	public final void showProgress() {
		// Paired with hideProgress: the spinner and window touch always change together.
		swipeRefresh.setRefreshing(true);
		setTouchEnabled(false);
	}

	@Override
	public final void hideProgress() {
		swipeRefresh.setRefreshing(false);
		setTouchEnabled(true);
	}

	@Override
	public final Context getContext2() {
		return this;
	}

	@Override
	public final void showPriceError(int errorId, CommonDb.Ticket ticket, String error, boolean hasProgressBar) {
		// Shows only the error text; the other arguments are not read here.
		CannotBuyTicketYetDialog.newInstance(error).show(getSupportFragmentManager(), "CannotBuyTicketYetDialog");
	}

	@Override
	public final void onOfferReady(EswsBasket.EswsBasketOffersInfo offers, String basketUuid, CommonDb.Ticket ticketChosen, ArrayList selectedPriceOffers, int currency) {
		Context context = session.context;
		TicketSummaryActivity.TicketsSummaryActivityParam param = new TicketSummaryActivity.TicketsSummaryActivityParam(offers, ticketChosen, getPassengerList(), basketUuid);
		startActivity(new Intent(context, TicketSummaryActivity.class).putExtra(TicketSummaryActivity.class.getName(), param));
	}

	@Override
	public final void showTicketError(String error, CommonDb.Ticket ticketError, boolean isBackTicket) {
		// Turns touch back on before showing the dialog so the user can dismiss it and edit.
		setTouchEnabled(true);
		CannotBuyTicketYetDialog.newInstance(error).show(getSupportFragmentManager(), "CannotBuyTicketYetDialog");
	}

	/**
	 * Locks the screen first; each validation failure restores the spinner and touch before
	 * showing its alert. With alternativeOffers false it starts checkout through priceRequester;
	 * with true it builds a JSON price request and runs the alternative-offers task.
	 */
	public final void submitPassengers(boolean alternativeOffers) {
		swipeRefresh.setRefreshing(true);
		setTouchEnabled(false);
		boolean nameRequired = isNameRequired();
		// Checks the lead-passenger rule against the first line only.
		if (isLeadPassengerRequired() && !((ParamsPassengerLine) passengersContainer.getChildAt(0)).isNameFilled()) {
			swipeRefresh.setRefreshing(false);
			setTouchEnabled(true);
			errorDialogs.showAlert(getString(R.string.passengers_name_surname_for_first_passenger_not_filled), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
			return;
		}
		// When names are required, every line must pass isNameFilled.
		if (nameRequired) {
			for (int i = 0; i < passengersContainer.getChildCount(); i++) {
				ParamsPassengerLine line = (ParamsPassengerLine) passengersContainer.getChildAt(i);
				if (!line.isNameFilled()) {
					swipeRefresh.setRefreshing(false);
					setTouchEnabled(true);
					errorDialogs.showAlert(getString(R.string.passengers_name_surname_not_filled), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
					return;
				}
			}
		}
		// The birthdate check reads the line's birthdate text field directly.
		if (isBirthdateRequired()) {
			for (int i = 0; i < passengersContainer.getChildCount(); i++) {
				ParamsPassengerLine line = (ParamsPassengerLine) passengersContainer.getChildAt(i);
				if (line.etUserBirthdate.getText().length() == 0) {
					swipeRefresh.setRefreshing(false);
					setTouchEnabled(true);
					errorDialogs.showAlert(getString(R.string.passengers_birthdate_not_filled), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
					return;
				}
			}
		}
		boolean namesRequired = isNameRequired();
		boolean leadNameRequired = isLeadPassengerRequired();
		// Merges the names into the saved name list: all passengers up to maxPassengers when names
		// are required, only index 0 when only the lead name is; for example, 3 passengers with
		// only the lead rule add 1 name.
		if (namesRequired || leadNameRequired) {
			List<CommonDb.PassengerName> passengerNameList = new ArrayList<CommonDb.PassengerName>();
			for (int i = 0; i < passengers.size() && i < maxPassengers; i++) {
				if (namesRequired || (leadNameRequired && i == 0)) {
					CommonDb.Passenger passenger = passengers.get(i);
					CommonDb.UserProfile profile = passenger.getProfile();
					passengerNameList.add(new CommonDb.PassengerName(profile.getName(), profile.getSurname(), profile.getBirthdate(), profile.getEmail(), profile.getPhone()));
				}
			}

			SessionPrefs prefs = session.getSettings();
			CommonDb.PassengerNameGroup group = session.getSettings().getPassengerNames();
			group.mergeNames(passengerNameList);

			prefs.setPassengerNameGroup(group);
		}
		if (!alternativeOffers) {
			// A return ticket needs a positive session.retryCount; otherwise the error is
			// reported, a toast is shown and the user returns to the main screen.
			if (backTicket && session.retryCount <= 0) {
				CommonUtils.reportError("PassengersActivity", "Missing handle there value: connHandleThere == " + session.retryCount);
				swipeRefresh.setRefreshing(false);
				setTouchEnabled(true);
				showTextToast(getString(R.string.tickets_summary_basket_error), 0);
				AppUtils.returnToMain(this, this);
				return;
			}

			// jdi na sumar
			getTaskFragment().cancelTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST_ALTERNATIVE_OFFERS", null);
			// Cancels pending alternative-offers and checkout tasks before a new checkout starts.
			if (priceRequester != null) priceRequester.cancelTasks();
			// Copies at most maxPassengers entries; for example, 8 passengers with a cap of 6 send
			// the first 6.
			ArrayList<CommonDb.Passenger> checkoutPassengers = new ArrayList<CommonDb.Passenger>();
			for (int i = 0; i < passengers.size() && i < maxPassengers; i++) {
				checkoutPassengers.add(passengers.get(i));
			}
			priceRequester.startCheckout(ticket, backTicket, handle, checkoutPassengers, 1);
			return;
		}

		// jdi na alternativni nabidky
		JSONObject priceRequestInfo = new JSONObject();
		// For a return ticket, the request also carries session.retryCount as connHandleThere
		// together with the outbound connection id and a mask.
		try {
			if (backTicket) {
				if (session.retryCount <= 0) {
					CommonUtils.reportError("PassengersActivity", "Missing handle there value: connHandleThere == " + session.retryCount);
					swipeRefresh.setRefreshing(false);
					setTouchEnabled(true);
					showTextToast(getString(R.string.tickets_summary_basket_error), 0);
					AppUtils.returnToMain(this, this);
					return;
				}

				priceRequestInfo.put("connHandleThere", session.retryCount);
				priceRequestInfo.put("connIdThere", ticket.getOutboundConnection().getId());
				priceRequestInfo.put("connMaskThere", 0xFFFFFFFF);
			}
			priceRequestInfo.put("connMask", 0xFFFFFFFF);
			priceRequestInfo.put("priceDetails", 66);
			priceRequestInfo.put("currency", 1);
			// Element 0 of the texture limits is sent as width and element 1 as maxHeight.
			int[] openGLValues = DeviceInfo.getGlTextureLimits(this);
			JSONObject schemaParam = new JSONObject();
			schemaParam.put("width", openGLValues[0]);
			schemaParam.put("maxHeight", openGLValues[1]);
			priceRequestInfo.put("schemaParam", schemaParam);

			boolean fillNames = isNameRequired();
			boolean fillLeadName = isLeadPassengerRequired();
			JSONArray passengersInfo = new JSONArray();
			for (int i = 0; i < passengers.size() && i < maxPassengers; i++) {
				CommonDb.Passenger passenger = passengers.get(i);

				JSONObject passengerObj = new JSONObject();
				passengerObj.put("passengerId", passenger.getPassengerType().getTypeId());

				JSONArray reductionArr = new JSONArray();
				for (CommonDb.PassengerReduction reduction : (ImmutableList<CommonDb.PassengerReduction>) passenger.getReductions()) {
					reductionArr.put(reduction.getReductionId());
				}
				// reductionId is left out entirely when the passenger has no reductions.
				if (reductionArr.length() > 0) passengerObj.put("reductionId", reductionArr);

				// Name fields go out for every passenger when names are required, otherwise only
				// for the first passenger when the lead rule applies.
				if ((fillLeadName && i == 0) || fillNames) {
					passengerObj.put("name", passenger.getProfile().getName());
					passengerObj.put("surname", passenger.getProfile().getSurname());
				}

				if (isBirthdateRequired()) {
					passengerObj.put("birthdate", CrwsFormats.DATE_TIME_FORMAT.print(passenger.getProfile().getBirthdate()));
				}
				// flags adds 1 when passenger ID is required, the type has bit 1 and isFlagOne is
				// true; the loop below may add 2, so both cases together send 3.
				int passengerIdFlag = isPassengerIdRequired() && (passenger.getPassengerType().getFlags() & 1) != 0 && passenger.isFlagOne() ? 1 : 0;
				// only the first reduction with flag 2 decides
				int reductionFlag = 0;
				if (isReductionSelectable()) {
					for (CommonDb.PassengerReduction reduction : (ImmutableList<CommonDb.PassengerReduction>) passenger.getReductions()) {
						if ((reduction.getFlags() & 2) != 0) {
							if (passenger.isFlagTwo()) {
								reductionFlag = 2;
							}
							break;
						}
					}
				}
				passengerObj.put("flags", passengerIdFlag + reductionFlag);

				passengersInfo.put(passengerObj);
			}
			priceRequestInfo.put("passengers", passengersInfo);

			priceRequestInfo.put("clientInfo", new CrwsConnections.CrwsClientInfo(EswsBase.BaseRequest.USER_ID).createJSON());
		} catch (JSONException e) {
			// Restores touch and the spinner and reports the exception; no alert is shown and no
			// task starts.
			setTouchEnabled(true);
			swipeRefresh.setRefreshing(false);
			CommonUtils.reportErrorWithCause("PassengersActivity", "Parsing of priceRequestInfo for alternative offers failed", e);
			return;
		}
		// The request object is nested under the priceRequestInfo key, and its string form is what
		// the task parameter carries.
		JSONObject priceRequestInfoWrap = new JSONObject();
		try {
			priceRequestInfoWrap.put("priceRequestInfo", priceRequestInfo);
		} catch (JSONException e) {
			setTouchEnabled(true);
			swipeRefresh.setRefreshing(false);
			CommonUtils.reportErrorWithCause("PassengersActivity", "Creation of priceRequestInfoWrap for alternative offers failed", e);
			return;
		}

		getTaskFragment().cancelTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST_ALTERNATIVE_OFFERS", null);

		if (priceRequester != null) priceRequester.cancelTasks();
		// Timetable info is looked up only when a data file and a combination id both exist; the
		// last constructor argument is true when that info has flag bit 0x100.
		CppDataFileClasses.CppDataFile cdf = session.getCppManager().getDataFile();
		CppDataFileClasses.CppTtInfo cppTtInfo = cdf != null && session.getSettings().getCombId() != null ? cdf.getTtInfo(session.getSettings().getCombId()) : null;
		// Requests the return connection id for a back ticket and the outbound one otherwise.
		CrwsConnections.CrwsGetConnectionWithPriceRequestParam param = new CrwsConnections.CrwsGetConnectionWithPriceRequestParam(session.getSettings().getCombId(), handle, backTicket ? ticket.getReturnConnection().getId() : ticket.getOutboundConnection().getId(), false, false, priceRequestInfoWrap.toString(), cppTtInfo != null && (cppTtInfo.getFlags() & 0x100) != 0);
		getTaskFragment().executeTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST_ALTERNATIVE_OFFERS", param, null, true, null);
	}

	/**
	 * Tests bit 4 of the price-offer flags; for a back ticket either connection having the bit is
	 * enough, and with no ticket it is always false.
	 */
	public final boolean isNameRequired() {
		if (notForTicket) {
			return false;
		} else if (backTicket) {
			return (ticket.getReturnConnection().getPriceOffer().getFlags() & 4) !=0 || (ticket.getOutboundConnection().getPriceOffer().getFlags() & 4) !=0;
		} else {
			return (ticket.getOutboundConnection().getPriceOffer().getFlags() & 4) !=0;
		}
	}

	/**
	 * Same pattern as isNameRequired with bit 0x10.
	 */
	public final boolean isPassengerIdRequired() {
		if (notForTicket) {
			return false;
		} else if (backTicket) {
			return (ticket.getReturnConnection().getPriceOffer().getFlags() & 0x10) !=0 || (ticket.getOutboundConnection().getPriceOffer().getFlags() & 0x10) !=0;
		} else {
			return (ticket.getOutboundConnection().getPriceOffer().getFlags() & 0x10) !=0;
		}
	}

	/**
	 * Same pattern with bit 0x80; submitPassengers then requires each line's birthdate and sends
	 * it formatted with CrwsFormats.
	 */
	public final boolean isBirthdateRequired() {
		if (notForTicket) {
			return false;
		} else if (backTicket) {
			return (ticket.getReturnConnection().getPriceOffer().getFlags() & 0x80) !=0 ||
					(ticket.getOutboundConnection().getPriceOffer().getFlags() & 0x80) !=0;
		} else {
			return (ticket.getOutboundConnection().getPriceOffer().getFlags() & 0x80) !=0;
		}
	}

	/**
	 * Same pattern with bit 0x200; it limits the name check and the name fields to the first
	 * passenger.
	 */
	public final boolean isLeadPassengerRequired() {
		if (notForTicket) {
			return false;
		} else if (backTicket) {
			return (ticket.getReturnConnection().getPriceOffer().getFlags() & 0x200) !=0 ||
					(ticket.getOutboundConnection().getPriceOffer().getFlags() & 0x200) !=0;
		} else {
			return (ticket.getOutboundConnection().getPriceOffer().getFlags() & 0x200) !=0;
		}
	}

	/**
	 * Same pattern with bit 0x20; it controls whether submitPassengers looks at reduction flags.
	 */
	public final boolean isReductionSelectable() {
		if (notForTicket) {
			return false;
		} else if (backTicket) {
			return (ticket.getReturnConnection().getPriceOffer().getFlags() & 0x20) !=0 || (ticket.getOutboundConnection().getPriceOffer().getFlags() & 0x20) !=0;
		} else {
			return (ticket.getOutboundConnection().getPriceOffer().getFlags() & 0x20) !=0;
		}
	}

	/**
	 * Returns the first maxPassengers entries in order, or all of them when the list is shorter.
	 */
	public final ImmutableList<CommonDb.Passenger> getPassengerList() {
		ImmutableList.Builder<CommonDb.Passenger> ret = ImmutableList.builder();
		for (int i = 0; i < passengers.size() && i < maxPassengers; i++) {
			ret.add(passengers.get(i));
		}
		return ret.build();
	}

	/**
	 * Saves the current passengers into the settings
	 */
	public final void savePassengerNames() {
		// The last argument is true when passengers differ from defaultPassengers by List.equals,
		// which compares elements in order.
		session.getSettings().setPassengerGroup(this, new CommonDb.PassengerGroup(getPassengerList()), !passengers.equals(defaultPassengers));
	}

	/**
	 * Builds the names of all passengers, reusing a matching saved name where there is one
	 */
	public final ImmutableList<CommonDb.PassengerName> collectPassengerNames() {
		// Keeps passenger order, and the first matching saved name wins; unlike getPassengerList
		// it covers every passenger, not only the first maxPassengers.
		ImmutableList.Builder<CommonDb.PassengerName> passengerNameListBuilder = ImmutableList.builder();
		outer:
			for (CommonDb.Passenger passenger : passengers) {
				CommonDb.UserProfile profile = passenger.getProfile();
				CommonDb.PassengerName passengerName = new CommonDb.PassengerName(profile.getName(), profile.getSurname(), profile.getBirthdate(), profile.getEmail(), profile.getPhone());
				for (CommonDb.PassengerName name : (ImmutableList<CommonDb.PassengerName>) session.getSettings().getPassengerNames().getNames()) {
					if (name.matches(passengerName)) {
						passengerNameListBuilder.add(name);
						continue outer;
					}
				}
				passengerNameListBuilder.add(passengerName);
			}
		return passengerNameListBuilder.build();
	}

	@Override
	public final void onBackPressed() {
		// Saving happens before super.onBackPressed so that the edits are stored before the
		// activity finishes.
		savePassengerNames();
		session.getSettings().setPassengerNameGroup(new CommonDb.PassengerNameGroup(collectPassengerNames()));
		super.onBackPressed();
	}

	/**
	 * Refresh all passenger lines including putting there data and listeners
	 */
	public final void refreshPassengerLines() {
		// Rebuilds every line from scratch, so any view state not held in passengers is lost.
		passengersContainer.removeAllViews();

		// Guarantees at least one passenger, taken from a copy of the user profile when one
		// exists.
		if (passengers.isEmpty()) {
			CommonDb.UserProfile user = session.getSettings().userProfile != null ? new CommonDb.UserProfile(session.getSettings().userProfile) : null;
			passengers.add(createPassenger(user));
		}

		// A single EventRouter with selector 5 serves all lines.
		EventRouter lineListener = new EventRouter(this, 5);
		// With no ticket in ticket mode no lines are added, and the container stays empty.
		if (ticket != null || notForTicket) {
			for (int i = 0; i < passengers.size(); i++) {
				ParamsPassengerLine line = (ParamsPassengerLine) LayoutInflater.from(passengersContainer.getContext()).inflate(R.layout.passenger_item, passengersContainer, false);
				if (notForTicket) {
					// Without a ticket the line options come from the passenger itself: a
					// non-empty surname and the two passenger flags.
					line.setParam(passengers.get(i), lineListener, fragmentManager, false, !TextUtils.isEmpty(passengers.get(i).getProfile().getSurname()), false, passengers.get(i).isFlagOne(), passengers.get(i).isFlagTwo(), true, textPrimaryColor.resourceId, i == 0 & !TextUtils.isEmpty(passengers.get(i).getProfile().getSurname()));
				} else {
					// In ticket mode the price-offer flag tests set the line options, and only the
					// first line can be marked as lead.
					line.setParam(passengers.get(i), lineListener, fragmentManager, false, isNameRequired(), isBirthdateRequired(), isPassengerIdRequired(), isReductionSelectable(), true, textPrimaryColor.resourceId, i == 0 && isLeadPassengerRequired());
				}
				passengersContainer.addView(line);
			}
		}

		updateClearButtons();
		updateAddButtonVisibility();
	}

	/**
	 * Update sprav viditelnosti tlacitek clear v jednotlivych PassengerRow
	 */
	public final void updateClearButtons() {
		// The clear button shows only when there is more than one line, so the last remaining line
		// cannot be removed.
		for (int i = 0, objectCount = passengersContainer.getChildCount(); i < objectCount; i++) {
			ParamsPassengerLine vi = (ParamsPassengerLine)passengersContainer.getChildAt(i);
			vi.setClearButtonVisible(objectCount > 1);
		}
	}

	/**
	 * Update sprav viditelnosti tlacitka AddPassenger - prestane byt viditelne kdyz jsou uz jizdenky pro danej pocet lidi
	 */
	public final void updateAddButtonVisibility() {
		// With a cap of 6, five passengers keep the button visible and six hide it.
		if (passengers.size() >= maxPassengers) {
			addPassengerButton.setVisibility(View.GONE);
		} else {
			addPassengerButton.setVisibility(View.VISIBLE);
		}
	}

	public void clearFocusOnEditText(View v) {
		// A null view skips hiding the keyboard, but focus is still cleared from whatever view
		// holds it.
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
		View focusedChild = this.getCurrentFocus();
		if (focusedChild != null) {
			focusedChild.clearFocus();
		}
	}

	@Override
	public final void onTaskFailed(TaskResult errorResult) {
		// Turns touch back on so the error dialog and the form can be used again.
		setTouchEnabled(true);
		errorDialogs.showTaskError(session, errorResult, false, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
	}

	public final void setTouchEnabled(boolean enabled) {
		if (enabled) {
			// While FLAG_NOT_TOUCHABLE is set, the window ignores touch input; this lock is what
			// keeps the form from being edited during tasks.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	@Override
	public final void onSessionExpired() {
		// commitAllowingStateLoss lets this run from onResume or a late callback without throwing
		// after state was saved.
		ConnectionReleasedDialog dialog = new ConnectionReleasedDialog();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(dialog, ConnectionReleasedDialog.TAG);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public final void onDialogCancel() {
		// Goes to the main navigation screen using the shared session's context.
		startActivity(MainActivity.navigationIntent(BaseTaskHost.instance.context));
	}
}
