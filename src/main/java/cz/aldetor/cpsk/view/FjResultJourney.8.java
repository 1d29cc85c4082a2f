package cz.aldetor.cpsk.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import app.container.BaseTaskHost;
import app.util3.AppUtils;
import collections.ImmutableList;
import collections.ListCursor;

/**
 * Zobrazeni vysledku vyhledani spoju.
 */
public class FjResultJourney extends LinearLayout
{
	/** Klic pro zapisovani do stavu instance aktivity. */
	public static final String BUNDLE_CURRENT_CLASS_KEY = TicketSummaryActivity.class.getName() + ".BUNDLE_CURRENT_CLASS";

	/** Zda se detaily zobrazuji. */
	public boolean detailsShown = false;

	/** Zobrazeni ceny. */
	public final TextView txtPrice;
	/** Zobrazeni trvani. */
	public final TextView durationText;
	/** Odrazka. */
	public final View buyDivider;

	/**
	 * Holds the views of one trip row. Each setupForHistory...GoneState method turns the row into
	 * a summary of a ticket from a transit system, using one logo and name, hiding times, the dot
	 * line, delay and table, and linking to a new connection search.
	 */
	public static class ViewHolderTrip extends AbstractViewHolder
	{
		private final TextView txtVehName;
		private final TextView txtVehIcon;
		private final TextView txtDepTime;
		private final TextView txtDepStop;
		private final TextView txtArrTime;
		private final TextView txtArrStop;
		private final DotLineView dotLineView;
		private final LinearLayout llDelay;
		private TableLayout tableLayout;
		private RelativeLayout rlRoot;
		private TextView tvFindConnection;
		private ImageView ivIdzkLogo;
		private ImageView ivIdeskaLogo;
		private ImageView ivIdsOkLogo;
		private ImageView ivIdsJmkLogo;
		private ImageView ivDukLogo;
		private ImageView ivIdpkLogo;
		private AppSession gct;

