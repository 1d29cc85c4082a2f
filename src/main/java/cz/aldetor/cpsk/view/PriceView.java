package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

/**
 * A ticket-detail table row with the price; refunded tickets show it in the secondary colour.
 */
public class PriceView extends TableRow
{
	public TextView priceText;

	public PriceView(Context context)
	{
		super(context);
	}

	public PriceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final void onFinishInflate()
	{
		super.onFinishInflate();
		priceText = (TextView) findViewById(R.id.tv_price);
	}

	public void setText(CharSequence price, boolean light)
	{
		if (light)
			priceText.setTextColor(getResources().getColor(R.color.text_secondary_light));
		priceText.setText(price);
	}
}
