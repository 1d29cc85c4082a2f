package cz.aldetor.cpsk.view;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.DelayHistoryActivity;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.model.TicketPlacesWrapper;
import app.SessionHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Journey result layout; ViewHolderTrip builds one trip row from one of three layouts, depending
 * on which screen shows it.
 */
public class FjResultJourney extends LinearLayout {

	/**
	 * The key is prefixed with TicketSummaryActivity's class name, not this class's, so any code
	 * reading it must build the key the same way.
	 */
	public static final String BUNDLE_CURRENT_CLASS = TicketSummaryActivity.class.getName() + ".BUNDLE_CURRENT_CLASS";

	public AppSession appConfig;

	public final TextView badgeText;
	public final TextView txtName;
	public final ImageView statusIcon;
	public final TextView directionLabel;
	public final TextView txtPrice;
	public final ProgressBar buyProgressBar;
	public final ImageButton actionButton;
	public final ImageView secondaryIcon;
	public final ImageView trailingIcon;

	public final View buyDivider;
	public final View btnBuyTicket;
	public final View bottomDivider2;

	public boolean detailsShown = false;
	public FjResultJourneyViewCache viewCache;

	public final LayoutInflater inflater;

	/**
	 * A list which only keeps the last maxSize added items
	 * @param <K>
	 */
	public static class LimitedSizeQueue<K> extends ArrayList<K> {

	    private int maxSize;

	    public LimitedSizeQueue(int size){
	        this.maxSize = size;
	    }

	    @Override
	    public boolean add(K k){
	        boolean r = super.add(k);
	        // With maxSize 50, the 51st add removes index 0 and leaves 50 items. With maxSize 0
	        // every added item is removed at once, so the list stays empty.
	        if (size() > maxSize){
	            remove(0);
	        }
	        return r;
	    }

		/**
		 * Throws IndexOutOfBoundsException on an empty list, as does getYongest.
		 */
		public K getOldest() {
			return get(0);
		}

		public K getYongest() {
			return get(size() - 1);
		}
	}

	public static class ViewHolderTrip extends AbstractViewHolder {

		private final View view;

		private final TextView txtVehIcon;
		private final TextView txtVehName;

		private final TextView txtDepTime;
		private final TextView txtDepStop;
		private final TextView txtArrTime;
		private final TextView txtArrStop;

		private final LinearLayout llDelay;
		private final ImageView ivDelayIndicator;
		private final TextView txtDelay;
		private final ImageView ivDelayHistoryIndicator;
		private final TextView txtExtraordinaryChange;

		private ImageView ivDukLogo;
		private ImageView ivIdsJmkLogo;
		private ImageView ivIdsOkLogo;
		private ImageView ivIdzkLogo;
		private ImageView ivIdpkLogo;
		private ImageView ivIdeskaLogo;
		private TextView txtVehicleTitle;
		private TextView txtClassTitle;
		private TextView txtClassValue;
		private TextView txtVehicleValue;
		private TextView txtReservationValue;
		private TextView txtPlaceValue;
		private TextView txtClassButton;
		private TextView txtReservationButton;
		private TextView txtPlaceButton;
		private TextView tvFindConnection;
		private ImageView anomalyIndicator;

		private LinearLayout llClassCD;
		private TextView txtClassValueCD;
		private TextView txtClassButtonCD;
		private RelativeLayout rlRoot;
		private TableLayout tableLayout;
		private TextView txtPlaceFlagsMessage;
		private LinearLayout llPlaceDetail;
		private TextView tvPlaceDetail;

		private final View fakeSpace;
		private final DotLineView dotLineView;

		private final TextView fakeViewConnId;
		private final TextView fakeViewTripInd;
		private final TextView fakeViewDelayQuery;

		private boolean isCurrent;
		private long lastRefreshDragging;
		private long lastEdgeReturning;
		private long lastNextItem;
		private static final int DOT_LINE_HEIGHT = 16;
		private static final int SUMMARY_DOT_LINE_HEIGHT = 24;
		private static final int SUMMARY_DOT_LINE_HEIGHT_TRANSFER = 10;
		private RelativeLayout rlReservation;
		private CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo;
		private AppSession gct;
		private final Context context;

