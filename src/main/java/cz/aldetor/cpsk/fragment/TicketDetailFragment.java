/*
 * Shows one ticket of the pager and runs its refund and activation flows. onViewCreated finds the
 * ticket in the session's list from the restored page state, draws the journey rows and QR code,
 * parses any regional ticket model and posts its redraw through refreshHandler, then decides the
 * refund panel. Every server call goes through the activity's shared TaskFragment, keyed by a task
 * id constant and this page's taskOwnerId, and each answer comes back to onTaskCompleted. The
 * refund runs in order: operation mask request, then refund start, then a dialog whose answer
 * sends finish or release. That chain shares operationMask, refundHandle and showThere between the
 * calls.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapter.DelegatingAdapter;
import app.adapter.EventRouter;
import app.container.BaseTaskHost;
import app.fragment.MainFragment;
import app.log.Refreshable;
import app.log.ServerTimeSync;
import app.state.TicketDetailState;
import app.util.AppUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.ActivityTask;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.MultiCallback;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsMapConnectionAuxDescParam;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsMapConnectionAuxDescResult;
import cz.aldetor.cpsk.dialog.ActivationFailureDialog;
import cz.aldetor.cpsk.dialog.RefundBothDirectionTicketDialog;
import cz.aldetor.cpsk.dialog.RefundOnlyBothDirectionDialog;
import cz.aldetor.cpsk.dialog.RefundTicketFinishDialog;
import cz.aldetor.cpsk.dialog.RefundTicketStartDialog;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPricesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsThereAndBackInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsTrainsInfo;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.ids.duk.db.ProductsDatabase;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;
import cz.aldetor.cpsk.ids.duk.view.DukTicketInactiveView;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.ideska.view.IdeskaTicketDetailView;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idpk.view.IdpkTicketDetailView;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsjmk.view.IdsJmkTicketDetailView;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idsok.view.IdsOkTicketDetailView;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import cz.aldetor.cpsk.ids.idzk.view.IdzkTicketDetailView;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskFragment;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.SearchResultListener;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;
import serialization.LinkHintSerializer;

/**
 * One page of the ticket pager: the ticket's journey, its QR code, the refund panel (operation
 * mask, refund start, finish and release) and activation. Regional (IDS) tickets keep their model
 * parsed from the ticket's attachment; the page redraws them through TicketDetailRunnable.
 */
public class TicketDetailFragment extends MainFragment implements TaskCompletionListener
{
	public static final String TAG = TicketDetailFragment.class.getSimpleName();
	/**
	 * The class name prefix keeps this bundle key distinct from the history list's key.
	 */
	public static final String TRAIN_SCHEMA_KEY = TicketDetailFragment.class.getName() + "_get_schema";

	/**
	 * Each id, paired with taskOwnerId, names a task in the shared TaskFragment; onTaskCompleted
	 * branches on these strings, and cancelPendingTasks cancels the first four of them.
	 */
	public static final String TASK_GET_RETURN_OPERATION_MASK = "TASK_GET_RETURN_OPERATION_MASK";
	public static final String TASK_REFUND_TICKET_START = "TASK_REFUND_TICKET_START";
	public static final String TASK_REFUND_TICKET_RELEASE = "TASK_REFUND_TICKET_RELEASE";
	public static final String TASK_REFUND_TICKET_FINISH = "TASK_REFUND_TICKET_FINISH";
	public static final String TASK_ACTIVATE_TICKET = "TASK_ACTIVATE_TICKET";
	public static final String TASK_MAP_CONNECTION_AUX_DESC = "TASK_MAP_CONNECTION_AUX_DESC";

	/**
	 * One journey row of the page: the ticket, the trains of the leg shown and the row callbacks.
	 */
	public static class ItemBase
	{
		public final EswsBasketTicketsInfo ticketsInfo;
		/**
		 * Picked from the leg's connection by each ticket train's connection index, in the
		 * ticket's order; onTaskCompleted writes live delays into these same objects.
		 */
		public final List<CrwsConnectionTrainInfo> trains;
		public final SearchResultListener callbacks;

		public ItemBase(EswsBasketTicketsInfo ticketsInfo, List<CrwsConnectionTrainInfo> trains, SearchResultListener callbacks)
		{
			this.ticketsInfo = ticketsInfo;
			this.trains = trains;
			this.callbacks = callbacks;
		}
	}

