/*
 * Lists the alternative ticket offers handed over in the intent, with the first one preselected,
 * and then buys the chosen one through a chain of three tasks. Each task starts from
 * onTaskCompleted when the previous one succeeds. The price request carrying the chosen offer id
 * yields priceHandle. Basket creation yields basketId. Adding to the basket finally opens
 * TicketSummaryActivity. While the chain runs, the refresh spinner shows and the window ignores
 * touches; each failure path stops the spinner, re-enables touches and shows a dialog.
 * activityParam and chosenOffer survive recreation through SavedState.
 */
package cz.aldetor.cpsk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.circlegate.roboto.RobotoTextView;

import app.adapter.TaggedAdapter;
import app.container.ApiCreator;
import app.container.ParcelReader;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.log.CommonUtils;
import app.util3.AppUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.CannotBuyTicketYetDialog;
import cz.aldetor.cpsk.dialog.ConnectionReleasedCallback;
import cz.aldetor.cpsk.dialog.ConnectionReleasedDialog;
import cz.aldetor.cpsk.dialog.DialogCancelListener;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.CustomScrollView;
import cz.aldetor.cpsk.view.AlternativeOfferView;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.common.collect.ImmutableList;

/**
 * The dialog cancel and confirm callbacks lead back to the main screen, and the task callbacks
 * drive the purchase chain.
 */
public class TicketAlternativeOffersActivity extends BaseActivityWithActionBar implements DialogCancelListener, TaskCompletionListener, ConnectionReleasedCallback
{
	public static final int DEFAULT_ID = 0;


	public AppSession session;
	public DialogsFragment errorHandler;
	public FragmentManager fragmentManager;

	public long lastUpdateTime = 0;

	public AlternativeOffersActivityParam activityParam;
	public EswsBasket.EswsAlternativeOffer chosenOffer;
	/**
	 * Filled from the price request result and passed into the add-to-basket request two steps
	 * later.
	 */
	public String priceHandle;

	/**
	 * Filled from the create-basket result and used both for add-to-basket and for the summary
	 * screen.
	 */
	public String basketId;

	public SwipeRefreshLayout swipeRefreshLayout;
	public LinearLayout offersContainer;
	public RobotoTextView priceView;
	public RobotoTextView gotoSummaryText;
	public CustomScrollView scrollView;
	public RelativeLayout gotoSummaryLayout;
	/**
	 * Holds the resolved text_primary_color attribute, and its resourceId is passed to every offer
	 * view.
	 */
	public TypedValue primaryColorValue;


	// ==============================================================================================
	// ===	Implemented tasks callbacks =============================================================
	//

	@Override
	public final void onChoice(boolean ok)
	{
		// Only a negative choice leaves this screen; a positive one keeps the user here.
		if(!ok)
		{
			app.ui.AppUtils.returnToMain(this, this);
		}
	}

	@Override
	public final String getScreenName()
	{
		return "AlternativeOffers";
	}

	/**
	 * Rewrites the stored price request for the chosen offer. It parses the JSON, takes the
	 * priceRequestInfo object, sets alternativeOfferId to the chosen offer's id, replaces
	 * priceDetails with 60 and wraps the object again. For example,
	 * {"priceRequestInfo":{...,"priceDetails":x}} becomes
	 * {"priceRequestInfo":{...,"alternativeOfferId":id,"priceDetails":60}}. Spinner and touch
	 * blocking are switched on first, and onTaskCompleted releases them.
	 */
	public final void loadAlternativeOffersPrice()
	{
		swipeRefreshLayout.setRefreshing(true);
		setTouchEnabled(false);
		JSONObject paramObj = new JSONObject();
		try
		{
			JSONObject obj = new JSONObject(AlternativeOffersActivityParam.priceRequestParamOf(activityParam).getPriceRequest());
			obj = obj.getJSONObject("priceRequestInfo");
			obj.put("alternativeOfferId", chosenOffer.getOfferID());
			obj.remove("priceDetails");
			obj.put("priceDetails", 60);
			paramObj.put("priceRequestInfo", obj);
		}
		catch(JSONException e)
		{
			setTouchEnabled(true);
			swipeRefreshLayout.setRefreshing(false);
			CommonUtils.reportErrorWithCause("TicketAlternativeOffersActivity", "Failed to create alternative offer price request", e);
		}

		// The task id string is the key that onTaskCompleted matches to continue the chain.
		getTaskFragment().executeTask(
				"TASK_GET_CONNECTION_WITH_PRICE_REQUEST",
				AlternativeOffersActivityParam.priceRequestParamOf(activityParam).cloneWithPriceRequestInfo(paramObj.toString()),
				null, true, null);
	}