		private TableRow trClass, trPlace, trVehicle;

		/**
		 * Static, so every ViewHolderTrip shares the same last 50 pairs, as it does the other
		 * static fields below.
		 */
		public static LimitedSizeQueue<Pair<Long, Integer>> lastPositionsSet = new LimitedSizeQueue<>(50);
		public static int lastSelectedIndex = 0;
		public static String lastAuxDesc = null;
		public static long lastRefreshIdle = 0;
		private boolean isPlaceSet = false;

		ViewCallback callbacks;

		/**
		 * If both flags are true the ticket summary layout wins. Views looked up only in one
		 * branch stay null for the other layouts, so code touching them must check for null.
		 */
		public ViewHolderTrip (Context context, LayoutInflater inflater, ViewGroup parent, boolean isTicketSummaryActivity, boolean isTicketHistoryActivity, ViewCallback callback) {
			if (isTicketSummaryActivity) {
				this.view = inflater.inflate( R.layout.ticket_summary_result_trip, parent, false );
			}
			else if (isTicketHistoryActivity) {
				this.view = inflater.inflate( R.layout.ticket_history_result_trip, parent, false );
			}
			else {
				this.view = inflater.inflate( R.layout.fj_result_trip_parent, parent, false );
			}
			this.rlRoot = (RelativeLayout) view.findViewById(R.id.rl_root);
			this.txtVehIcon = (TextView) view.findViewById(R.id.txt_veh_icon);
			this.txtVehName = (TextView) view.findViewById( R.id.txt_veh_name );

			this.txtDepTime = (TextView) view.findViewById( R.id.txt_dep_time );
			this.txtDepStop = (TextView) view.findViewById( R.id.txt_dep_stop );
			this.txtArrTime = (TextView) view.findViewById( R.id.txt_arr_time );
			this.txtArrStop = (TextView) view.findViewById( R.id.txt_arr_stop );

			this.llDelay = (LinearLayout) view.findViewById( R.id.ll_delay );
			this.ivDelayIndicator = (ImageView) view.findViewById( R.id.iv_delay_indicator );
			this.txtDelay = (TextView) view.findViewById( R.id.txt_delay );
			this.ivDelayHistoryIndicator = (ImageView) view.findViewById( R.id.iv_delay_history_indicator );
			this.txtExtraordinaryChange = (TextView) view.findViewById( R.id.txt_extraordinary_change );

			// viewPager is declared further down but is assigned here with the other views.
			this.viewPager = (CustomViewPager) view.findViewById(R.id.viewpager);
			this.fakeViewConnId = (TextView) view.findViewById(R.id.fake_view_connid);
			this.fakeViewTripInd = (TextView) view.findViewById(R.id.fake_view_tripind);
			this.fakeViewDelayQuery = (TextView) view.findViewById(R.id.fake_view_delayquery);

			this.tvFindConnection = (TextView) view.findViewById(R.id.tv_find_connection);
			this.trPlace = (TableRow) view.findViewById(R.id.tableRowPlace);
			this.txtPlaceButton = (TextView) view.findViewById(R.id.txt_place_button);

			if (isTicketSummaryActivity) {
				this.trClass = (TableRow) view.findViewById(R.id.tableRowClass);
				this.trVehicle = (TableRow) view.findViewById(R.id.tableRowVehicle);
				this.trPlace = (TableRow) view.findViewById(R.id.tableRowPlace);

				this.rlReservation = (RelativeLayout) view.findViewById(R.id.rlReservation);
				this.llClassCD = (LinearLayout) view.findViewById(R.id.ll_class_CD);
				this.txtClassValueCD = (TextView) view.findViewById(R.id.txt_class_value_CD);
				this.txtClassButtonCD = (TextView) view.findViewById(R.id.txt_class_button_CD);

				this.txtVehicleTitle = (TextView) view.findViewById(R.id.txt_vehicle_title);
				this.txtClassTitle = (TextView) view.findViewById(R.id.txt_class_title);
				this.txtClassValue = (TextView) view.findViewById(R.id.txt_class_value);
				this.txtVehicleValue = (TextView) view.findViewById(R.id.txt_vehicle_value);
				this.txtReservationValue = (TextView) view.findViewById(R.id.txt_reservation_value);
				this.txtPlaceValue = (TextView) view.findViewById(R.id.txt_place_value);
				this.txtClassButton = (TextView) view.findViewById(R.id.txt_class_button);
				this.txtReservationButton = (TextView) view.findViewById(R.id.txt_reservation_button);
				this.tableLayout = (TableLayout) view.findViewById(R.id.table_layout);
				this.txtPlaceFlagsMessage = (TextView) view.findViewById(R.id.place_flags_message);
				this.llPlaceDetail = (LinearLayout) view.findViewById(R.id.ll_place_detail);
				this.tvPlaceDetail = (TextView) view.findViewById(R.id.tv_place_detail);
			}
			else if (isTicketHistoryActivity) {

				// In the history layout this replaces the rl_root lookup above, so rlRoot points
				// at the overlay container.
				this.rlRoot = (RelativeLayout) view.findViewById(R.id.rl_root_overlay);
				this.trClass = (TableRow) view.findViewById(R.id.tableRowClass);
				this.trVehicle = (TableRow) view.findViewById(R.id.tableRowVehicle);
				this.txtClassTitle = (TextView) view.findViewById(R.id.txt_class_title);
				this.txtVehicleTitle = (TextView) view.findViewById(R.id.txt_vehicle_title);
				this.txtClassValue = (TextView) view.findViewById(R.id.txt_class_value);
				this.txtVehicleValue = (TextView) view.findViewById(R.id.txt_vehicle_value);
				this.txtPlaceValue = (TextView) view.findViewById(R.id.txt_place_value);
				this.tableLayout = (TableLayout) view.findViewById(R.id.table_layout);
				this.ivDukLogo = (ImageView) view.findViewById(R.id.iv_duk_logo);
				this.ivIdsJmkLogo = (ImageView) view.findViewById(R.id.iv_idsjmk_logo);
				this.ivIdsOkLogo = (ImageView) view.findViewById(R.id.iv_idsok_logo);
				this.ivIdzkLogo = (ImageView) view.findViewById(R.id.iv_idzk_logo);
				this.ivIdpkLogo = (ImageView) view.findViewById(R.id.iv_idpk_logo);
				this.ivIdeskaLogo = (ImageView) view.findViewById(R.id.iv_ideska_logo);
			}

			this.fakeSpace = view.findViewById( R.id.fake_space );
			this.dotLineView = (DotLineView) view.findViewById( R.id.dot_line_view );
			this.anomalyIndicator = (ImageView) view.findViewById( R.id.anomaly_indicator );
			this.callbacks = callback;

			this.context = context;
			// The session is read once, here; a session replaced later is not seen by this holder.
			gct = SessionHolder.session;

			// Lets code holding only the View get this holder back through getTag().
			this.view.setTag( this );
		}