	/**
	 * Set in onViewCreated from BaseTaskHost.instance; every task answer and message reads
	 * settings and texts from it.
	 */
	public AppSession session;
	public FragmentActivity activity;
	/**
	 * Stays null when onViewCreated cannot find the ticket; onResume and updateOperationMaskState
	 * check for that before using it.
	 */
	public EswsBasketTicketsInfo ticket;
	/**
	 * The outbound leg of a two-way ticket (direction 3, not the back copy).
	 */
	public boolean showThere;
	public boolean loaded;
	public TicketItemAdapter ticketAdapter;
	/**
	 * Bound to the main looper, so runnables posted here run on the UI thread even when posted
	 * from the background executor in lookUpDukZones.
	 */
	public final Handler refreshHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single shared instance, so the removeCallbacks call in onPause can drop a pending post of
	 * it.
	 */
	public final TicketDetailRunnable refreshRunnable = new TicketDetailRunnable(this, 0);
	/** Redraws the journey rows on the minute tick while the page is shown. */
	public final ActivityTask timeUpdater = new ActivityTask(this, 7);
	public FjResultJourney.FjResultJourneyViewCache journeyViewCache;
	public TaskFragment taskFragment;
	/**
	 * Passed to every executeTask, containsTask and cancelTask call, so this page's tasks are kept
	 * apart from tasks of the same id owned elsewhere.
	 */
	public String taskOwnerId;
	public NestedScrollView scrollView;
	public SwipeRefreshLayout swipeRefresh;
	public CustomListView ticketList;
	public TextView ticketIdText;
	public ImageView qrCodeView;
	public Button refundButton;
	public View operationMaskLayout;
	public TextView operationMaskStateText;
	public TextView operationMaskCheckAgainText;
	public View operationMaskProgress;

	/**
	 * Only the model matching the ticket's kind is set by loadRegionalTicket; the others stay
	 * null.
	 */
	public IdeskaTicket ideskaTicket;
	public DukTicket dukTicket;
	public IdsJmkTicket idsJmkTicket;
	public IdsOkTicket idsOkTicket;
	public IdzkTicket idzkTicket;
	public IdpkTicket idpkTicket;

	/**
	 * Answer of the operation mask request: 0 none yet, 1 failed, 2 refund not possible, 3 refund
	 * allowed.
	 */
	public int operationMaskState;
	/**
	 * Page of a DÚK ticket's inspection-image flipper that is shown.
	 */
	public int flipperPage;
	/**
	 * Bit set from the mask answer; onRefundClicked reads it to choose a dialog or the refund
	 * type.
	 */
	public int operationMask;
	/**
	 * Set from the refund start answer and sent back with finish or release, so onResult only
	 * makes sense after a successful start.
	 */
	public String refundHandle;

	/**
	 * Shows the transport conditions of a ticket (its tariff texts) as a message of the page.
	 */
	public static void showTicketsInfo(TicketDetailFragment fragment, EswsBasketTicketsInfo info)
	{
		// Each price adds its warning and then its tariff text, skipping empty ones, each followed
		// by a newline. For example, prices with warning "A" and with tariff text "B" give "A\nB"
		// after the trim.
		final StringBuilder text = new StringBuilder();
		for (EswsBasketOffersPricesInfo price : info.getPrices())
		{
			if (!price.getWarning().isEmpty())
				text.append(price.getWarning()).append("\n");
			if (!price.getTarInfo().isEmpty())
				text.append(price.getTarInfo()).append("\n");
		}
		// With no texts at all, the ticket code is shown instead of an empty message.
		fragment.showCharMessage(text.length() > 0 ? text.toString().trim() : info.getTicketCode(), 1);
	}

	/**
	 * The check-again link: a refund in progress opens the payment result of the ticket, any other
	 * state asks for the operation mask again.
	 */
	public static void onCheckAgainClicked(TicketDetailFragment fragment, View view)
	{
		// The ticket's refund state decides the target at click time, not the state the panel was
		// drawn with.
		if (fragment.ticket.isRefundInProgress())
			fragment.startActivity(cz.aldetor.cpsk.activity.MainActivity.paymentResultIntent(fragment.session.context, fragment.ticket.getId()));
		else
			fragment.requestOperationMask();
	}

	@Override
	public int getTitleRes()
	{
		return R.string.tickets_activity_ticket_title;
	}

