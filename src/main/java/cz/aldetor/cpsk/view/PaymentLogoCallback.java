package cz.aldetor.cpsk.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentTypeInfo;

/**
 * Logo load result of a payment option: when the logo can't be loaded, the option's name shows instead.
 */
public final class PaymentLogoCallback implements Callback
{
	private final ImageView logo;
	private final TextView nameView;
	private final EswsPaymentTypeInfo option;

	public PaymentLogoCallback(ImageView logo, TextView nameView, EswsPaymentTypeInfo option)
	{
		this.logo = logo;
		this.nameView = nameView;
		this.option = option;
	}

	@Override
	public void onSuccess()
	{
	}

	@Override
	public void onError(Exception e)
	{
		nameView.setText(option.getName());
		logo.setVisibility(View.GONE);
		nameView.setVisibility(View.VISIBLE);
	}
}
