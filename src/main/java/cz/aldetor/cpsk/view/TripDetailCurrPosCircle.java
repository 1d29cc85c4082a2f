/*
 * Draws the current-position marker on a trip detail: a white filled circle with a coloured
 * outline, centred horizontally at a given vertical pixel position. A position of
 * Integer.MIN_VALUE means no marker is drawn. setState changes the position and the outline
 * colour.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import display.DisplayUtils;

import cz.aldetor.cpsk.R;

public class TripDetailCurrPosCircle extends View
{
	public final int fillRadius;
	/**
	 * Both radii are 4.2 dp; the 2.2 dp stroke is centred on the outline, so half of it lies
	 * outside the filled disc.
	 */
	public final int strokeRadius;
	public final Paint strokePaint;
	public final Paint fillPaint;
	public int position = Integer.MIN_VALUE;

    public TripDetailCurrPosCircle(Context context)
    {
        this(context, null);
    }

    public TripDetailCurrPosCircle(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TripDetailCurrPosCircle(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        strokePaint = new Paint();
        strokePaint.setDither(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 2.2f));

        fillPaint = new Paint();
        fillPaint.setDither(true);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(context.getResources().getColor(R.color.white));

        fillRadius = DisplayUtils.dpToPx(context, 4.2f);
        strokeRadius = DisplayUtils.dpToPx(context, 4.2f);
    }

	@Override
	public final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (position != Integer.MIN_VALUE)
		{
			// The x centre uses integer division, so a view 41 px wide gets 20.
			canvas.drawCircle(getWidth() / 2, position, fillRadius, fillPaint);
			canvas.drawCircle(getWidth() / 2, position, strokeRadius, strokePaint);
		}
	}

	public void setState(int position, int color)
	{
		// Redraws only when the position or colour actually changes, so repeated calls with the
		// same state cost nothing.
		if (this.position != position || color != strokePaint.getColor())
		{
			this.position = position;
			strokePaint.setColor(color);
			invalidate();
		}
	}
}