	@NonNull
	@Override
	public String getScreenTag()
	{
		return "TicketDetail";
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Not attached here; the fragment machinery adds the returned view to the container.
		final View view = inflater.inflate(R.layout.fragment_ticket_detail, container, false);
		scrollView = view.findViewById(R.id.scroll_view);
		swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
		ticketList = view.findViewById(R.id.list);
		ticketIdText = view.findViewById(R.id.tv_ticket_id_value);
		qrCodeView = view.findViewById(R.id.iv_ticket_qr);
		refundButton = view.findViewById(R.id.btn_refund_ticket);
		operationMaskLayout = view.findViewById(R.id.ll_operation_mask_state);
		operationMaskStateText = view.findViewById(R.id.tv_operation_mask_state);
		operationMaskCheckAgainText = view.findViewById(R.id.tv_operation_mask_check_again);
		operationMaskProgress = view.findViewById(R.id.pb_operation_mask);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		session = BaseTaskHost.instance;
		activity = requireActivity();
		taskOwnerId = TaskFragment.createTaskOwnerId(this);
		// The host activity must be a BaseActivity; the page uses that activity's task fragment,
		// not one of its own.
		taskFragment = ((BaseActivity) activity).getTaskFragment();
		journeyViewCache = new FjResultJourney.FjResultJourneyViewCache(session, hostContext);
		ticketAdapter = new TicketItemAdapter(this, ticketList);
		ticketList.setAdapter(ticketAdapter);
		// The pull gesture is off; the layout serves only as a progress spinner through
		// setRefreshing.
		swipeRefresh.setEnabled(false);
		refundButton.setOnClickListener(new TicketDetailClickListener(this, 0));
		operationMaskCheckAgainText.setOnClickListener(new TicketDetailClickListener(this, 1));

		// The page's ticket is found in the pager's list by id, leg and reference time.
		final TicketDetailState state = getArguments() == null ? null
			: (TicketDetailState) LinkHintSerializer.restore(getArguments().getString("state_id"));
		// The state is null when there are no arguments; with no ticket list in the session, the
		// lookup is skipped and the error below is shown.
		if (state != null && session.tickets != null)
		{
			for (EswsBasketTicketsInfo t : session.tickets)
			{
				// The leg flag and reference time are compared as well, so entries sharing an id
				// but differing in leg or reference time are told apart.
				if (t.getId().equals(state.getTicketId()) && t.isBack() == state.isBack() && t.getRefTime().equals(state.getRefTime()))
				{
					ticket = t;
					break;
				}
			}
			// When nothing matches, the saved pager position is used if it still lies inside the
			// list.
			if (ticket == null && state.getPosition() < session.tickets.size())
				ticket = session.tickets.get(state.getPosition());
		}
		if (ticket == null)
		{
			// Returning here leaves the rows, QR code and refund panel undrawn.
			showResMessage(R.string.ticket_detail_cannot_show_ticket, 1);
			return;
		}
		// Runs first because it sets showThere, which buildItems reads at once and the operation
		// mask answer reads later.
		showTicketDetails(ticket, true);
		loadRegionalTicket();
		updateOperationMaskState();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Shown again (swiped back to, or the app back from the background): the minute tick runs again
		timeUpdater.register(hostContext, true);
		if (ticket != null)
		{
			// Keeps the display on while a ticket is shown.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Posted rather than run, so the redraw happens on a later turn of the main loop.
			refreshHandler.post(refreshRunnable);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Drops any redraw still queued, then posts a separate runnable instance with action 3,
		// which that removal does not touch.
		refreshHandler.removeCallbacks(refreshRunnable);
		refreshHandler.post(new TicketDetailRunnable(this, 3));
	}

	@Override
	public void restoreNavigation()
	{
		super.restoreNavigation();
		// Coming back to this screen starts the minute tick again, matching the unregister below.
		timeUpdater.register(hostContext, true);
	}

	@Override
	public void unregister()
	{
		super.unregister();
		timeUpdater.unregister(hostContext);
	}

	/**
	 * Draws the journey rows of the ticket, its id and its QR code (the first attachment).
	 */
	public void showTicketDetails(EswsBasketTicketsInfo ticket, boolean rebuildItems)
	{
		this.ticket = ticket;
		// Direction 3 and not the back copy gives true; a back copy, or any other direction, gives
		// false.
		showThere = ticket.getDirection() == 3 && !ticket.isBack();
		ticketIdText.setText(ticket.getId());
		// Without a rebuild, the existing items are kept, and so are the delays written into their
		// trains.
		if (rebuildItems || ticketAdapter.isEmpty())
		{
			ticketAdapter.setItems(new ArrayList<>(buildItems(ticket)));
		}
		else
		{
			ticketAdapter.notifyDataSetChanged();
		}
		final Bitmap qrCode = createQrCode(ticket);
		qrCodeView.setImageBitmap(qrCode);
		// Regional tickets give a null bitmap, which hides the view.
		qrCodeView.setVisibility(qrCode != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * The QR code of a ticket: the content of its first attachment (Base64) drawn by ZXing's
	 * encoder, or the check-in code when the ticket has no attachment. Regional tickets draw their
	 * own code in their views.
	 */
	public Bitmap createQrCode(EswsBasketTicketsInfo ticket)
	{
		// Each regional kind returns null here; its own view draws the code.
		if (ticket.isDuk() || ticket.isIdsJmk() || ticket.isIdsOk() || ticket.isIdzk() || ticket.isIdpk() || ticket.isIdeska())
			return null;
		// 240 dp in pixels, for example 480 px at density 2.0.
		final int size = (int) (240 * getResources().getDisplayMetrics().density);
		byte[] data;
		if (!ticket.getAttachments().isEmpty())
		{
			try
			{
				// Content that is not valid Base64 throws IllegalArgumentException; the raw bytes
				// of the string are then encoded instead.
				data = Base64.decode(ticket.getAttachments().get(0).getContent(), Base64.DEFAULT);
			}
			catch (IllegalArgumentException e)
			{
				data = ticket.getAttachments().get(0).getContent().getBytes();
			}
		}
		else
		{
			data = ticket.getTicketCode().getBytes();
		}
		return AppUtils.decodeBitmap(size, data);
	}

	public List<ItemBase> buildItems(EswsBasketTicketsInfo ticket)
	{
		final List<ItemBase> result = new ArrayList<>();
		// The back leg is used only for a two-way ticket that is not the outbound page. A back
		// copy of direction 3 uses getBack(), and any other direction uses getThere().
		final EswsBasketTicketsThereAndBackInfo leg = ticket.getDirection() == 3 && !showThere ? ticket.getBack() : ticket.getThere();
		// Gives an empty list, so no row, when the leg, its trains or its connection is missing.
		if (leg != null && leg.getTrains() != null && leg.getConn() != null)
		{
			final List<CrwsConnectionTrainInfo> allTrains = leg.getConn().getTrains();
			if (allTrains != null && !allTrains.isEmpty())
			{
				final List<CrwsConnectionTrainInfo> trains = new ArrayList<>();
				for (EswsBasketTicketsTrainsInfo train : leg.getTrains())
					trains.add(allTrains.get(train.getConnIndex()));
				// The result holds at most one item, which the aux-desc answer relies on when it
				// reads item 0.
				result.add(new ItemBase(ticket, trains, new MultiCallback(this, 9)));
			}
		}
		return result;
	}

	/**
	 * Parses the regional ticket of the attachment, if the ticket is one, and posts its redraw.
	 */
	public void loadRegionalTicket()
	{
		// -1 means not a regional ticket; the other values tell the posted runnable which model to
		// draw. Only the first matching check applies.
		int action = -1;
		if (ticket.isIdeska())
		{
			ideskaTicket = IdeskaTicket.fromEsws(ticket);
			action = 1;
		}
		else if (ticket.isDuk())
		{
			dukTicket = DukTicket.fromEsws(ticket);
			action = 2;
			// The zone lookup starts right after parsing; its own redraw follows later, once the
			// zones are known.
			lookUpDukZones(dukTicket);
		}
		else if (ticket.isIdsJmk())
		{
			idsJmkTicket = IdsJmkTicket.fromEsws(ticket);
			action = 4;
		}
		else if (ticket.isIdsOk())
		{
			idsOkTicket = IdsOkTicket.fromEsws(ticket);
			action = 5;
		}
		else if (ticket.isIdzk())
		{
			idzkTicket = IdzkTicket.fromEsws(ticket);
			action = 6;
		}
		else if (ticket.isIdpk())
		{
			idpkTicket = IdpkTicket.fromEsws(ticket);
			action = 7;
		}
		if (action != -1)
			refreshHandler.post(new TicketDetailRunnable(this, action));
	}

	/**
	 * Looks up the DÚK ticket's zones in the packaged products database off the main thread, then
	 * redraws the ticket with them.
	 */
	public void lookUpDukZones(final DukTicket duk)
	{
		if (duk == null)
			return;
		// The database handle is taken on the calling thread; only the lookup itself runs on the
		// executor.
		final ProductsDatabase db = ProductsDatabase.getInstance(requireContext());
		android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try
			{
				duk.lookUpZones(db);
			}
			catch (java.io.IOException e)
			{
				// On an IOException no redraw is posted, and the ticket stays drawn without zones.
				return;
			}
			// The same action 2 as the first DÚK redraw, now drawn with the zones filled in.
			refreshHandler.post(new TicketDetailRunnable(this, 2));
		});
	}

	public void showIdeskaTicket(IdeskaTicket ticket)
	{
		final IdeskaTicketDetailView view = regionalView(R.layout.ticket_detail_ideska);
		if (view != null)
			view.setData(ticket, Collections.singletonList(this.ticket), new DelegatingAdapter(this, 0));
	}

	public void showDukTicket(DukTicket ticket)
	{
		// A ticket that is not active (waiting for its activation, used or cancelled) shows its state.
		if (ticket != null && !ticket.isActive())
		{
			final DukTicketInactiveView waiting = regionalView(R.layout.ticket_detail_duk_inactive);
			if (waiting != null)
				waiting.setData(ticket, new TicketDetailCallbacks(this));
			return;
		}
		final DukTicketDetailView view = regionalView(R.layout.ticket_detail_duk);
		// flipperPage is passed so that a redraw keeps the image page shown.
		if (view != null)
			view.setData(ticket, flipperPage, new TicketDetailCallbacks(this));
	}

	public void showIdsJmkTicket(IdsJmkTicket ticket)
	{
		final IdsJmkTicketDetailView view = regionalView(R.layout.ticket_detail_idsjmk);
		if (view != null)
			view.setData(ticket, Collections.singletonList(this.ticket), new EventRouter(this, 0));
	}

	public void showIdsOkTicket(IdsOkTicket ticket)
	{
		final IdsOkTicketDetailView view = regionalView(R.layout.ticket_detail_idsok);
		if (view != null)
			view.setData(ticket, Collections.singletonList(this.ticket), new EventRouter(this, 0));
	}

	public void showIdzkTicket(IdzkTicket ticket)
	{
		final IdzkTicketDetailView view = regionalView(R.layout.ticket_detail_idzk);
		if (view != null)
			view.setData(ticket, Collections.singletonList(this.ticket), new EventRouter(this, 0));
	}

	public void showIdpkTicket(IdpkTicket ticket)
	{
		final IdpkTicketDetailView view = regionalView(R.layout.ticket_detail_idpk);
		if (view != null)
			view.setData(ticket, Collections.singletonList(this.ticket), new DelegatingAdapter(this, 0));
	}

	/**
	 * The regional ticket's own view in the page, inflated anew when another layout is wanted than
	 * the one shown (its id is the frame's tag); a new server time redraws it.
	 */
	@SuppressWarnings("unchecked")
	private <V extends View> V regionalView(int layoutId)
	{
		// Posted redraws can run after the view is gone; then nothing is drawn.
		final ViewGroup frame = getView() == null ? null : (ViewGroup) getView().findViewById(R.id.fl_regional_ticket);
		if (frame == null)
			return null;
		// The tag starts as null, so the first call always inflates. The same layout again reuses
		// its child, while switching layouts (for example a DÚK ticket going from inactive to
		// active) replaces it.
		if (!Integer.valueOf(layoutId).equals(frame.getTag()))
		{
			frame.removeAllViews();
			frame.setTag(layoutId);
			// Inflated into the frame, so child 0 is the new layout's root.
			getLayoutInflater().inflate(layoutId, frame);
		}
		if (frame.getChildAt(0) instanceof Refreshable)
			ServerTimeSync.instance.listener = (Refreshable) frame.getChildAt(0);
		// Unchecked: the caller's view type must match the root of the layout it asked for, or the
		// assignment at the call site throws ClassCastException.
		return (V) frame.getChildAt(0);
	}

	/**
	 * Decides the refund panel: a ticket that may still be refunded asks for the operation mask,
	 * a refund in progress shows its state with the check-again link, any other ticket hides it.
	 */
	public void updateOperationMaskState()
	{
		if (ticket == null)
			return;
		// Refundable means no refund state applies and the reference time is still in the future.
		if (!ticket.isRefunded() && !ticket.isRefundInProgress() && !ticket.isRefundInProcess()
			&& !ticket.isRefundDeclined() && ticket.getRefTime().isAfterNow())
		{
			// Asks only once: not after an answer has set the state, and not while a mask task is
			// already running.
			if (operationMaskState == 0 && !taskFragment.containsTask(TASK_GET_RETURN_OPERATION_MASK, taskOwnerId))
				requestOperationMask();
		}
		else if (ticket.isRefundInProgress())
		{
			// A refund in progress shows its text and the check-again link in place of the refund
			// button.
			refundButton.setVisibility(View.GONE);
			operationMaskLayout.setVisibility(View.VISIBLE);
			operationMaskProgress.setVisibility(View.GONE);
			operationMaskStateText.setText(R.string.tickets_history_refund_in_progress);
			operationMaskCheckAgainText.setVisibility(View.VISIBLE);
			operationMaskCheckAgainText.setText(R.string.update);
		}
		else
		{
			refundButton.setVisibility(View.GONE);
			operationMaskLayout.setVisibility(View.GONE);
			// Every other ticket ends as not possible, so the mask is never requested for it.
			operationMaskState = 2;
		}
	}

	public void requestOperationMask()
	{
		// Cancels earlier refund tasks so their answers cannot arrive after this request and
		// change the panel.
		cancelPendingTasks();
		operationMaskLayout.setVisibility(View.VISIBLE);
		operationMaskProgress.setVisibility(View.VISIBLE);
		operationMaskStateText.setText(R.string.ticket_detail_operation_mask_in_progress);
		refundButton.setVisibility(View.GONE);
		taskFragment.executeTask(TASK_GET_RETURN_OPERATION_MASK,
			new EswsTicket.EswsGetReturnOperationMaskParam(ticket.getId(), getCustomerId()), null, true, taskOwnerId);
	}

	private String getCustomerId()
	{
		// Without a user profile, the fixed id "anonymous" is sent.
		return session.getSettings().userProfile != null ? session.getSettings().userProfile.getId() : "anonymous";
	}

	/**
	 * Bit 0x4 allows refunding both legs together, 0x1 the outbound leg and 0x2 the return leg.
	 */
	public void onRefundClicked()
	{
		// Disables the button until a dialog answer, a cancel or a task answer turns it back on.
		setRefreshingState(true);
		// Mask 0x5 opens the both-directions choice, and 0x4 opens the both-only dialog. With no
		// 0x4 bit, 0x2 refunds the return leg (type 2), while 0x1 or 0x3 refunds the outbound leg
		// (type 1).
		if ((operationMask & 0x4) != 0 && ((operationMask & 0x1) != 0 || (operationMask & 0x2) != 0))
			new RefundBothDirectionTicketDialog().show(getParentFragmentManager(), "RefundBothDirectionTicketDialog");
		else if ((operationMask & 0x4) != 0)
			new RefundOnlyBothDirectionDialog().show(getParentFragmentManager(), "RefundOnlyBothDirectionTicketDialog");
		else
			startRefundTask((operationMask & 0x1) == 0 ? 2 : 1);
		session.analyticsTracker.logAction("TicketDetail", "TicketDetail", "OnTap:Action", "Refund");
	}

	/**
	 * The refund type is 1 for the outbound leg, 2 for the return leg and 4 for both.
	 */
	public void startRefundTask(int refundType)
	{
		// Clears pending refund tasks first, so only this start's answer drives the dialog.
		cancelPendingTasks();
		taskFragment.executeTask(TASK_REFUND_TICKET_START,
			new EswsTicket.EswsRefundTicketStartParam(ticket.getId(), getCustomerId(), refundType), null, true, taskOwnerId);
	}

	public void onBothDirectionsChosen()
	{
		startRefundTask(4);
	}

	/**
	 * True when both directions were chosen; otherwise the leg shown is refunded.
	 */
	public void onDirectionChosen(boolean bothDirections)
	{
		// When both are not chosen, the page's own leg decides: the outbound page refunds type 1,
		// a back copy or one-way ticket type 2.
		startRefundTask(bothDirections ? 4 : showThere ? 1 : 2);
	}

	public void onRefundCancelled()
	{
		// Turns the spinner off and the refund button back on.
		setRefreshingState(false);
	}

	public void onCancelled()
	{
		setRefreshingState(false);
	}

	/**
	 * The answer of the refund start dialog: true confirms the refund, false releases it.
	 */
	public void onResult(boolean confirm)
	{
		// Uses the handle saved from the refund start answer; both branches report back through
		// onTaskCompleted.
		cancelPendingTasks();
		if (confirm)
			taskFragment.executeTask(TASK_REFUND_TICKET_FINISH, new EswsTicket.EswsRefundTicketFinishParam(refundHandle), null, true, taskOwnerId);
		else
			taskFragment.executeTask(TASK_REFUND_TICKET_RELEASE, new EswsTicket.EswsReleaseRefundParam(refundHandle), null, true, taskOwnerId);
	}

	public void activateTicket(String ticketId)
	{
		// Only one activation runs at a time; a second tap while it runs does nothing.
		if (!taskFragment.containsTask(TASK_ACTIVATE_TICKET, taskOwnerId))
		{
			swipeRefresh.setRefreshing(true);
			taskFragment.executeTask(TASK_ACTIVATE_TICKET, new EswsTicket.EswsActivateTicketParam(ticketId), new Bundle(), true, taskOwnerId);
		}
	}

	/**
	 * Asks for the live delays of the row's journey (only while its first train has not left).
	 */
	public void loadTrainAuxDesc(ItemBase item)
	{
		// The same leg choice as buildItems: the back leg only for a two-way ticket that is not
		// the outbound page.
		final EswsBasketTicketsThereAndBackInfo leg = showThere || item.ticketsInfo.getDirection() != 3 ? item.ticketsInfo.getThere() : item.ticketsInfo.getBack();
		// Gives up when there is no connection or no trains, or when a lookup is already running.
		if (leg == null || leg.getConn() == null || item.trains == null || item.trains.isEmpty()
			|| taskFragment.containsTask(TASK_MAP_CONNECTION_AUX_DESC, taskOwnerId))
			return;
		// Asks only while the last train's second time is still ahead; a finished journey gets no
		// lookup.
		if (item.trains.get(item.trains.size() - 1).getDateTime2().isAfterNow())
		{
			taskFragment.executeTask(TASK_MAP_CONNECTION_AUX_DESC, new CrwsMapConnectionAuxDescParam(leg.getConn().getCombId(),
				leg.getConn().getAuxDesc(), false, false, -1), null, true, taskOwnerId);
		}
	}

	/**
	 * Activation and the aux-desc lookup are not cancelled here, only the refund chain and the
	 * train schema task.
	 */
	public void cancelPendingTasks()
	{
		taskFragment.cancelTask(TASK_GET_RETURN_OPERATION_MASK, taskOwnerId);
		taskFragment.cancelTask(TASK_REFUND_TICKET_START, taskOwnerId);
		taskFragment.cancelTask(TASK_REFUND_TICKET_RELEASE, taskOwnerId);
		taskFragment.cancelTask(TASK_REFUND_TICKET_FINISH, taskOwnerId);
		taskFragment.cancelTask("TASK_GET_TICKET_TRAIN_SCHEMA", taskOwnerId);
	}

	private void setRefreshingState(boolean refreshing)
	{
		// The spinner and the refund button always move opposite each other.
		swipeRefresh.setRefreshing(refreshing);
		refundButton.setEnabled(!refreshing);
	}

	@Override
	public void onTaskCompleted(String taskId, TaskResult result, Bundle extra)
	{
		// Every answer stops the spinner, whatever the task.
		swipeRefresh.setRefreshing(false);
		if (TASK_GET_RETURN_OPERATION_MASK.equals(taskId))
		{
			operationMaskProgress.setVisibility(View.GONE);
			if (result.isValidResult())
			{
				// The mask bits are kept for onRefundClicked.
				operationMask = ((EswsTicket.EswsGetReturnOperationMaskResult) result).getInfo().getData();
				// A return ticket's outbound leg needs bit 0x4 or 0x1 (or no 0x2) to be refunded.
				if (operationMask != 0 && ((operationMask & 0x4) != 0 || !showThere || (operationMask & 0x1) != 0 || (operationMask & 0x2) == 0))
				{
					// On the outbound page, mask 0x1 passes and 0x2 alone fails. On a back copy or
					// one-way ticket, any nonzero mask passes. Mask 0 always fails.
					operationMaskLayout.setVisibility(View.GONE);
					refundButton.setVisibility(View.VISIBLE);
					operationMaskState = 3;
				}
				else
				{
					// The panel stays visible with this text, and the refund button stays hidden.
					operationMaskStateText.setText(R.string.ticket_detail_operation_mask_not_possible);
					operationMaskState = 2;
				}
			}
			else
			{
				operationMaskStateText.setText(R.string.ticket_detail_operation_mask_not_returned);
				// A failed request leaves state 1, so updateOperationMaskState will not ask again
				// by itself.
				operationMaskState = 1;
			}
		}
		else if (TASK_REFUND_TICKET_START.equals(taskId))
		{
			if (result.isValidResult())
			{
				final EswsTicket.EswsRefundTicketInfo info = ((EswsTicket.EswsRefundTicketStartResult) result).getInfo();
				// Kept for onResult, which sends it with finish or release once the dialog
				// answers.
				refundHandle = info.getRefundHandle();
				final RefundTicketStartDialog dialog = new RefundTicketStartDialog();
				final Bundle args = new Bundle();
				args.putParcelable(RefundTicketStartDialog.refundTicketInfoKey, info);
				// The ticket's price goes to the dialog next to the refund info from the server.
				args.putInt("price", ticket.getPrice());
				dialog.setArguments(args);
				dialog.show(getParentFragmentManager(), "RefundTicketStartDialog");
			}
			else
			{
				// On failure the button is enabled again, since no dialog will follow.
				setRefreshingState(false);
				showCharMessage(result.getError().getMsg(session), 1);
			}
		}
		else if (TASK_REFUND_TICKET_FINISH.equals(taskId))
		{
			setRefreshingState(false);
			if (result.isValidResult())
			{
				final EswsTicket.EswsRefundTicketFinishResult finish = (EswsTicket.EswsRefundTicketFinishResult) result;
				// True only when the answer carries a new ticket with a non-empty id.
				final boolean newTicket = finish.getInfo().getNewTicket() != null && finish.getInfo().getNewTicket().getTicketId() != null
					&& finish.getInfo().getNewTicket().getTicketId().length() > 0;
				final RefundTicketFinishDialog dialog = new RefundTicketFinishDialog();
				final Bundle args = new Bundle();
				args.putString("mail", ticket.getMail());
				args.putBoolean("isNewTicket", newTicket);
				// The dialog shows the new ticket's id when there is one, and this ticket's id
				// otherwise.
				args.putString("ticketId", newTicket ? finish.getInfo().getNewTicket().getTicketId() : ticket.getId());
				dialog.setArguments(args);
				dialog.show(getParentFragmentManager(), "RefundTicketFinishDialog");
				refundButton.setVisibility(View.GONE);
				// The ticket history is shown after the dialog opens, and the refund button stays
				// hidden.
				mainActivity.showTicketsHistory(null, false);
			}
			else
			{
				showCharMessage(result.getError().getMsg(session), 1);
			}
		}
		else if (TASK_REFUND_TICKET_RELEASE.equals(taskId))
		{
			setRefreshingState(false);
			// A successful release shows nothing; the button is already enabled again.
			if (!result.isValidResult())
				showCharMessage(result.getError().getMsg(session), 1);
		}
		else if (TASK_ACTIVATE_TICKET.equals(taskId))
		{
			// A valid answer still counts as a failure unless the returned ticket reports itself
			// activated.
			if (result.isValidResult() && ((EswsTicket.EswsActivateTicketResult) result).getTicket().isActivated())
			{
				final EswsBasketTicketsInfo activated = ((EswsTicket.EswsActivateTicketResult) result).getTicket();
				// The returned ticket gets this page's leg flag and reference time, so it still
				// matches the page's lookup key and leg.
				showTicketDetails(ticket.isBack() ? activated.cloneWithIsBackAndRefTime(true, ticket.getRefTime())
					: activated.cloneWithRefTime(ticket.getRefTime()), true);
				// Parses the regional model again from the activated ticket and redraws it.
				loadRegionalTicket();
				mainActivity.showTicketsHistory(ticket, false);
			}
			else
			{
				// The server's message goes to the dialog only for error id 3017; every other
				// failure passes null.
				final ActivationFailureDialog dialog = ActivationFailureDialog.newInstance(result.getError() != null
					&& result.getError().getId() == 3017 ? result.getError().getMsg(session).toString() : null);
				dialog.listener = new TicketDetailCallbacks(this);
				dialog.show(getParentFragmentManager(), ActivationFailureDialog.TAG);
			}
		}
		else if (TASK_MAP_CONNECTION_AUX_DESC.equals(taskId))
		{
			if (result.isValidResult() && ticketAdapter != null && !ticketAdapter.isEmpty())
			{
				final CrwsMapConnectionAuxDescResult aux = (CrwsMapConnectionAuxDescResult) result;
				// Only item 0 is updated; buildItems never makes more than one.
				final ItemBase item = (ItemBase) ticketAdapter.items.get(0);
				for (CrwsConnectionTrainInfo train : item.trains)
				{
					// Live data comes from the answer's first connection only.
					for (CrwsConnectionTrainInfo live : aux.getInfo().getConnections().get(0).getTrains())
					{
						// Trains are matched by their first time, and the first match wins; a
						// train with no match keeps its old delay.
						if (train.getDateTime1().equals(live.getDateTime1()))
						{
							train.setDelay(live.getDelay());
							train.setDelayQuery(live.getDelayQuery());
							train.setDelayText(live.getDelayText());
							train.setTimestamp(live.getTimestamp());
							break;
						}
					}
				}
				// Redraws the rows with the delays written into the existing train objects.
				ticketAdapter.notifyDataSetChanged();
			}
		}
	}
}
