/*
 * Card for one alternative basket offer, showing title, description, formatted price and an
 * underlined show-detail link. onFinishInflate binds the child views and gives the detail link,
 * the choose area and the chosen area each an AlternativeOfferClickListener built with this view
 * and its own index 0, 1 or 2. setParam must run afterwards to fill the views and store the offer
 * and host. Exactly one of the choose and chosen areas is visible, depending on whether this offer
 * is the chosen variant.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsAlternativeOffer;
import app.util3.AppUtils;

public class AlternativeOfferView extends LinearLayout {

	public static final int UNSET = 0;

	// Views
	public TextView titleView;
	public TextView descriptionView;
	public TextView priceView;
	public TextView showDetailView;
	public LinearLayout chooseOfferLayout;
	public LinearLayout chosenOfferLayout;

	// Data
	public EswsBasket.EswsAlternativeOffer offer;
	public AlternativeOfferHost listener;

	public EswsBasket.EswsAlternativeOffer getParam() {
		return offer;
	}

	public AlternativeOfferView(Context context) {
		super(context);
	}

	public AlternativeOfferView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();

		int designMode = AppSession.OFFLINE_FEATURES_MODE;

		titleView = findViewById(R.id.tv_offer_name);
		priceView = findViewById(R.id.tv_offer_price);
		descriptionView = findViewById(R.id.tv_offer_description);
		showDetailView = findViewById(R.id.tv_show_detail);
		chooseOfferLayout = findViewById(R.id.ll_choose_offer);
		chosenOfferLayout = findViewById(R.id.ll_chosen_offer);

		showDetailView.setOnClickListener(new AlternativeOfferClickListener(this, 0));
		chooseOfferLayout.setOnClickListener(new AlternativeOfferClickListener(this, 1));
		chosenOfferLayout.setOnClickListener(new AlternativeOfferClickListener(this, 2));
	}

	/**
	 * Requires onFinishInflate to have run, because it writes to the bound views.
	 * currencyPositionInPrice is passed straight to AppUtils.formatPrice.
	 */
	public void setParam(EswsBasket.EswsAlternativeOffer offer, AlternativeOfferHost listener, FragmentManager fragmentManager, int position, String chosenVariant, int currencyPositionInPrice) {
		this.offer = offer;
		this.listener = listener;

		titleView.setText(offer.getTitle());
		descriptionView.setText(offer.getDescription());
		priceView.setText(AppUtils.formatPrice(offer.getPrice(), currencyPositionInPrice, -1, getContext(), true));
		showDetailView.setText(AppUtils.underlineText(getContext().getString(R.string.alternative_offers_show_detail)));

		// offer.getOfferID() must be non-null, while a null chosenVariant simply matches nothing.
		// With offer id "A12" and chosenVariant "A12", the chosen area shows and the choose area
		// hides; any other chosenVariant shows the choose area instead.
		chooseOfferLayout.setVisibility(offer.getOfferID().equals(chosenVariant) ? View.GONE : View.VISIBLE);
		chosenOfferLayout.setVisibility(offer.getOfferID().equals(chosenVariant) ? View.VISIBLE : View.GONE);
	}
}