		/**
		 * Sets up a DUK ticket row. The stop names get the ticket's from/to text appended.
		 */
		public void setupForHistoryDukGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			// Every logo is hidden first, then only this issuer's logo is shown, so a logo from an
			// earlier setup call on the same holder cannot stay visible.
			setAllHistoryIdsLogoGone();
			ivDukLogo.setVisibility(View.VISIBLE);
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_duk_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, R.color.green_2));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			// getDimension returns pixels as a float, and the cast drops the fraction (for example
			// 72.75 becomes 72). Both stops get the same start margin so they stay aligned while
			// the time columns are hidden.
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			// The first and last history trips point into result.getTrains() through
			// getConnIndex(). So result and trains must be non-null, trains must be non-empty and
			// every index must be within the connection's trains, or this throws.
			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			String depStationText = depStation.getName();
			String arrStationText = arrStation.getName();
			// The stop name gets the ticket's own from/to text from its outbound part, not a zone
			// code from the timetable.
			depStationText = TrainTextFormatter.appendText(ctx, depStationText, te.getThere().getFrom());
			arrStationText = TrainTextFormatter.appendText(ctx, arrStationText, te.getThere().getTo());
			txtDepStop.setText(depStationText);
			txtArrStop.setText(arrStationText);
			tvFindConnection.setVisibility(View.VISIBLE);
			// The link re-reads the text it already shows, so the label comes from the layout
			// resource and only the underline is added here.
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			// Both request ids are built from the CRWS station names and train categories, never
			// from the displayed text. The link works the same way whatever zone text is appended.
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
				depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
				arrStation.getName());
			// The last argument differs in every history variant (0 to 5) and is the only thing
			// that tells the listener which issuer the row belongs to, so each variant must keep
			// its own value.
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 0));
		}

		/**
		 * Sets up an IDS ticket row. Zone names from the ticket replace station names when
		 * present. This is the only variant that also swaps the logo drawable for day or night.
		 */
		public void setupForHistoryIdeskaGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdeskaLogo.setVisibility(View.VISIBLE);
			// The logo and colour follow day or night mode only when this method runs. A mode
			// change needs a new call to update them.
			ivIdeskaLogo.setImageDrawable(ContextCompat.getDrawable(ctx, BaseTaskHost.instance.isDaytime()
				? R.drawable.ic_ideska_logo
				: R.drawable.ic_ideska_logo_dark));
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_ideska_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, BaseTaskHost.instance.isDaytime()
				? R.color.ideska_primary
				: R.color.ideska_accent));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			// Without a connection or trip list nothing below runs, so the stop texts and the
			// click listener of rlRoot are not set by this call, and only the link is hidden.
			if (result == null || result.getTrains() == null || result.getTrains().isEmpty() || trains == null
					|| trains.isEmpty())
			{
				tvFindConnection.setVisibility(View.GONE);
				return;
			}

			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			IdeskaTicket ideskaTicketData = IdeskaTicket.fromEsws(te);
			String zoneFromName = ideskaTicketData != null? ideskaTicketData.getZoneFrom() : "";
			String zoneToName = ideskaTicketData != null? ideskaTicketData.getZoneTo() : "";
			// An empty zone name falls back to the station name, so a ticket that cannot be read
			// still shows its first and last stops.
			txtDepStop.setText(zoneFromName.isEmpty() ? depStation.getName() : zoneFromName);
			txtArrStop.setText(zoneToName.isEmpty() ? arrStation.getName() : zoneToName);
			tvFindConnection.setVisibility(View.VISIBLE);
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			// The ids come from the connection's stations even when the row shows zone names.
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
					depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
					arrStation.getName());
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 3));
		}

		/**
		 * Sets up an IDPK ticket row. The stops show the ticket's stations, and the link is
		 * offered only when a connection with trains is available.
		 */
		public void setupForHistoryIdpkGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdpkLogo.setVisibility(View.VISIBLE);
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_idpk_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, gct.isDaytime()? R.color.idpk_blue : R.color.idpk_yellow));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			// If the ticket cannot be read, both names are empty strings.
			IdpkTicket idpkTicketData = IdpkTicket.fromEsws(te);
			String zoneFromName = idpkTicketData != null? idpkTicketData.getStationFrom() : "";
			String zoneToName = idpkTicketData != null? idpkTicketData.getStationTo() : "";
			// Unlike the IDS JMK, IDS OK, IDZK and DUK variants, trains is not checked for null
			// here, so callers must still pass a list.
			if (result == null || trains.isEmpty() || result.getTrains() == null || result.getTrains().isEmpty())
			{
				tvFindConnection.setVisibility(View.GONE);
			}
			else
			{
				CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
					trains.get(0).getConnIndex());
				CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
					trains.get(trains.size() - 1).getConnIndex());
				CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
				CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
				tvFindConnection.setVisibility(View.VISIBLE);
				tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
				String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
					depStation.getName());
				String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
					arrStation.getName());
				rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 5));
			}
			// These are set after the guard in both branches, so the ticket's own stations are
			// shown even when no connection is available for the link.
			txtDepStop.setText(zoneFromName);
			txtArrStop.setText(zoneToName);
		}

		/**
		 * Sets up an IDS JMK ticket row. Zone text comes from the timetable's fixed codes of the
		 * first departure and last arrival stop, not from the ticket.
		 */
		public void setupForHistoryIdsJmkGoneState(ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains,
				CrwsConnections.CrwsConnectionInfo result, SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdsJmkLogo.setVisibility(View.VISIBLE);
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_idsjmk_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, R.color.ids_jmk));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			String depStationText = depStation.getName();
			String arrStationText = arrStation.getName();
			// Only fixed codes marked as zone matter. When several are zones, the last one in the
			// list wins, because each match overwrites the previous text.
			ListCursor<CrwsTrains.CrwsFixedCodeInfo> depCodes =
				firstTrain.getDepStop().getFixedCodes().listIterator(0);
			String depAdditionalInfo = "";
			String arrAdditionalInfo = "";
			while (depCodes.hasNext())
			{
				CrwsTrains.CrwsFixedCodeInfo fci = depCodes.next();
				if (fci.getIsZone())
					depAdditionalInfo = fci.getText();
			}
			ListCursor<CrwsTrains.CrwsFixedCodeInfo> arrCodes =
				lastTrain.getArrStop().getFixedCodes().listIterator(0);
			while (arrCodes.hasNext())
			{
				CrwsTrains.CrwsFixedCodeInfo fci = arrCodes.next();
				if (fci.getIsZone())
					arrAdditionalInfo = fci.getText();
			}
			// If no zone code was found, an empty string is passed, and what appears depends on
			// appendText.
			depStationText = TrainTextFormatter.appendText(ctx, depStationText, depAdditionalInfo);
			arrStationText = TrainTextFormatter.appendText(ctx, arrStationText, arrAdditionalInfo);
			txtDepStop.setText(depStationText);
			txtArrStop.setText(arrStationText);
			tvFindConnection.setVisibility(View.VISIBLE);
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
				depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
				arrStation.getName());
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 1));
		}

		/**
		 * Sets up an IDS OK ticket row. The stop names get the ticket's from/to text appended,
		 * with colours depending on day or night mode.
		 */
		public void setupForHistoryIdsOkGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdsOkLogo.setVisibility(View.VISIBLE);
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_idsok_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, BaseTaskHost.instance.isDaytime()
				? R.color.idsok_color_app_dark_blue
				: R.color.idsok_color_app_yellow));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			String depStationText = depStation.getName();
			String arrStationText = arrStation.getName();
			depStationText = TrainTextFormatter.appendText(ctx, depStationText, te.getThere().getFrom());
			arrStationText = TrainTextFormatter.appendText(ctx, arrStationText, te.getThere().getTo());
			txtDepStop.setText(depStationText);
			txtArrStop.setText(arrStationText);
			tvFindConnection.setVisibility(View.VISIBLE);
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
				depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
				arrStation.getName());
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 2));
		}


		/**
		 * Sets up an IDZK ticket row. It shows plain station names, and the logo and colour follow
		 * day or night mode.
		 */
		public void setupForHistoryIdzkGoneState(EswsBasket.EswsBasketTicketsInfo te,
				ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains, CrwsConnections.CrwsConnectionInfo result,
				SearchResultListener clickListener, Context ctx)
		{
			txtVehIcon.setVisibility(View.GONE);
			setAllHistoryIdsLogoGone();
			ivIdzkLogo.setVisibility(View.VISIBLE);
			ivIdzkLogo.setImageDrawable(ContextCompat.getDrawable(ctx, BaseTaskHost.instance.isDaytime()
				? R.drawable.ic_idzk_logo
				: R.drawable.ic_idzk_logo_dark));
			dotLineView.setVisibility(View.GONE);
			llDelay.setVisibility(View.GONE);
			tableLayout.setVisibility(View.GONE);
			txtVehName.setText(R.string.tickets_history_idzk_ticket_veh_name);
			txtVehName.setTextColor(ContextCompat.getColor(ctx, BaseTaskHost.instance.isDaytime()
				? R.color.idzk_main
				: R.color.idzk_main_dark));
			txtDepTime.setVisibility(View.GONE);
			txtArrTime.setVisibility(View.GONE);
			int maxWidth = (int) ctx.getResources().getDimension(R.dimen.column_width_large);
			setStartMargin(txtArrStop, maxWidth);
			setStartMargin(txtDepStop, maxWidth);
			CrwsConnections.CrwsConnectionTrainInfo firstTrain = result.getTrains().get(
				trains.get(0).getConnIndex());
			CrwsConnections.CrwsConnectionTrainInfo lastTrain = result.getTrains().get(
				trains.get(trains.size() - 1).getConnIndex());
			CrwsTrains.CrwsStationInfo depStation = firstTrain.getDepStop().getStation();
			CrwsTrains.CrwsStationInfo arrStation = lastTrain.getArrStop().getStation();
			txtDepStop.setText(depStation.getName());
			txtArrStop.setText(arrStation.getName());
			tvFindConnection.setVisibility(View.VISIBLE);
			tvFindConnection.setText(AppUtils.underlineText(tvFindConnection.getText().toString()));
			String depRequestId = CrwsFormats.buildRequestId(firstTrain.getCategory(), firstTrain.getSubCategory(),
				depStation.getName());
			String arrRequestId = CrwsFormats.buildRequestId(lastTrain.getCategory(), lastTrain.getSubCategory(),
				arrStation.getName());
			rlRoot.setOnClickListener(new TripClickListener(clickListener, depRequestId, arrRequestId, result, 4));
		}
	}
}
