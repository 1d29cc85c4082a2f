package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections$CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections$CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.db.CommonDb$Passenger;
import cz.aldetor.cpsk.esws.EswsBasket$EswsBasketOffersPartsInfo;
import cz.aldetor.cpsk.esws.EswsBasket$EswsBasketOffersPricesInfo;
import cz.aldetor.cpsk.esws.EswsBasket$EswsBasketOffersTrainsInfo;
import cz.aldetor.cpsk.esws.EswsBasket$EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket$EswsBasketTicketsTrainsInfo;
import cz.aldetor.cpsk.model.TicketPlacesWrapper;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import app.ui.TimeFormats;
import app.util3.AppUtils;
import display.DisplayUtils;
import java.util.List;
import java.util.Stack;

/**
 * Vertical list of one journey for the ticket summary: a header, then trip rows with transfer rows
 * between them, then passenger price lines. Rows are inserted after the header and recycled
 * through viewCache.
 */
public class FjResultJourney extends LinearLayout
{
	/**
	 * Static and resolved again by every constructor, so all instances share the value from the
	 * most recent one.
	 */
	public static TypedValue textPrimaryValue;
	public final TextView delayLabel;
	public final TextView directionLabel;
	public final ImageView buyIcon;
	public final ImageButton actionButton;
	public final View btnBuyTicket;
	public final View bottomDivider;
	public final View bottomDivider2;
	public final ImageView basketIcon;
	public final TextView buyLabel;
	public final TextView durationText;
	public final TextView txtPrice;
	public final ProgressBar buyProgressBar;
	public final ImageView btnBuyWarningIcon;
	public final ImageView statusIcon;
	public final View buyDivider;
	public final int buyButtonColor;
	/**
	 * Index of the header among the direct children. Trip and transfer rows are inserted from
	 * baseChildIndex + 1 onward.
	 */
	public final int baseChildIndex;
	public final LayoutInflater inflater;
	public final int colorBuyDisabled;
	public FjResultJourneyViewCache viewCache;
	/**
	 * Passed to each trip row as its loading state. Set per train from the provider and by
	 * setPrevJourneyCD.
	 */
	public boolean loaded;
	public CrwsConnections$CrwsConnectionInfo connection;
	public boolean detailsShown = false;

	public static class ViewHolderTransfer extends AbstractViewHolder
	{
		private final View view;
		private final TextView txtTransferIcon;
		private final TextView txtTransfer;
		private final DotLineView dotLineView;
		private final Context context;
		private int connectionId;
		private CrwsConnections$CrwsConnectionInfo connInfo;

		/**
		 * The tag and click listener are bound once here. A holder taken back from the cache keeps
		 * the viewCallback and delegate it was built with.
		 */
		public ViewHolderTransfer(Context context, LayoutInflater inflater, ViewGroup parent, ViewCallback viewCallback, SearchResultListener delegate)
		{
			this.view = inflater.inflate(R.layout.fj_result_transfer, parent, false);
			this.txtTransferIcon = (TextView) this.view.findViewById(R.id.txt_transfer_icon);
			this.txtTransfer = (TextView) this.view.findViewById(R.id.txt_transfer);
			this.dotLineView = (DotLineView) this.view.findViewById(R.id.dot_line_view);
			this.context = context;
			this.txtTransferIcon.setText(TrainTextFormatter.htmlToSpanned(context, TrainTextFormatter.ttFontSpan(248)));
			this.dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(context, 8.0F));

			// Lets the parent recover the holder from the row view through getTag.
			this.view.setTag(this);
			this.view.setOnClickListener(new TransferClickListener(this, viewCallback, delegate));
		}

		public View getView()
		{
			return this.view;
		}

		public boolean isTransfer()
		{
			return true;
		}

		public void setup(int time, int delay, int connectionId, String unit, CrwsConnections$CrwsConnectionInfo connInfo, String txtReachable, String txtUnreachable)
		{
			// Only this overload stores connInfo. The shorter one leaves whatever a recycled
			// holder held before.
			this.setup(time, delay, connectionId, unit, txtReachable, txtUnreachable);
			this.connInfo = connInfo;
		}

