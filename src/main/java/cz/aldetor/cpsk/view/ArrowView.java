/*
 * Draws a horizontal arrow across the full width at mid-height, with a head at the right end and,
 * when doubleHead is set, a second head at the left. init reads the color and head flag from the
 * ArrowView styleable and sets a 2 px stroke. onDraw rebuilds the one reused Path on every draw.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cz.aldetor.cpsk.R;

public class ArrowView extends View {
	public Path path;

	public final Paint paint = new Paint();

	public int arrowSize = 30;

	public boolean doubleHead = false;

	public ArrowView(Context context) {
		super(context);
		init(context, null);
	}

	public ArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ArrowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public final void init(Context context, AttributeSet attrs) {
		// Replaces the field's default of 30, so the head length always follows the padding_small
		// dimension.
		arrowSize = context.getResources().getDimensionPixelSize(R.dimen.padding_small);
		path = new Path();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);

		int color = Color.BLACK;

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArrowView);
			// Indexes 0 and 1 are the first two attributes of R.styleable.ArrowView; black and a
			// single head are used when they are absent.
			color = a.getColor(0, Color.BLACK);
			doubleHead = a.getBoolean(1, false);
			a.recycle();
		}

		paint.setColor(color);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		int h2 = getHeight() / 2;
		int w = getWidth();

		// rewind drops the previous frame's segments but keeps the path's storage, so no new Path
		// is created per draw.
		path.rewind();

		path.moveTo(0, h2);

		if (doubleHead) {
			path.lineTo(arrowSize, h2 + h2 / 2);
			// moveTo returns to the left tip so that the next stroke starts there rather than from
			// the end of the previous head stroke.
			path.moveTo(0, h2);
			path.lineTo(arrowSize, h2 - h2 / 2);
			path.moveTo(0, h2);
		}

		// Each head stroke runs arrowSize back from the tip and a quarter of the height up or
		// down. For width 100, height 40 and arrowSize 10, the shaft runs from (0,20) to (100,20)
		// and the head strokes end at (90,30) and (90,10).
		path.lineTo(w, h2);
		path.lineTo(w - arrowSize, h2 + h2 / 2);

		path.moveTo(w, h2);
		path.lineTo(w - arrowSize, h2 - h2 / 2);

		canvas.drawPath(path, paint);
		super.onDraw(canvas);
	}
}
