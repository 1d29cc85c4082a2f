package cz.aldetor.cpsk.view;

import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.adapter.EventRouter;
import app.callback.ListUtils;
import app.log.AppLog;
import app.log.ServerTimeSync;
import app.ui.AppUtils;
import app.ui.TimeFormats;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsAttachmentInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsThereAndBackInfo;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import time.DateTime;
import java.util.List;
import java.util.Objects;

/**
 * Journey row laid out as a vertical LinearLayout. Trip rows and passenger lines are inserted from
 * childInsertIndex onward, and existing children at that index are reused or replaced rather than
 * appended.
 */
public class FjResultJourney extends LinearLayout
{
	/**
	 * Static, so every instance in the process shares the one manager last assigned here.
	 */
	public static FragmentManager fragmentManager;
	/**
	 * Bundle key derived from TicketSummaryActivity's class name, so it matches wherever that
	 * class builds the same name.
	 */
	public static final String reservationTypeKey = TicketSummaryActivity.class.getName() + ".BUNDLE_CURRENT_RESERVATION_TYPE";
	public AppSession appConfig;

	public SearchResultListener listener;
	public CrwsConnections.CrwsConnectionInfo connection;

	public String auxDesc;

	/**
	 * Insertion cursor, reset to baseChildIndex + 1 for each ticket. Every inserted or reused row
	 * advances it, so later rows land after earlier ones.
	 */
	public int childInsertIndex;
	public final int baseChildIndex;

	public final LayoutInflater inflater;
	public final View bottomDivider;
	public final View bottomDivider2;
	public final View btnBuyTicket;
	public final TextView directionLabel;
	public final TextView delayLabel;
	public final TextView durationText;
	public FjResultJourneyViewCache viewCache;
	public final TextView txtPrice;
	public boolean detailsShown = false;
	public final ImageView statusIcon;
	public final ImageView buyIcon;
	public final ImageButton actionButton;