	// Blocks or allows touches on the whole window while a request is running
	public final void setTouchEnabled(boolean touchEnabled)
	{
		// FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so offers cannot be switched
		// or tapped twice mid-request.
		if(touchEnabled)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	/**
	 * Rebuilds the list from scratch, one AlternativeOfferView per offer, in list order. All views
	 * share one adapter, and each receives the chosen offer's id together with the currency.
	 */
	public final void populateOffers()
	{
		offersContainer.removeAllViews();

		TaggedAdapter adapter = new TaggedAdapter(this, 7);

		for(int i = 0; i < AlternativeOffersActivityParam.alternativeOffersOf(activityParam).size(); i++)
		{
			// Inflating with attachToRoot false applies the container's layout params without
			// attaching, so addView below attaches each view exactly once.
			LayoutInflater inflater = LayoutInflater.from(offersContainer.getContext());
			AlternativeOfferView offer = (AlternativeOfferView)inflater.inflate(R.layout.alternative_offer_item, offersContainer, false);

			offer.setParam((EswsBasket.EswsAlternativeOffer)AlternativeOffersActivityParam.alternativeOffersOf(activityParam).get(i), adapter, fragmentManager, primaryColorValue.resourceId,
					chosenOffer.getOfferID(), AlternativeOffersActivityParam.currencyOf(activityParam));

			offersContainer.addView(offer);
		}
	}

	// Requests the price of the chosen offer, the basket steps follow in onTaskCompleted
	public final View.OnClickListener gotoSummaryClickListener = v -> loadAlternativeOffersPrice();

	/**
	 * Shows the chosen offer's price formatted in the param's currency. An empty formatted string
	 * hides the label, and a null chosenOffer leaves the label as it is.
	 */
	public final void updatePriceLabel()
	{
		if(chosenOffer != null)
		{
			priceView.setVisibility(View.VISIBLE);
			String priceString = AppUtils.formatPrice(chosenOffer.getPrice(), AlternativeOffersActivityParam.currencyOf(activityParam), -1, this, true);
			if(priceString.isEmpty())
				priceView.setVisibility(View.GONE);
			else
				priceView.setText(priceString);
		}
	}

	// ==============================================================================================
	// ===	Event listeners =========================================================================
	//

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//
		// Initialize views
		//
		setContentView(R.layout.activity_alternative_offers);
		setTitle(getResources().getString(R.string.alternative_offers_title));

		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		session = BaseTaskHost.instance;
		errorHandler = getDialogsFragment();

		//
		// Initialize fragments
		//
		fragmentManager = getSupportFragmentManager();

		//
		// Get styleAttr
		//
		primaryColorValue = new TypedValue();
		// Resolving references fills resourceId, which populateOffers hands to the offer views.
		getTheme().resolveAttribute(R.attr.text_primary_color, primaryColorValue, true);

		//
		// Get views
		//
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		offersContainer = findViewById(R.id.root_offers);
		gotoSummaryLayout = findViewById(R.id.rl_goto_summary);
		gotoSummaryText = findViewById(R.id.tv_goto_summary);
		scrollView = findViewById(R.id.scroll_view);
		priceView = findViewById(R.id.tv_price);

		swipeRefreshLayout.setEnabled(false);
		applyBottomMarginInsets(gotoSummaryLayout);
		// Lets the scroll view itself take focus ahead of its children.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);

		gotoSummaryLayout.setOnClickListener(gotoSummaryClickListener);
		gotoSummaryText.setText(getString(R.string.passengers_goto_tickets_summary));

		//
		// Choose first offer as a default selected offer
		//
		if(savedInstanceState == null)
		{
			//
			// Receive and process the intent
			//
			activityParam = getIntent().getParcelableExtra(TicketAlternativeOffersActivity.class.getName());
			// The offer list must be non-empty, because get(0) on an empty list throws.
			chosenOffer = (EswsBasket.EswsAlternativeOffer)AlternativeOffersActivityParam.alternativeOffersOf(activityParam).get(0);
		}
		// restoring saved state
		else
		{
			SavedState read = savedInstanceState.getParcelable(TicketAlternativeOffersActivity.class.getName());
			activityParam = read.activityParam;
			chosenOffer = read.chosenOffer;

			// A restored state without a chosen offer falls back to the first offer, as on a fresh
			// start.
			if(chosenOffer == null)
				chosenOffer = (EswsBasket.EswsAlternativeOffer)AlternativeOffersActivityParam.alternativeOffersOf(activityParam).get(0);
		}
		// Runs after both branches, so the list and price always reflect the fresh or restored
		// selection.
		populateOffers();
		updatePriceLabel();
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		// Re-enables touches when the user comes back, because a successful chain leaves them
		// blocked when it leaves this screen.
		setTouchEnabled(true);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Uses the same class-name key that onCreate reads when restoring.
		outState.putParcelable(TicketAlternativeOffersActivity.class.getName(), new SavedState(activityParam, chosenOffer));
	}

