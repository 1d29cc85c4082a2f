/*
 * Shows one line of a ticket basket summary: passenger name, fare type, passenger count, price or
 * sale error, and a restrictions link. onFinishInflate binds the child views and tints the bullet,
 * so setParam may only be called after inflation. setParam shows or hides each part based on the
 * price info, the part info and the line's place in the list. A tap opens the terms of travel in a
 * web page and logs the action under the tracking id.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.container.BaseTaskHost;
import app.ui.TicketHtmlBuilder;
import app.util3.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPartsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPricesInfo;

import java.util.List;

public class TicketSummaryPassengerLine extends LinearLayout implements View.OnClickListener
{
	@Override
	public final void onFinishInflate()
	{
		super.onFinishInflate();

		// Each id must exist in the inflated layout; a missing one leaves its field null, and
		// setParam then throws on it.
		nameLabel = (TextView) findViewById(R.id.tv_name_label);
		tariffLabel = (TextView) findViewById(R.id.tv_tariff_label);
		personCountLabel = (TextView) findViewById(R.id.tv_person_count_label);
		priceErrorLabel = (TextView) findViewById(R.id.tv_price_or_glag_error_label);
		ticketNeedPrint = (TextView) findViewById(R.id.tv_ticket_need_print);
		nameText = (TextView) findViewById(R.id.tv_name);
		tariffText = (TextView) findViewById(R.id.tv_tariff);
		personCountText = (TextView) findViewById(R.id.tv_person_count);
		priceErrorText = (TextView) findViewById(R.id.tv_price_or_flag_error);
		restrictionIcon = (ImageView) findViewById(R.id.ib_restriction_icon);
		restrictionsText = (TextView) findViewById(R.id.tv_restrictions);
		bottomPart = (LinearLayout) findViewById(R.id.ll_line_bottom_part);
		bottomLine = findViewById(R.id.v_line_bottom_full);
		topLine = findViewById(R.id.v_line_top);
		bulletIcon = (ImageView) findViewById(R.id.iv_bullet_icon);

		// mutate() gives this view its own drawable state, so the colour filter is not shared with
		// other users of the same resource.
		Drawable res = ResourcesCompat.getDrawable(getResources(), 2131165468, null);
		if (res != null)
			res.mutate().setColorFilter(ContextCompat.getColor(getContext(), CustomApplication.getDialogButtonColor()), PorterDuff.Mode.SRC_IN);
		bulletIcon.setImageDrawable(res);

		// The whole line starts out clickable; setParam removes the listener when the part cannot
		// be sold.
		setOnClickListener(this);
	}

    public TicketSummaryPassengerLine(Context context)
    {
        super(context);
		this.context = context;
	}

    public TicketSummaryPassengerLine(Context context, AttributeSet attrs)
    {
        super(context, attrs);
		this.context = context;
	}

    public TicketSummaryPassengerLine(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * partInfo is read unconditionally and must not be null. A null priceInfo skips the passenger,
	 * tariff, count and price parts. passengerListIndex must be a valid index whenever the name is
	 * shown.
	 */
	public void setParam(EswsBasket.EswsBasketOffersPartsInfo partInfo, EswsBasket.EswsBasketOffersPricesInfo priceInfo, List<CommonDb.Passenger> passengerList, int passengerListIndex, boolean isLast, boolean displayBottomLine, boolean displayTopLine, String trackingId)
    {
		this.priceInfo = priceInfo;
		// Kept for the analytics call in onClick.
		this.appState = BaseTaskHost.instance;
		this.trackingId = trackingId;

		if (priceInfo != null)
		{
			// Bit value 1 of the ticket flags shows the print notice; other bits are ignored here.
			if ((priceInfo.getTicketFlags() & 1) != 0)
				ticketNeedPrint.setVisibility(VISIBLE);
			else
				ticketNeedPrint.setVisibility(GONE);

			// The name is shown only when all three hold: the price info has passenger indices,
			// the passenger list is non-empty, and bit value 4 is set in the ticket flags.
			if(!priceInfo.getPassengerIdx().isEmpty() && !passengerList.isEmpty() && (priceInfo.getTicketFlags() & 4) != 0)
			{
				// Hidden only when both name and surname are empty; with just one set, e.g. name
				// "A" and an empty surname, the text becomes "A " with a trailing space.
				if(passengerList.get(passengerListIndex).getProfile().getName().length() == 0 && passengerList.get(passengerListIndex).getProfile().getSurname().length() == 0)
				{
					nameLabel.setVisibility(GONE);
					nameText.setVisibility(GONE);
				}
				else
				{
					nameLabel.setVisibility(VISIBLE);
					nameText.setVisibility(VISIBLE);
					String passengerFullName = passengerList.get(passengerListIndex).getProfile().getName() + " " + passengerList.get(passengerListIndex).getProfile().getSurname();
					nameText.setText(passengerFullName);
				}
			}
			else
			{
				nameLabel.setVisibility(GONE);
				nameText.setVisibility(GONE);
			}

			if (priceInfo.getFareType().length() == 0)
			{
				tariffLabel.setVisibility(GONE);
				tariffText.setVisibility(GONE);
			}
			else
			{
				tariffLabel.setVisibility(VISIBLE);
				tariffText.setVisibility(VISIBLE);
				tariffText.setText(AppUtils.capitalize(priceInfo.getFareType()));
			}

			// The count appears only for two or more indices: three gives "3", while one or none
			// hides both views.
			if (!priceInfo.getPassengerIdx().isEmpty() && !(priceInfo.getPassengerIdx().size() == 1))
			{
				personCountLabel.setVisibility(VISIBLE);
				personCountText.setVisibility(VISIBLE);
				personCountText.setText(String.valueOf(priceInfo.getPassengerIdx().size()));
			}
			else
			{
				personCountText.setVisibility(GONE);
				personCountLabel.setVisibility(GONE);
			}
		}

		// A clear bit value 1 in the part flags means the part cannot be sold. This branch runs
		// even without price info and hides the name, tariff, count and print views set above.
		if ((partInfo.getFlags() & 1) == 0)
		{
			String tmp = partInfo.getErrInfo();
			// An empty error text from the part falls back to the generic cannot-sell string.
			if (tmp.isEmpty())
				tmp = getContext().getString(R.string.tickets_error_dialog_cant_sell);

			priceErrorLabel.setVisibility(GONE);
			priceErrorText.setVisibility(VISIBLE);
			priceErrorText.setText(tmp);
			priceErrorText.setTextColor(ContextCompat.getColor(context, R.color.red_3));
			priceErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body_1));

			Drawable res = ResourcesCompat.getDrawable(getResources(), 2131165470, null);
			if (res != null)
				res.mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.red_3), PorterDuff.Mode.SRC_IN);
			bulletIcon.setImageDrawable(res);

			restrictionIcon.setVisibility(View.GONE);
			restrictionsText.setVisibility(View.GONE);
			nameLabel.setVisibility(View.GONE);
			nameText.setVisibility(View.GONE);
			tariffLabel.setVisibility(View.GONE);
			tariffText.setVisibility(View.GONE);
			personCountLabel.setVisibility(View.GONE);
			personCountText.setVisibility(View.GONE);
			ticketNeedPrint.setVisibility(View.GONE);

			// je navolena nabidka -> neni podporovana -> nelze ji koupit -> nelze na ni kliknout
			setOnClickListener(null);
			// setOnClickListener makes a view clickable even when given null, so clickability is
			// switched off afterwards.
			setClickable(false);
		}
		else if (priceInfo != null)
		{
			// An empty formatted price hides both price views rather than showing a bare label.
			final String priceText = AppUtils.formatPrice(priceInfo.getPrice(), priceInfo.getCurrency(), -1, getContext(), false);
			if (priceText.isEmpty())
			{
				priceErrorLabel.setVisibility(GONE);
				priceErrorText.setVisibility(GONE);
			}
			else
			{
				priceErrorLabel.setVisibility(VISIBLE);
				priceErrorText.setVisibility(VISIBLE);
				priceErrorText.setText(priceText);
			}

			restrictionsText.setText(AppUtils.underlineText(getContext().getString(R.string.tickets_summary_restrictions)));

			// Any warning shows the restriction icon and turns the tariff text red; with no
			// warnings, the text colour is left as it was.
			final boolean hasWarnings = !priceInfo.getWarning().isEmpty();
			restrictionIcon.setVisibility(hasWarnings ? VISIBLE : GONE);

			if (hasWarnings)
				tariffText.setTextColor(ContextCompat.getColor(context, R.color.red_3));
		}
		else
		{
			priceErrorLabel.setVisibility(GONE);
			priceErrorText.setVisibility(GONE);
		}

		// The last line hides its bottom part; the full-width bottom line is shown only when
		// requested.
		if (isLast)
		{
			bottomPart.setVisibility(GONE);
			if (displayBottomLine)
				bottomLine.setVisibility(VISIBLE);
			else
			{
				bottomLine.setVisibility(GONE);

				// misto bottomLine pridame mensi odsazeni pod posledni radek
				final int paddingLeft = getPaddingLeft();
				final int paddingTop = getPaddingTop();
				final int paddingRight = getPaddingRight();
				final int paddingBottom = getPaddingBottom();
				// The extra space is added to the view's current bottom padding rather than
				// replacing it.
				setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + getResources().getDimensionPixelOffset(R.dimen.margin_vert_small_mid));
			}
		}
		else
		{
			bottomPart.setVisibility(VISIBLE);
			bottomLine.setVisibility(GONE);
		}

		if (displayTopLine)
			topLine.setVisibility(VISIBLE);
		else
			topLine.setVisibility(GONE);
	}

	@Override
	public final void onClick(View v) {
		// Without price info there are no terms to build, so the tap is ignored.
		if (priceInfo == null)
			return;
		// The page is built from the stored price info's fare type, warning, tariff info and annul
		// data, and is opened under the restrictions title.
		final Intent intent = WebActivity.createIntent(
				getContext(),
				"",
				getContext().getString(R.string.tickets_summary_restrictions),
				false,
				TicketHtmlBuilder.buildTicketDetailHtml(
						getContext(),
						priceInfo.getFareType(),
						"",
						priceInfo.getWarning(),
						priceInfo.getTarInfo(),
						priceInfo.getAnnul(),
						null,
						false),
				"TermsOfTravel"
		);
		getContext().startActivity(intent);
		// The tracking id is passed as both the first and the second argument of the logged
		// action.
		appState.analyticsTracker.logAction(trackingId, trackingId, "OnTap:Action", "ShowTransportConditions");
	}

	public TextView nameLabel, tariffLabel, personCountLabel, priceErrorLabel, ticketNeedPrint;
	public TextView nameText, tariffText, personCountText, priceErrorText, restrictionsText;
	public ImageView restrictionIcon, bulletIcon;
	public LinearLayout bottomPart;
	public View bottomLine, topLine;
	public EswsBasket.EswsBasketOffersPricesInfo priceInfo;
	public AppSession appState;
	public String trackingId;
	public final Context context;
}