		ViewPager.OnPageChangeListener onPageChangeListener;

		private CustomViewPager viewPager;

		/**
		 * The height is read before rlRoot is hidden, so the pager takes at least the space the
		 * row had. Before the first layout pass getHeight() is 0 and sets no real minimum.
		 */
		public void changeViewPagerVisibility () {
			viewPager.setMinimumHeight(rlRoot.getHeight());
			rlRoot.setVisibility(GONE);
			viewPager.setVisibility(VISIBLE);
		}

		@Override
		public View getView () {
			return view;
		}

		@Override
		public boolean isTransfer () {
			return false;
		}

		/**
		 * The logo views exist only in the ticket history layout, hence the null checks.
		 */
		private void setAllHistoryIdsLogoGone() {
			if (ivDukLogo != null)
				ivDukLogo.setVisibility(View.GONE);
			if (ivIdsJmkLogo != null)
				ivIdsJmkLogo.setVisibility(View.GONE);
			if (ivIdsOkLogo != null)
				ivIdsOkLogo.setVisibility(View.GONE);
			if (ivIdzkLogo != null)
				ivIdzkLogo.setVisibility(View.GONE);
			if (ivIdpkLogo != null)
				ivIdpkLogo.setVisibility(View.GONE);
			if (ivIdeskaLogo != null)
				ivIdeskaLogo.setVisibility(View.GONE);
		}

