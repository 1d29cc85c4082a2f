package cz.aldetor.cpsk.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

/**
 * A ticket-detail table row with a label (the tariff by default) and its value; a warning
 * highlights the value and a refunded ticket strikes it through.
 */
public class TariffView extends TableRow
{
	public TextView tariffText;
	private ColorStateList defaultColors;

	public TariffView(Context context)
	{
		super(context);
	}

	public TariffView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final void onFinishInflate()
	{
		super.onFinishInflate();
		tariffText = (TextView) findViewById(R.id.tv_tariff);
		defaultColors = tariffText.getTextColors();
	}

	public void setText(CharSequence value, boolean highlight, boolean strikeThrough)
	{
		if (highlight)
			tariffText.setTextColor(getResources().getColor(R.color.red_3));
		else
			tariffText.setTextColor(defaultColors);
		if (strikeThrough)
			tariffText.setPaintFlags(tariffText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		else
			tariffText.setPaintFlags(tariffText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		tariffText.setText(value);
	}
}