	@Override
	public final void onTaskCompleted(String taskId, TaskResult result, Bundle resultData)
	{
		if(taskId.equals("TASK_GET_CONNECTION_WITH_PRICE_REQUEST"))
		{
			if(result.isValidResult())
			{
				CrwsConnections.CrwsGetConnectionWithPriceRequestResult priceRequestResult =
						(CrwsConnections.CrwsGetConnectionWithPriceRequestResult)result;

				priceHandle = priceRequestResult.getInfo().getPriceOffer().getPriceHandle();

				// A missing or empty price handle means the offer cannot be sold yet. The dialog
				// text is built from the outbound and return price parts.
				if(priceRequestResult.getInfo().getPriceOffer().getPriceHandle() == null ||
						priceRequestResult.getInfo().getPriceOffer().getPriceHandle().isEmpty())
				{
					swipeRefreshLayout.setRefreshing(false);
					setTouchEnabled(true);

					String errorString = CommonUtils.getSellErrorMessage(TicketAlternativeOffersActivity.this,
							priceRequestResult.getInfo().getPriceOffer().getParts(),
							priceRequestResult.getInfo().getPriceOffer().getPartsBack());

					CannotBuyTicketYetDialog dialogFragment = CannotBuyTicketYetDialog.newInstance(errorString);
					dialogFragment.show(getSupportFragmentManager(), "CannotBuyTicketYetDialog");
				}
				else
				{
					// Cancels any other run of the three chain tasks before starting the next
					// step, so a stale task cannot deliver a second result.
					getTaskFragment().cancelTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", null);
					getTaskFragment().cancelTask("TASK_CREATE_BASKET", null);
					getTaskFragment().cancelTask("TASK_ADD_TO_BASKET", null);

					// Passes the user profile id, or an empty string when no profile is set.
					EswsBasket.EswsCreateBasketParam param = new EswsBasket.EswsCreateBasketParam(session.getSettings().userProfile != null ?
							session.getSettings().userProfile.getId() : "");

					getTaskFragment().executeTask("TASK_CREATE_BASKET", param, null, true, null);
				}
			}
			else
			{
				setTouchEnabled(true);
				swipeRefreshLayout.setRefreshing(false);

				// Error ids 22 and 1003 get the dedicated connection-released dialog; every other
				// error goes to the generic task error dialog.
				if(result.getError().getId() == 22 || result.getError().getId() == 1003)
				{
					swipeRefreshLayout.setRefreshing(false);

					ConnectionReleasedDialog dialogFragment = new ConnectionReleasedDialog();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(dialogFragment, ConnectionReleasedDialog.TAG);
					ft.commitAllowingStateLoss();
				}
				else
				{
					errorHandler.showTaskError(
							session, result, false,
							CustomApplication.getTextPrimaryColor(),
							CustomApplication.getDialogButtonColor(),
							CustomApplication.getDialogBackgroundColor(),
							CustomApplication.getSecondaryColor());
				}
			}
		}
		else if(taskId.equals("TASK_CREATE_BASKET"))
		{
			if(result.isValidResult())
			{
				basketId = ((EswsBasket.EswsCreateBasketResult)result).getInfo().getData();

				getTaskFragment().cancelTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", null);
				getTaskFragment().cancelTask("TASK_CREATE_BASKET", null);
				getTaskFragment().cancelTask("TASK_ADD_TO_BASKET", null);

				// For a return ticket the request carries session.retryCount and both the outbound
				// and return connection ids. For a single ticket the last two arguments are -1.
				if(AlternativeOffersActivityParam.isForBackTicketOf(activityParam))
				{
					EswsBasket.EswsAddToBasketParam param = new EswsBasket.EswsAddToBasketParam(
							basketId,
							priceHandle,
							session.retryCount,
							AlternativeOffersActivityParam.ticketOf(activityParam).getOutboundConnection().getId(),
							AlternativeOffersActivityParam.handleOf(activityParam),
							AlternativeOffersActivityParam.ticketOf(activityParam).getReturnConnection().getId());
					getTaskFragment().executeTask("TASK_ADD_TO_BASKET", param, null, true, null);
				}
				else
				{
					EswsBasket.EswsAddToBasketParam param =
							new EswsBasket.EswsAddToBasketParam(
									basketId, priceHandle, AlternativeOffersActivityParam.handleOf(activityParam),
									AlternativeOffersActivityParam.ticketOf(activityParam).getOutboundConnection().getId(), -1, -1);
					getTaskFragment().executeTask("TASK_ADD_TO_BASKET", param, null, true, null);
				}
			}
			else
			{
				setTouchEnabled(true);
				swipeRefreshLayout.setRefreshing(false);

				errorHandler.showTaskError(
						session, result, false,
						CustomApplication.getTextPrimaryColor(),
						CustomApplication.getDialogButtonColor(),
						CustomApplication.getDialogBackgroundColor(),
						CustomApplication.getSecondaryColor());
			}
		}
		else if(taskId.equals("TASK_ADD_TO_BASKET"))
		{
			// Stops the spinner on any outcome. Touches stay blocked on success until onResume,
			// and failure re-enables them below.
			swipeRefreshLayout.setRefreshing(false);

			if(result.isValidResult())
			{
				EswsBasket.EswsAddToBasketResult addResult = (EswsBasket.EswsAddToBasketResult)result;
				// A null first offers entry sends the user back to the main navigation screen
				// instead of the summary.
				if(addResult.getInfo().getOffers().get(0) == null)
				{
					Intent intent = MainActivity.navigationIntent(session.context);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				else
				{
					// The summary receives the first basket offers entry, the ticket, the
					// passengers and the basket id.
					TicketSummaryActivity.TicketsSummaryActivityParam param =
							new TicketSummaryActivity.TicketsSummaryActivityParam((EswsBasket.EswsBasketOffersInfo)addResult.getInfo().getOffers().get(0),
									AlternativeOffersActivityParam.ticketOf(activityParam),
									AlternativeOffersActivityParam.passengersOf(activityParam), basketId);
					startActivity(new Intent(session.context, TicketSummaryActivity.class).putExtra(TicketSummaryActivity.class.getName(), param));
				}
			}
			else
			{
				setTouchEnabled(true);
				errorHandler.showTaskError(
						session, result, false,
						CustomApplication.getTextPrimaryColor(),
						CustomApplication.getDialogButtonColor(),
						CustomApplication.getDialogBackgroundColor(),
						CustomApplication.getSecondaryColor());
			}
		}
	}

	// ==============================================================================================
	// ===	CancelListener ===========================================================================
	//

	@Override
	public final void onDialogCancel()
	{
		// Cancelling a dialog navigates back to the main screen and does not retry.
		startActivity(MainActivity.navigationIntent(BaseTaskHost.instance.context));
	}

	// ==============================================================================================
	// ===	Inner classes ===========================================================================
	//

	public static class SavedState extends ApiBase.ApiParcelable
	{
		/**
		 * Rebuilds instances through the ParcelReader constructor below.
		 */
		public static final ApiCreator CREATOR = new AlternativeOffersSavedStateCreator();

		public final AlternativeOffersActivityParam activityParam;
		public final EswsBasket.EswsAlternativeOffer chosenOffer;

		public SavedState(AlternativeOffersActivityParam activityParam, EswsBasket.EswsAlternativeOffer chosenOffer)
		{
			this.activityParam = activityParam;
			this.chosenOffer = chosenOffer;
		}

		/**
		 * Write order must match the ParcelReader constructor: activityParam first, then
		 * chosenOffer.
		 */
		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.write(activityParam, flags);
			out.write(chosenOffer, flags);
		}

		public SavedState(ParcelReader in)
		{
			activityParam = (AlternativeOffersActivityParam)in.readObject(AlternativeOffersActivityParam.CREATOR);
			chosenOffer = (EswsBasket.EswsAlternativeOffer)in.readObject(EswsBasket.EswsAlternativeOffer.CREATOR);
		}
	}