		public void setup(int time, int delay, int connectionId, String unit, String txtReachable, String txtUnreachable)
		{
			this.connectionId = connectionId;
			// Any negative time means the duration is unknown. The unit is then appended directly
			// to the fixed text.
			if (time > -1)
			{
				// A reachable text wins over an unreachable one. With neither, the plain
				// approximate-time string is used.
				if (txtReachable != null)
					this.txtTransfer.setText(AppUtils.buildTransferCcaText(this.context, true, time, txtReachable));
				else if (txtUnreachable != null)
					this.txtTransfer.setText(AppUtils.buildTransferCcaText(this.context, false, time, txtUnreachable));
				else
					this.txtTransfer.setText(this.context.getString(R.string.transfer_cca, time, unit));
			}
			else
				this.txtTransfer.setText(this.context.getString(R.string.transfer_unknown) + unit);

			// Delay codes 1 and 2 both turn the icon and text red. Every other code uses the
			// secondary colour.
			this.txtTransferIcon.setTextColor(ContextCompat.getColor(this.context, (delay == 2 || delay == 1) ?
					R.color.red_3 : R.color.text_secondary_light));
			this.txtTransfer.setTextColor(ContextCompat.getColor(this.context, (delay == 2 || delay == 1) ?
					R.color.red_3 : R.color.text_secondary_light));

			// The dotted line is hidden exactly when an unreachable text was given.
			this.dotLineView.setVisibility((txtUnreachable != null) ? View.GONE : View.VISIBLE);
		}

		public static CrwsConnections$CrwsConnectionInfo getConnInfo(ViewHolderTransfer holder)
		{
			return holder.connInfo;
		}
		