		/**
		 * Joins the unique vehicle numbers with ", ". For numbers "3", "12", "3" the result is
		 * "12, 3", because the sort compares strings, not numbers. No remaining places gives "".
		 */
		private String getVehicleString(EswsBasket.EswsBasketOffersTrainsInfo bbti) {
			StringBuilder sb = new StringBuilder();
			// unique vehicle numbers of places without flag 1, sorted
			Set<String> mySet = new HashSet<String>();
			for (EswsBasket.EswsBasketOffersPlacesDescInfo bbti2 : bbti.getPlacesDescription()) {
				if ((bbti2.getFlags() & 1) != 0)
					continue;
				mySet.add(bbti2.getVehicleNum());
			}
			List<String> sortedList = new ArrayList<>(mySet);
			Collections.sort(sortedList);
			for (int i=0; i<sortedList.size(); i++) {
				sb.append(sortedList.get(i));
				if (i < sortedList.size()-1) {
					sb.append(", ");
				}
			}
			return sb.toString();
		}

		private void onDelayClick(CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo, View view) {
			// The intent is built with the session's context but started from the context given to
			// this holder.
			context.startActivity( DelayHistoryActivity.createIntent( gct.context, connectionTrainInfo ) );
		}

		private void onHistoryClick(EswsBasket.EswsBasketTicketsInfo ti, EswsBasket.EswsBasketTicketsTrainsInfo history, String combId, SearchResultListener searchResultListener, TicketPlacesWrapper ticketPlacesWrapper, View view) {
			ti.getId();
			ti.isBack();
			history.getConnIndex();
			gct.analyticsTracker.logEvent( combId, combId,
					"OnTap:Action", "ViewPlace" );
			searchResultListener.onTicketPlaces(ticketPlacesWrapper);
		}

		private void onPlaceDetailClick (EswsBasket.EswsBasketOffersTrainsInfo bti, View view) {

			Context context = this.context;
			String title = context.getString(R.string.tickets_summary_place_detail_title);

			StringBuilder message = new StringBuilder();
			// Each detail adds its header in bold and its text as a one-item list. With no details
			// the message is empty.
			for (EswsBasket.EswsPriceOfferPlaceDetailInfo detail : bti.getPlaceDetails()) {
				message.append("<b>");
				message.append(detail.getHeader());
				message.append("</b><ul><li>");
				message.append(detail.getText());
				message.append("</li></ul>\n");
			}

			Intent intent = WebActivity.createIntent(context, "", title, false, message.toString(), "ChosenPlaceWarning");
			this.context.startActivity(intent);

		}

		/**
		 * All six handlers below do the same thing: they strip the region suffix from the
		 * connection's combination id and pass it to onSelected with the stop ids.
		 */
		private static void onDukGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		private static void onIdsJmkGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		private static void onIdsOkGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		private static void onIdzkGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		private static void onIdpkGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		private static void onIdeskaGoneClick(SearchResultListener searchResultListener, String fromId, String toId, CrwsConnections.CrwsConnectionInfo ci, View view) {
			searchResultListener.onSelected( fromId, toId, CrwsFormats.stripRegionSuffix( ci.getCombId() ) );
		}

		/**
		 * The margin changes only when the view's layout params support margins; otherwise nothing
		 * happens. requestLayout is needed so the new margin takes effect.
		 */
		public static void setStartMargin(View view, int px) {
			Objects.toString(view);
			ViewGroup.LayoutParams layoutParams1 = view.getLayoutParams();
			if (layoutParams1 instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) layoutParams1).setMarginStart(px);
				view.requestLayout();
			}

		}
	}

}