	public static class AlternativeOffersActivityParam extends ApiBase.ApiParcelable
	{
		/**
		 * Reads instances back through the ParcelReader constructor, in the order that save
		 * writes.
		 */
		public static final ApiCreator CREATOR = new AlternativeOffersParamCreator();

		/**
		 * Raw list of EswsAlternativeOffer items, cast by callers when read.
		 */
		private final ImmutableList alternativeOffers;
		private CrwsConnections.CrwsGetConnectionWithPriceRequestParam priceRequestParam;
		private final boolean isForBackTicket;
		private final int handle;
		private final int currency;
		private final CommonDb.Ticket ticket;
		private final ImmutableList passengers;

		public AlternativeOffersActivityParam(ImmutableList alternativeOffers,
				CrwsConnections.CrwsGetConnectionWithPriceRequestParam priceRequestParam,
				boolean isForBackTicket, int handle, int currency, CommonDb.Ticket ticket, ImmutableList passengers)
		{
			this.alternativeOffers = alternativeOffers;
			this.priceRequestParam = priceRequestParam;
			this.isForBackTicket = isForBackTicket;
			this.handle = handle;
			this.currency = currency;
			this.ticket = ticket;
			this.passengers = passengers;
		}

		/**
		 * The static accessors return the same fields as the instance getters further down.
		 */
		public static boolean isForBackTicketOf(AlternativeOffersActivityParam instance) { return instance.isForBackTicket; }
		public static int handleOf(AlternativeOffersActivityParam instance) { return instance.handle; }
		public static CommonDb.Ticket ticketOf(AlternativeOffersActivityParam instance) { return instance.ticket; }
		public static ImmutableList passengersOf(AlternativeOffersActivityParam instance) { return instance.passengers; }
		public static CrwsConnections.CrwsGetConnectionWithPriceRequestParam priceRequestParamOf(AlternativeOffersActivityParam instance) { return instance.priceRequestParam; }
		public static int currencyOf(AlternativeOffersActivityParam instance) { return instance.currency; }
		public static ImmutableList alternativeOffersOf(AlternativeOffersActivityParam instance) { return instance.alternativeOffers; }

