/*
 * Vertical column of filled round dots, centered across the padded width and spaced evenly and
 * centered within the padded height. Radius 1.2 dp, gap 3 dp and the dot_line color are fixed at
 * construction. bottomOverdraw extends the column past the view's height, and setBottomOverdraw
 * redraws when that value changes.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cz.aldetor.cpsk.R;
import display.DisplayUtils;

public class DotLineView extends View {
	public int bottomOverdraw = 0;

	public final Paint paint = new Paint();
	public final int dotRadius;
	public final int dotSpacing;

	public DotLineView(Context context) {
		this(context, null);
	}

	public DotLineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DotLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(context.getResources().getColor(R.color.dot_line));

		dotRadius = DisplayUtils.dpToPx(context, 1.2f);
		dotSpacing = DisplayUtils.dpToPx(context, 3);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float w = getWidth();
		// bottomOverdraw counts as extra height, so the dots are laid out for a column that
		// reaches that far below the bottom edge.
		float h = getHeight() + bottomOverdraw;

		// Horizontal center of the area between the left and right padding.
		float midX = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;

		int dotTotalSpan = dotRadius * 2 + dotSpacing;
		// n dots need n spans minus one spacing, so spacing is added before dividing. With radius
		// 2 and spacing 4 the span is 8, and 66 px available gives 70 / 8 = 8 dots and
		// extraSpacing (66 − 60) / 2 = 3. Too little height gives no dots.
		int dotCount = ((int) h - getPaddingTop() - getPaddingBottom() + dotSpacing) / dotTotalSpan;
		float extraSpacing = (h - getPaddingTop() - getPaddingBottom() - dotCount * dotTotalSpan + dotSpacing) / 2f;

		for (int i = 0; i < dotCount; i++) {
			// Center of dot i. With the example above (radius 2, span 8, extra 3, no top padding),
			// dot 0 sits at 5 and dot 7 at 61, leaving 3 px below its edge at 63.
			float y = getPaddingTop() + dotRadius + i * dotTotalSpan + extraSpacing;
			canvas.drawCircle(midX, y, dotRadius, paint);
		}
	}

	/**
	 * Skips the redraw when the value is unchanged.
	 */
	public void setBottomOverdraw(int overdraw) {
		if (bottomOverdraw != overdraw) {
			bottomOverdraw = overdraw;
			invalidate();
		}
	}
}
