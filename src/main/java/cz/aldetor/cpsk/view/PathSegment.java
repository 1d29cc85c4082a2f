/*
 * Draws one vertical segment of a route line: an optional line from the top edge to the center, an
 * optional line from the center to the bottom edge, and a marker at the center. Everything it
 * draws comes from the PathSegmentState in segmentState, and setState swaps that state and
 * requests a redraw. The paints and the path are created once in the constructor and reused by
 * every onDraw, so onDraw resets their color, width and dash effect on each pass.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import display.DisplayUtils;

public class PathSegment extends View {
	public final Paint paintNormal = new Paint();
	public final Paint paintHighlight;
	public final Paint paintFill;
	
	public final Path path;
	/**
	 * Marker size in pixels, 3.5 dp. The circle uses it as its radius, and the triangles have
	 * sides three times as long.
	 */
	public final int radius;

	public PathSegmentState segmentState;
	
	public PathSegment(Context context) {
		this(context, null);
	}

	public PathSegment(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PathSegment(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    paintNormal.setDither(true);
		paintNormal.setAntiAlias(true);
		paintNormal.setStyle(Paint.Style.STROKE);

		paintHighlight = new Paint();
		paintHighlight.setDither(true);
		paintHighlight.setAntiAlias(true);
		paintHighlight.setStyle(Paint.Style.STROKE);

		paintFill = new Paint();
		paintFill.setDither(true);
		paintFill.setAntiAlias(true);
		paintFill.setStyle(Paint.Style.FILL);

		path = new Path();
		radius = DisplayUtils.dpToPx(context, 3.5f);
		// Initial state used until setState is called.
		segmentState = new PathSegmentState(
				2,
				2,
				Color.RED,
				Color.RED,
				Color.RED,
				0,
				0,
				0
		);
	}
	
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float w = getWidth();
		final float h = getHeight();
		final float h2 = h / 2.0f;

		Paint paint;
		// Only paintHighlight gets the dash effect: 3 dp on and 2 dp off. Segments at odd
		// positions shift the pattern by half a period; at 2 px per dp that is 6 on, 4 off and an
		// offset of 10 / 2 = 5 by integer division.
		if (segmentState.dashedLines != 0) {
			final int dashLenOn = DisplayUtils.dpToPx(getContext(), 3.0f);
			final int dashLenOff = DisplayUtils.dpToPx(getContext(), 2.0f);
			final float dashOffsetMiniZPrateliSoudru = (segmentState.position % 2 == 0) ? 0.0f : (dashLenOn + dashLenOff) / 2;
			paintHighlight.setPathEffect(new DashPathEffect(new float[] { dashLenOn, dashLenOff }, dashOffsetMiniZPrateliSoudru));
		}
		
		if (segmentState.topLineType != 0) {
			paintNormal.setColor(segmentState.topLineColor);
			// Line type 1 gives a 1 dp stroke and any other nonzero type gives 2 dp; type 0 skips
			// the line. Both paints get the same color and width, and the dash mode below picks
			// which one draws.
			paintNormal.setStrokeWidth(DisplayUtils.dpToPx(getContext(), segmentState.topLineType == 1 ? 1 : 2));
			paintHighlight.setColor(segmentState.topLineColor);
			paintHighlight.setStrokeWidth(DisplayUtils.dpToPx(getContext(), segmentState.topLineType == 1 ? 1 : 2));

			path.rewind();
			path.moveTo(w / 2.0f, 0.0f);
			path.lineTo(w / 2.0f, h / 2.0f);
			// modes 2 and 3 draw the upper half dashed
			paint = segmentState.dashedLines != 2 && segmentState.dashedLines != 3 ? paintNormal : paintHighlight;
			canvas.drawPath(path, paint);
		}
		if (segmentState.bottomLineType != 0) {
			paintNormal.setColor(segmentState.bottomLineColor);
			paintNormal.setStrokeWidth(DisplayUtils.dpToPx(getContext(), segmentState.bottomLineType == 1 ? 1 : 2));
			paintHighlight.setColor(segmentState.bottomLineColor);
			paintHighlight.setStrokeWidth(DisplayUtils.dpToPx(getContext(), segmentState.bottomLineType == 1 ? 1 : 2));

			path.rewind();
			path.moveTo(w / 2.0f, h);
			path.lineTo(w / 2.0f, h / 2.0f);
			// modes 1 and 2 draw the lower half dashed
			paint = segmentState.dashedLines != 2 && segmentState.dashedLines != 1 ? paintNormal : paintHighlight;
			canvas.drawPath(path, paint);
		}
		
		paintFill.setColor(segmentState.pointColor);
		float x = w / 2.0f;
        final float y = h2;

        // Marker shape 0 is a circle. Shapes 1 to 3 are equilateral triangles with side 3 ×
        // radius, pointing down, up and right; any other value draws no marker.
        if (segmentState.pointShape == 0)
            canvas.drawCircle(w / 2.0f, h2, radius, paintFill);
        else if (segmentState.pointShape == 1) {
			float x0 = x;
			float y0 = y + radius * 3 / 2.0f;
			float x1 = x + radius * 3 / 2.0f;
			// The base lies √3/2 × side from the apex. With a 7 px radius the side is 21 px and
			// that distance is about 18.19 px, and the int cast truncates the resulting
			// coordinate.
			float y1 = (int) (y0 - Math.sqrt(3.0) / 2.0 * (radius * 3));
			float x2 = x - radius * 3 / 2.0f;
			float y2 = y1;

			// The vertex count 8 is four x,y pairs, with the first point repeated at the end. The
			// same triangle is then filled again through a path.
			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 8, new float[]{x0, y0, x1, y1, x2, y2, x0, y0}, 0, null, 0, null, 0, null, 0, 0, paintFill);

			Path p = new Path();
			p.moveTo(x0, y0);
			p.lineTo(x1, y1);
			p.lineTo(x2, y2);
			p.lineTo(x0, y0);
			canvas.drawPath(p, paintFill);
        } else if (segmentState.pointShape == 2) {
			float x0 = x;
			float y0 = y - radius * 3 / 2.0f;
			float x1 = x + radius * 3 / 2.0f;
			float y1 = (int) (y0 + Math.sqrt(3.0) / 2.0 * (radius * 3));
			float x2 = x - radius * 3 / 2.0f;
			float y2 = y1;

			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 8, new float[]{x0, y0, x1, y1, x2, y2, x0, y0}, 0, null, 0, null, 0, null, 0, 0, paintFill);

			Path p = new Path();
			p.moveTo(x0, y0);
			p.lineTo(x1, y1);
			p.lineTo(x2, y2);
			p.lineTo(x0, y0);
			canvas.drawPath(p, paintFill);
        } else if (segmentState.pointShape == 3) {
			// The right-pointing triangle is shifted 2 px to the right of the center.
			float x0 = x + radius * 3 / 2.0f + 2.0f;
			float y0 = y;
			float x1 = (int) (x + radius * 3 / 2.0f - Math.sqrt(3.0) / 2.0 * (radius * 3) + 2.0);
			float y1 = y0 + radius * 3 / 2.0f;
			float x2 = x1;
			float y2 = y0 - radius * 3 / 2.0f;

			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 8, new float[]{x0, y0, x1, y1, x2, y2, x0, y0}, 0, null, 0, null, 0, null, 0, 0, paintFill);

			Path p = new Path();
			p.moveTo(x0, y0);
			p.lineTo(x1, y1);
			p.lineTo(x2, y2);
			p.lineTo(x0, y0);
			canvas.drawPath(p, paintFill);
        }

	}
	
	/**
	 * Redraws only when the new state is not equal to the current one, so this depends on
	 * PathSegmentState.equals.
	 */
	public void setState(PathSegmentState segmentState) {
		if (!this.segmentState.equals(segmentState)) {
			this.segmentState = segmentState;
			invalidate();
		}
	}
}