	/**
	 * Fills the row for one basket ticket. The header shows the departure time and direction, then
	 * either the trip rows or a "departure at validity" state, then one passenger line per entry
	 * in tickets. With a null ticket only the header time and content description are set.
	 */
	public void setJourneyTicketDetail(EswsBasketTicketsInfo ticket, List<CrwsConnectionTrainInfo> trains, SearchResultListener resultListener,
			List<EswsBasketTicketsInfo> tickets, boolean showThere, Long departureTime, String ticketCode)
	{
		boolean hasDepartureTime;
		int delayColor;
		// An empty trains list leaves hasDepartureTime false, so the trains.get(0) calls in the
		// delay branch below are never reached.
		if (!trains.isEmpty())
		{
			hasDepartureTime = !TimeFormats.isNullDate(trains.get(0).getDateTime1());
			// delay info counts as current for five minutes after its timestamp
			delayColor = TrainTextFormatter.connectionDelayColor(getContext(), trains.get(0), trains.get(0).getDelay(), trains.get(0).getDelayText(),
					trains.get(0).getTimestamp() + 300000L > System.currentTimeMillis(), appConfig.isDaytime());
		}
		else
		{
			delayColor = -1;
			hasDepartureTime = false;
		}

		if (appConfig.getSettings().showDelayTime && hasDepartureTime)
		{
			// A negative delay is clamped to zero so it never moves the time earlier. For example,
			// departure 10:05 with delay 7 shows 10:12, and with delay -1 shows 10:05.
			delayLabel.setText(TrainTextFormatter.htmlToSpanned(getContext(), TimeFormats.formatDateTime(getContext(),
					new DateTime(departureTime).plusMinutes(Math.max(trains.get(0).getDelay(), 0)), false, null, false, true, false)));
			statusIcon.setVisibility(View.VISIBLE);
			// 8 dp converted to pixels and truncated to int, e.g. 16 px at density 2.0. This makes
			// room for the status icon shown beside the label.
			delayLabel.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics()), 0,
					delayLabel.getPaddingRight(), 0);
			// mutate() keeps the tint on this icon only, since drawables loaded from one resource
			// share state. A delay of -1 or less with no delay text is drawn in the secondary text
			// colour instead of the delay colour.
			if (trains.get(0).getDelay() <= -1 && trains.get(0).getDelayText().isEmpty())
				statusIcon.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.text_secondary_light), PorterDuff.Mode.SRC_IN);
			else
				statusIcon.getDrawable().mutate().setColorFilter(delayColor, PorterDuff.Mode.SRC_IN);
		}
		else
		{
			delayLabel.setText(TrainTextFormatter.htmlToSpanned(getContext(),
					TimeFormats.formatDateTime(getContext(), new DateTime(departureTime), false, null, false, true, false)));
			statusIcon.setVisibility(View.GONE);
			// With the icon gone the left padding drops to zero; the right padding is kept.
			delayLabel.setPadding(0, 0, delayLabel.getPaddingRight(), 0);
		}
		listener = resultListener;

		if (ticket != null)
		{
			EswsBasketTicketsThereAndBackInfo there;
			// Direction 3 shows one leg per call, chosen by showThere. For every other value only
			// the label changes and the data always comes from getThere().
			if (ticket.getDirection() == 3)
			{
				if (showThere)
				{
					directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_there));
					there = ticket.getThere();
				}
				else
				{
					directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_back));
					there = ticket.getBack();
				}
			}
			else if (ticket.getDirection() == 0)
			{
				directionLabel.setText("");
				there = ticket.getThere();
			}
			else if (ticket.getDirection() == 1)
			{
				directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_there));
				there = ticket.getThere();
			}
			else if (ticket.getDirection() == 2)
			{
				directionLabel.setText(getResources().getText(R.string.tickets_summary_journey_back));
				there = ticket.getThere();
			}
			else
			{
				directionLabel.setText("");
				there = ticket.getThere();
			}
			auxDesc = there.getConn().getAuxDesc();
			connection = there.getConn();
			// Trip rows start one past the base child.
			childInsertIndex = baseChildIndex + 1;
			// Gone-state branches below clear this listener again, so the header stops responding
			// once the journey is shown as past.
			findViewById(R.id.ll_header_left).setOnClickListener(new JourneyClickListener(this, resultListener, 1));

			if (ticket.isIdsJmk())
			{
				IdsJmkTicket idsJmkTicket = IdsJmkTicket.fromEsws(ticket);
				Objects.toString(idsJmkTicket);
				// Only inactive or refunded tickets get special handling; active ones fall through
				// to the normal trip rows.
				if (idsJmkTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (!idsJmkTicket.isNowValidOrProtected())
					{
						// The journey counts as ended once the server-synced now is after
						// getDateTime2 of the train picked by getFromEnd(1, trains). With no
						// trains it is never ended.
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						// One list entry that converts to an IdsJmkTicket is enough. The
						// activation-type and validFrom tests read this ticket, not the entry.
						for (EswsBasketTicketsInfo other : tickets)
						{
							if (IdsJmkTicket.fromEsws(other) != null
									&& idsJmkTicket.getIdsInfo().getActivationType() == 1 && idsJmkTicket.getValidFrom() != null
									&& idsJmkTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						// Trip rows are shown only while the journey is still ahead and validity
						// does not start after arrival. Otherwise the row switches to the
						// "departure at validity" state.
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							// A trip row already at the cursor is reconfigured in place. Anything
							// else there is removed and replaced by a fresh inactive row from
							// viewCache.
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
								findViewById(R.id.root_header).setVisibility(View.GONE);
								holder.setupForHistoryIdsJmkGoneState(there.getTrains(), there.getConn(), resultListener, getContext());
								// Advancing past the reused row keeps passenger lines after it.
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdsJmkInactive(this, ticket, there.getTrains(),
										there.getConn(), resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						// The decrement re-checks index i after a removal, because the next child
						// shifts into it; without it adjacent passenger lines would be skipped.
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isIdsOk())
			{
				IdsOkTicket idsOkTicket = IdsOkTicket.fromEsws(ticket);
				Objects.toString(idsOkTicket);
				if (idsOkTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (!idsOkTicket.isNowValid())
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						for (EswsBasketTicketsInfo other : tickets)
						{
							if (IdsOkTicket.fromEsws(other) != null
									&& idsOkTicket.getIdsInfo().getActivationType() == 1 && idsOkTicket.getValidFrom() != null
									&& idsOkTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
								findViewById(R.id.root_header).setVisibility(View.GONE);
								holder.setupForHistoryIdsOkGoneState(ticket, there.getTrains(), there.getConn(), resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdsOkInactive(this, ticket, there.getTrains(),
										there.getConn(), resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isIdeska())
			{
				IdeskaTicket ideskaTicket = IdeskaTicket.fromEsws(ticket);
				if (ideskaTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					// Unlike the other systems, a ticket that is valid now hides the header here,
					// and the gone-state checks run only when it is not valid.
					if (ideskaTicket.isNowValid())
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
					else
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						// Here the validity-after-arrival search is skipped entirely when there
						// are no trains.
						if (!trains.isEmpty())
						{
							for (EswsBasketTicketsInfo other : tickets)
							{
								IdeskaTicket otherTicket = IdeskaTicket.fromEsws(other);
								if (otherTicket != null && otherTicket.getIdsInfo().getActivationType() == 1
										&& otherTicket.getValidFrom() != null
										&& otherTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
								{
									validAfterArrival = true;
									break;
								}
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								ViewHolderTrip holder = (ViewHolderTrip) view.getTag();
								findViewById(R.id.root_header).setVisibility(View.GONE);
								holder.setupForHistoryIdeskaGoneState(ticket, there.getTrains(), there.getConn(), resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdeskaInactive(this, ticket, there.getTrains(),
										there.getConn(), resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isIdzk())
			{
				IdzkTicket idzkTicket = IdzkTicket.fromEsws(ticket);
				if (idzkTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (!idzkTicket.isNowValid())
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						for (EswsBasketTicketsInfo other : tickets)
						{
							if (IdzkTicket.fromEsws(other) != null
									&& idzkTicket.getIdsInfo().getActivationType() == 1 && idzkTicket.getValidFrom() != null
									&& idzkTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								((ViewHolderTrip) view.getTag()).setupForHistoryIdzkGoneState(ticket, there.getTrains(), there.getConn(),
										resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdzkInactive(this, ticket, there.getTrains(), there.getConn(),
										resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isIdpk())
			{
				IdpkTicket idpkTicket = IdpkTicket.fromEsws(ticket);
				if (idpkTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					if (!idpkTicket.isNowValidOrProtected())
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						for (EswsBasketTicketsInfo other : tickets)
						{
							if (IdpkTicket.fromEsws(other) != null
									&& idpkTicket.getIdsInfo().getActivationType() == 1 && idpkTicket.getValidFrom() != null
									&& idpkTicket.getValidFrom().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							findViewById(R.id.root_header).setVisibility(View.GONE);
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								((ViewHolderTrip) view.getTag()).setupForHistoryIdpkGoneState(ticket, there.getTrains(), there.getConn(),
										resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryIdpkInactive(this, ticket, there.getTrains(), there.getConn(),
										resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isDuk())
			{
				DukTicket dukTicket = DukTicket.fromEsws(ticket);
				Objects.toString(dukTicket);
				if (dukTicket != null && (!AppUtils.isTicketActive(ticket) || ticket.isRefunded()))
				{
					// Duk validity comes from the basket ticket itself. A refunded ticket with
					// attachments skips the gone-state checks and only hides the header.
					if (!ticket.isValid() && (!ticket.isRefunded() || ticket.getAttachments().isEmpty()))
					{
						boolean journeyEnded = !trains.isEmpty() && ServerTimeSync.instance.getNow()
								.isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2());
						boolean validAfterArrival = false;
						for (EswsBasketTicketsInfo other : tickets)
						{
							DukTicket otherTicket = DukTicket.fromEsws(other);
							// Unlike the other systems, each Duk entry's own validSince is
							// compared with arrival.
							if (otherTicket != null && otherTicket.getValidSince() != null
									&& otherTicket.getValidSince().isAfter(((CrwsConnectionTrainInfo) ListUtils.getFromEnd(1, trains)).getDateTime2()))
							{
								validAfterArrival = true;
								break;
							}
						}
						if (!journeyEnded && !validAfterArrival)
							addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
						else
						{
							delayLabel.setText(getContext().getString(R.string.tickets_history_departure_at_validity));
							findViewById(R.id.ll_header_left).setOnClickListener(null);
							statusIcon.setVisibility(View.GONE);
							View view = getChildAtSafe(childInsertIndex);
							// This branch leaves root_header visible, unlike the other gone
							// states.
							if (view != null && view.getTag() instanceof ViewHolderTrip)
							{
								((ViewHolderTrip) view.getTag()).setupForHistoryDukGoneState(ticket, there.getTrains(), there.getConn(),
										resultListener, getContext());
								childInsertIndex++;
							}
							else
							{
								removeViewAndSave(childInsertIndex);
								addView(viewCache.loadTripForHistoryDukInactive(this, ticket, there.getTrains(), there.getConn(),
										resultListener, getContext()).getView(), childInsertIndex++);
							}
						}
					}
					else
					{
						findViewById(R.id.root_header).setVisibility(View.GONE);
						for (int i = 0; i < getChildCount(); i++)
							if (getChildAt(i) instanceof TicketHistoryPassengerLine)
								removeViewAt(i--);
					}
				}
				else
					addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);
			}
			else if (ticket.isValid() && !ticket.getAttachments().isEmpty()
					&& ((EswsBasketTicketsAttachmentInfo) ticket.getAttachments().get(0)).getType() == 3)
			{
				// A valid ticket whose first attachment has type 3 gets no trip rows, only a
				// hidden header.
				findViewById(R.id.root_header).setVisibility(View.GONE);
				if (ticket.isIdsJmk() || ticket.isIdsOk() || ticket.isIdeska() || ticket.isIdzk() || ticket.isIdpk()
						|| ticket.isDuk())
				{
					for (int i = 0; i < getChildCount(); i++)
						if (getChildAt(i) instanceof TicketHistoryPassengerLine)
							removeViewAt(i--);
				}
			}
			else
				addJourneyTrips(trains, there, ticket, tickets, resultListener, showThere, ticketCode);

			// For these three systems any passenger lines left over from a previous binding are
			// cleared before the fresh ones below are added.
			if (ticket.isIdsJmk() || ticket.isIdzk() || ticket.isIdpk())
			{
				for (int i = 0; i < getChildCount(); i++)
					if (getChildAt(i) instanceof TicketHistoryPassengerLine)
						removeViewAt(i--);
			}

			// one passenger line per ticket
			for (int i = 0; i < tickets.size(); i++)
			{
				// Whatever sits at the cursor is removed before each insert, so rebinding replaces
				// old children instead of piling them up.
				removeViewAndSave(childInsertIndex);
				EventRouter eventRouter = new EventRouter(this, 10);
				TicketHistoryPassengerLine line = (TicketHistoryPassengerLine) inflater.inflate(R.layout.ticket_history_passenger_item, this, false);
				PassengerLinePosition position;
				// The first line is always JUST_ONE, even when more follow. The last of several
				// gets LAST_FROM_MORE and the middle ones NEXT_FROM_MORE.
				if (i == 0)
				{
					position = PassengerLinePosition.JUST_ONE;
					setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
							-getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
				}
				else if (i == tickets.size() - 1)
				{
					position = PassengerLinePosition.LAST_FROM_MORE;
					setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
							-getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
				}
				else
				{
					position = PassengerLinePosition.NEXT_FROM_MORE;
					setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
							-getResources().getDimensionPixelOffset(R.dimen.margin_vert_none));
				}
				line.setParam(eventRouter, tickets.get(i), position, true);
				addView(line, childInsertIndex++);
			}
			// Overrides whatever the loop set, so the bottom padding always ends at minus
			// margin_vert_normal, including when tickets is empty.
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
					-getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal));
			View overlay = findViewById(R.id.rl_root_overlay);
			if (overlay != null)
			{
				overlay.setPadding(overlay.getPaddingLeft(),
						getResources().getDimensionPixelOffset(R.dimen.margin_vert_small_normal),
						overlay.getPaddingRight(), overlay.getPaddingBottom());
			}
			bottomDivider.setVisibility(View.GONE);
		}
		else
			AppLog.warn("FjResultJourney", "setJourneyTicketHistory - null ticket");

		// Must run last so the description reads the final label texts, including the "departure
		// at validity" text set above. ^s^ takes the delay label and ^c^ the direction label.
		findViewById(R.id.root_header).setContentDescription(getContext().getResources().getString(R.string.fj_result_header_description)
				.replace("^s^", delayLabel.getText().toString()).replace("^c^", directionLabel.getText().toString()));
	}
}