		public ImmutableList getAlternativeOffers() { return alternativeOffers; }
		public boolean isForBackTicket() { return isForBackTicket; }
		public int getHandle() { return handle; }
		public int getCurrency() { return currency; }
		public CommonDb.Ticket getTicket() { return ticket; }
		public ImmutableList getPassengers() { return passengers; }
		public CrwsConnections.CrwsGetConnectionWithPriceRequestParam getPriceRequestParam() { return priceRequestParam; }

		/**
		 * Seven fields are written, and the reader constructor must read them in this exact order:
		 * offers, price request, return flag, handle, currency, ticket, passengers.
		 */
		@Override
		public void save(ApiDataOutput out, int flags)
		{
			out.write(alternativeOffers, flags);
			out.write(priceRequestParam, flags);
			out.write(isForBackTicket);
			out.write(handle);
			out.write(currency);
			out.write(ticket, flags);
			out.write(passengers, flags);
		}

		public AlternativeOffersActivityParam(ParcelReader in)
		{
			// Each list is read with the CREATOR of its element type, so the offers and passengers
			// lists cannot be swapped.
			alternativeOffers = in.readImmutableList(EswsBasket.EswsAlternativeOffer.CREATOR);
			priceRequestParam = (CrwsConnections.CrwsGetConnectionWithPriceRequestParam)in.readObject(CrwsConnections.CrwsGetConnectionWithPriceRequestParam.CREATOR);
			isForBackTicket = in.readBoolean();
			handle = in.readInt();
			currency = in.readInt();
			ticket = (CommonDb.Ticket)in.readObject(CommonDb.Ticket.CREATOR);
			passengers = in.readImmutableList(CommonDb.Passenger.CREATOR);
		}
	}


}