		public static int getConnectionId(ViewHolderTransfer holder)
		{
			return holder.connectionId;
		}
	}

	/**
	 * Header labels, padding and content description are refreshed on every call. Rows are rebuilt
	 * only when the connection differs from the one shown. offerPart's train list must have at
	 * least as many entries as the connection's, because both are read by the same index.
	 */
	public void setJourneyTicketSummary(CrwsConnections$CrwsConnectionInfo connection, EswsBasket$EswsBasketOffersPartsInfo offerPart, List<CommonDb$Passenger> passengers, ViewActionCallback callback, FragmentManager fragmentManager, int journeyType, String preselectedCB, ItemsWithTitle classes, boolean removable, View.OnClickListener removeListener)
	{
		// With no trains the header is hidden. Otherwise the left label shows the formatted date
		// and time of the first train.
		if (connection.getTrains().isEmpty())
			findViewById(R.id.root_header).setVisibility(View.GONE);
		else
			this.delayLabel.setText(TrainTextFormatter.htmlToSpanned(getContext(), TimeFormats.formatDateTime(getContext(),
					((CrwsConnections$CrwsConnectionTrainInfo) connection.getTrains().get(0)).getDateTime1(), false, null, false, true, false)));
		// Left, top and bottom padding are zeroed, and only the right padding is kept.
		this.delayLabel.setPadding(0, 0, this.delayLabel.getPaddingRight(), 0);

		if (journeyType == 1)
			this.directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_there));
		else if (journeyType == 2)
			this.directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_back));
		else
			this.directionLabel.setText("");

		if (removable)
		{
			this.actionButton.setVisibility(View.VISIBLE);
			this.actionButton.setOnClickListener(removeListener);
			// The visible remove button supplies the right-hand spacing, so the label's own right
			// padding is dropped.
			this.directionLabel.setPadding(this.directionLabel.getPaddingLeft(), this.directionLabel.getPaddingTop(), 0, this.directionLabel.getPaddingBottom());
		}
		else
		{
			this.actionButton.setVisibility(View.GONE);
			this.actionButton.setOnClickListener(null);
			// 22dp keeps the label clear of the edge without the button. For example, at density
			// 2.0 this is 44 px; the float is truncated by the cast.
			this.directionLabel.setPadding(this.directionLabel.getPaddingLeft(), this.directionLabel.getPaddingTop(),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getContext().getResources().getDisplayMetrics()),
					this.directionLabel.getPaddingBottom());
		}

		if (!AppUtils.objectsEqual(this.connection, connection))
		{
			this.connection = connection;
			// The first trip row goes right after the header.
			int childIndex = this.baseChildIndex + 1;
			int trainIndex = 0;
			while (trainIndex < connection.getTrains().size())
			{
				CrwsConnections$CrwsConnectionTrainInfo train = (CrwsConnections$CrwsConnectionTrainInfo) connection.getTrains().get(trainIndex);
				EswsBasket$EswsBasketOffersTrainsInfo offerTrain = (EswsBasket$EswsBasketOffersTrainsInfo) offerPart.getTrains().get(trainIndex);
				View view = getChildAtSafe(childIndex);
				// A transfer row precedes every train but the first. Its return value becomes the
				// next insert position.
				if (trainIndex > 0)
					childIndex = addTransferView(view, childIndex, offerTrain.getConnectionTrain(),
							((EswsBasket$EswsBasketOffersTrainsInfo) offerPart.getTrains().get(trainIndex - 1)).getConnectionTrain(), train, null);
				trainIndex++;

				// trainIndex was already advanced, so this checks whether a following train
				// exists.
				boolean isLastTrainInJourney = trainIndex >= connection.getTrains().size();
				// a transfer follows when the next offered train is not the next connection train, or there is a walk to it
				boolean hasTransfer = (trainIndex < offerPart.getTrains().size()
						&& offerTrain.getConnectionTrain() + 1 != ((EswsBasket$EswsBasketOffersTrainsInfo) offerPart.getTrains().get(trainIndex)).getConnectionTrain())
						|| (!isLastTrainInJourney && ((CrwsConnections$CrwsConnectionTrainInfo) connection.getTrains().get(trainIndex)).getLinkDist() > 0);

				ItemsWithTitle trainClasses;
				if (classes != null)
					trainClasses = classes;
				else
				{
					w5.h_2 offerClasses = offerPart.getClasses();
					String currentClass = offerPart.getCurrentClass();
					trainClasses = new ItemsWithTitle(currentClass, offerClasses);
				}
				// Changing the part is offered only on the return journey (type 2), and only when
				// a there-part is linked; -1 means none.
				boolean allowChangePart = journeyType == 2 && offerPart.getTherePart() != -1;

				// A trip row already at this position is reconfigured in place. Anything else
				// there is removed and replaced by a cached or new trip row.
				if (view != null && view.getTag() instanceof ViewHolderTrip)
				{
					ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
					holder.setupForTicketSummary(train, offerTrain, callback, isLastTrainInJourney, hasTransfer, trainClasses, journeyType, preselectedCB,
							offerPart.getProvider(), this.loaded, allowChangePart, offerPart.getIndex());
					childIndex++;
				}
				else
				{
					removeViewAndSave(childIndex);
					View tripView = this.viewCache.loadTripForSummary(this, train, offerTrain, callback, isLastTrainInJourney, hasTransfer, trainClasses,
							journeyType, preselectedCB, offerPart.getProvider(), this.loaded, allowChangePart, offerPart.getIndex()).getView();
					addView(tripView, childIndex);
					childIndex++;
				}
				// Updated after each train. The next train, and the next call, see whether this
				// part's provider is "ZSSK", while the first train used the earlier value.
				this.loaded = "ZSSK".equals(offerPart.getProvider());
			}

			this.btnBuyTicket.setVisibility(View.GONE);
			if (offerPart != null && passengers != null)
			{
				// Bit 1 of the flags asks for one line per price. Otherwise a single line without
				// price or passengers is shown.
				if ((offerPart.getFlags() & 1) != 0)
				{
					boolean first = true;
					for (int priceIndex = 0; priceIndex < offerPart.getPrices().size(); priceIndex++)
					{
						EswsBasket$EswsBasketOffersPricesInfo price = (EswsBasket$EswsBasketOffersPricesInfo) offerPart.getPrices().get(priceIndex);
						removeViewAndSave(childIndex);
						TicketSummaryPassengerLine line = (TicketSummaryPassengerLine) this.inflater.inflate(R.layout.ticket_summary_passenger_item, this, false);
						// A price covering several passengers yields one line marked last, and the
						// loop stops there. Later prices are then not shown.
						if (price.getPassengerIdx().size() > 1)
						{
							line.setParam(offerPart, price, passengers, 0, true, false, first, preselectedCB);
							addView(line, childIndex);
							break;
						}
						// The line is marked last when it is the final price. Only the first line
						// gets first = true.
						line.setParam(offerPart, price, passengers, priceIndex, priceIndex == offerPart.getPrices().size() - 1, false, first, preselectedCB);
						addView(line, childIndex);
						childIndex++;
						first = false;
					}
				}
				else
				{
					removeViewAndSave(childIndex);
					TicketSummaryPassengerLine line = (TicketSummaryPassengerLine) this.inflater.inflate(R.layout.ticket_summary_passenger_item, this, false);
					line.setParam(offerPart, null, null, 0, true, false, true, preselectedCB);
					addView(line, childIndex);
				}
			}
		}

		// ^s^ and ^c^ take the current left and right header texts. This runs last so it sees the
		// labels set above.
		findViewById(R.id.root_header).setContentDescription(getContext().getResources().getString(R.string.fj_result_header_description)
				.replace("^s^", this.delayLabel.getText().toString()).replace("^c^", this.directionLabel.getText().toString()));
	}

	public void setLoading(boolean mode)
	{
		this.buyProgressBar.setVisibility(mode ? View.VISIBLE : View.GONE);
	}
	
	public void setPrevJourneyCD(boolean loaded)
	{
		this.loaded = loaded;
	}

	public void setRightHeaderVisibility(int visibility)
	{
		this.directionLabel.setVisibility(visibility);
	}
	
	public FjResultJourney(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.inflater = LayoutInflater.from(context);
		// The layout is attached to this view, so its root children become direct children. That
		// is what indexOfChild relies on.
		LayoutInflater.from(context).inflate(R.layout.fj_result_journey, this);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setClipChildren(false);
		this.setClipToPadding(false);
		// Only the bottom padding is replaced, with the small vertical margin.
		this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), context.getResources().getDimensionPixelOffset(R.dimen.margin_vert_small));

		buyIcon = (ImageView) findViewById(R.id.iv_delay_indicator_header);
		delayLabel = (TextView) findViewById(R.id.txt_header_left);
		directionLabel = (TextView) findViewById(R.id.txt_header_right);
		actionButton = (ImageButton) findViewById(R.id.btn_header_remove);
		btnBuyTicket = findViewById(R.id.btn_buy_ticket);
		bottomDivider = findViewById(R.id.buy_ticket_area);
		bottomDivider2 = findViewById(R.id.buy_price_area);
		basketIcon = (ImageView) findViewById(R.id.iv_basket_icon);
		buyLabel = (TextView) findViewById(R.id.tv_buy_label);
		durationText = (TextView) findViewById(R.id.tv_btn_price_value);
		txtPrice = (TextView) findViewById(R.id.tv_btn_price_caption);
		buyProgressBar = (ProgressBar) findViewById(R.id.buy_btn_progress_bar);
		btnBuyWarningIcon = (ImageView) findViewById(R.id.buy_btn_warning_icon);
		statusIcon = (ImageView) findViewById(R.id.btn_buy_more);
		buyDivider = findViewById(R.id.buy_btn_divider);
		baseChildIndex = indexOfChild(findViewById(R.id.root_header));

		delayLabel.setText("");
		directionLabel.setText("");

		// Children cannot take focus, so the whole journey is focused as one item.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		btnBuyTicket.setOnClickListener(new com.google.android.material.textfield.a_2(this, 25));
		textPrimaryValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.text_primary_color, FjResultJourney.textPrimaryValue, true);

		TypedValue accentColor = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.buy_btn_color, accentColor, true);
		this.buyButtonColor = accentColor.data;
		this.colorBuyDisabled = ContextCompat.getColor(context, R.color.primary_normal_disabled);
	}

	/**
	 * Pools trip and transfer holders by type and hands them out last in, first out. Trip holders
	 * built for summary and for history share one pool, so any load method may receive either
	 * kind.
	 */
	public static class FjResultJourneyViewCache
	{
		private final Stack<ViewHolderTrip> trips = new Stack<>();
		private final Stack<ViewHolderTransfer> transfers = new Stack<>();
		private final Context context;
		private final LayoutInflater inflater;
		private final AppSession gct;

		public FjResultJourneyViewCache(AppSession gct, Context context)
		{
			this.gct = gct;
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		public AppSession getGct()
		{
			return gct;
		}

		public ViewHolderTransfer loadTransfer(ViewGroup parent, int time, int delay, ViewCallback viewCallback, int connectionId, String unit, String txtReachable, String txtUnreachable)
		{
			ViewHolderTransfer holder;
			// A reused holder keeps the parent, callback and delegate from its construction. The
			// ones passed here only matter when the pool is empty.
			if (!transfers.isEmpty())
				holder = transfers.pop();
			else
				holder = new ViewHolderTransfer(this.context, this.inflater, parent, viewCallback, null);
			holder.setup(time, delay, connectionId, unit, txtReachable, txtUnreachable);
			return holder;
		}

		public ViewHolderTransfer loadTransferForHistory(ViewGroup parent, int time, int delay, ViewCallback viewCallback, int connectionId, String unit, SearchResultListener delegate, CrwsConnections$CrwsConnectionInfo connInfo, String txtReachable, String txtUnreachable)
		{
			ViewHolderTransfer holder;
			if (!transfers.isEmpty())
				holder = transfers.pop();
			else
				holder = new ViewHolderTransfer(this.context, this.inflater, parent, viewCallback, delegate);
			holder.setup(time, delay, connectionId, unit, connInfo, txtReachable, txtUnreachable);
			return holder;
		}

		public ViewHolderTrip loadTrip(ViewGroup parent, CrwsConnections$CrwsConnectionTrainInfo train, boolean last, boolean first, boolean detailsShown, ViewCallback viewCallback, int connectionId, int destinationIndex, int sourceIndex, boolean loading)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(this.context, this.inflater, parent, false, false, viewCallback);
			holder.setup(train, last, first, detailsShown, connectionId, destinationIndex, sourceIndex, loading);
			return holder;
		}

		public ViewHolderTrip loadTripForHistory(ViewGroup parent, EswsBasket$EswsBasketTicketsInfo ticket, EswsBasket$EswsBasketTicketsTrainsInfo offer, CrwsConnections$CrwsConnectionInfo connection, CrwsConnections$CrwsConnectionTrainInfo train, boolean last, boolean first, TicketPlacesWrapper ticketPlacesWrapper, SearchResultListener searchResultListener, boolean loading, String sISK)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(this.context, this.inflater, parent, false, true, null);
			// The flag is true until five minutes (300000 ms) after the train's timestamp.
			holder.setupForHistory(ticket, offer, connection, train, last, first, ticketPlacesWrapper, (train.getTimestamp() + 300000L) > System.currentTimeMillis(), searchResultListener, loading, sISK);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryDukInactive(ViewGroup parent, EswsBasket$EswsBasketTicketsInfo ticket, w5.h_2 classes, CrwsConnections$CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryDukGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdeskaInactive(ViewGroup parent, EswsBasket$EswsBasketTicketsInfo ticket, w5.h_2 classes, CrwsConnections$CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryIdeskaGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdpkInactive(ViewGroup parent, EswsBasket$EswsBasketTicketsInfo ticket, w5.h_2 classes, CrwsConnections$CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryIdpkGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdsJmkInactive(ViewGroup parent, EswsBasket$EswsBasketTicketsInfo ticket, w5.h_2 classes, CrwsConnections$CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryIdsJmkGoneState(classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdsOkInactive(ViewGroup parent, EswsBasket$EswsBasketTicketsInfo ticket, w5.h_2 classes, CrwsConnections$CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryIdsOkGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForHistoryIdzkInactive(ViewGroup parent, EswsBasket$EswsBasketTicketsInfo ticket, w5.h_2 classes, CrwsConnections$CrwsConnectionInfo connection, SearchResultListener searchResultListener, Context context)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(context, this.inflater, parent, false, true, null);
			holder.setupForHistoryIdzkGoneState(ticket, classes, connection, searchResultListener, context);
			return holder;
		}

		public ViewHolderTrip loadTripForSummary(ViewGroup parent, CrwsConnections$CrwsConnectionTrainInfo trainInfo, EswsBasket$EswsBasketOffersTrainsInfo offerTrain, ViewActionCallback callback, boolean isLastTrainInJourney, boolean hasTransfer, ItemsWithTitle classes, int journeyType, String preselectedCB, String providerStr, boolean loading, boolean allowChangePart, int offerIndex)
		{
			ViewHolderTrip holder;
			if (trips.size() > 0)
				holder = trips.pop();
			else
				holder = new ViewHolderTrip(this.context, this.inflater, parent, true, false, null);
			holder.setupForTicketSummary(trainInfo, offerTrain, callback, isLastTrainInJourney, hasTransfer, classes, journeyType, preselectedCB, providerStr, loading, allowChangePart, offerIndex);
			return holder;
		}

		/**
		 * Holders of any other type are not kept.
		 */
		public void save(AbstractViewHolder holder)
		{
			if (holder instanceof ViewHolderTrip)
				trips.push((ViewHolderTrip) holder);
			else if (holder instanceof ViewHolderTransfer)
				transfers.push((ViewHolderTransfer) holder);
		}
	}
}
