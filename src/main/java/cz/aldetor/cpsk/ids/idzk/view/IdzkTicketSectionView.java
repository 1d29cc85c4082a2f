/*
 * Draws one ticket card section. It paints a rounded rectangle in sectionBackgroundColor, optional
 * scalloped top and bottom edges, and circles centred on the corners, then clips its children to
 * the rounded shape. Colours and sizes start from resources, can be overridden by XML attributes
 * in init, and can be changed later by the setters. Each setter updates the matching Paint and
 * calls invalidate. All painting happens in dispatchDraw, underneath the children.
 */
package cz.aldetor.cpsk.ids.idzk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import display.DisplayUtils;

import cz.aldetor.cpsk.R;

public class IdzkTicketSectionView extends FrameLayout {

    public int sectionBackgroundColor;
    public int cutoutColor;
    public int cutoutTopColor;
    public int cutoutBottomColor;
    public float cornerRadiusTop;
    public float cornerRadiusBottom;
    public float waveHeight;
    public float cutoutRadius;
    public float waveRadius;
    public boolean topStartOffset;
    public boolean bottomStartOffset;
    public boolean topInverted;
    public boolean bottomInverted;
    /**
     * One Paint per colour; init and the setters keep each one in step with its colour field.
     */
    public final Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cutoutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cutoutTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cutoutBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reset and rebuilt on every draw rather than allocated anew.
     */
    public final Path clipPath = new Path();
    public final Path wavePath = new Path();
    public final RectF bounds = new RectF();

    public boolean waveTop = true;
    public boolean waveBottom = true;
    public boolean circlesTop = true;
    public boolean circlesBottom = true;

    public IdzkTicketSectionView(Context context) {
        super(context);
        init(null);
    }

    public IdzkTicketSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public IdzkTicketSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * The whole view renders on a software layer. Its own background is made transparent, so only
     * the painted shape shows.
     */
    public final void init(AttributeSet attrs) {
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        cutoutColor = ContextCompat.getColor(getContext(), R.color.idzk_color_background);
        cutoutTopColor = cutoutColor;
        cutoutBottomColor = cutoutColor;
        sectionBackgroundColor = ContextCompat.getColor(getContext(), R.color.idzk_card_bg);
        cornerRadiusTop = DisplayUtils.dpToPx(getContext(), 16.0F);
        cornerRadiusBottom = DisplayUtils.dpToPx(getContext(), 16.0F);
        waveHeight = DisplayUtils.dpToPx(getContext(), 8.0F);
        cutoutRadius = DisplayUtils.dpToPx(getContext(), 10.0F);
        waveRadius = DisplayUtils.dpToPx(getContext(), 4.0F);

        if (attrs != null) {
            TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.IdzkTicketSectionView);
            sectionBackgroundColor = styled.getColor(0, sectionBackgroundColor);
            cutoutColor = styled.getColor(3, cutoutColor);
            cutoutTopColor = styled.getColor(5, cutoutTopColor);
            cutoutBottomColor = styled.getColor(4, cutoutBottomColor);
            cornerRadiusTop = styled.getDimension(2, cornerRadiusTop);
            cornerRadiusBottom = styled.getDimension(1, cornerRadiusBottom);
            waveHeight = styled.getDimension(6, waveHeight);
            cutoutRadius = styled.getDimension(9, cutoutRadius);
            waveRadius = styled.getDimension(7, waveRadius);
            waveTop = styled.getBoolean(16, true);
            waveBottom = styled.getBoolean(11, true);
            topStartOffset = styled.getBoolean(13, false);
            bottomStartOffset = styled.getBoolean(12, false);
            topInverted = styled.getBoolean(15, false);
            bottomInverted = styled.getBoolean(14, false);
            // The circle flags default to the wave flags just read, so disabling a wave in XML
            // also drops its circles unless they are set separately.
            circlesTop = styled.getBoolean(10, waveTop);
            circlesBottom = styled.getBoolean(8, waveBottom);
            styled.recycle();
        }

        sectionPaint.setColor(sectionBackgroundColor);
        cutoutPaint.setColor(cutoutColor);
        cutoutTopPaint.setColor(cutoutTopColor);
        cutoutBottomPaint.setColor(cutoutBottomColor);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // A zero-size view gets no custom drawing; its children are still drawn.
        if (getWidth() == 0 || getHeight() == 0) {
            super.dispatchDraw(canvas);
            return;
        }

        float right = getWidth();
        float bottom = getHeight();

        bounds.set(0, 0, right, bottom);
        clipPath.reset();
        // The eight radii are x,y pairs in Path's order: top-left, top-right, bottom-right,
        // bottom-left. The top two corners therefore use cornerRadiusTop and the bottom two use
        // cornerRadiusBottom.
        clipPath.addRoundRect(
                bounds,
                new float[]{
                        cornerRadiusTop, cornerRadiusTop,
                        cornerRadiusTop, cornerRadiusTop,
                        cornerRadiusBottom, cornerRadiusBottom,
                        cornerRadiusBottom, cornerRadiusBottom
                },
                Path.Direction.CW
        );

        canvas.drawPath(clipPath, sectionPaint);

        // Waves and corner circles are painted over the filled shape before the children are
        // drawn, so children cover them.
        if (waveTop) {
            drawWave(canvas, true);
        }
        if (waveBottom) {
            drawWave(canvas, false);
        }

        // Corner cutouts
        if (circlesTop) {
            // A circle centred on a corner shows one quarter inside the view, cutting a notch of
            // radius cutoutRadius into that corner.
            canvas.drawCircle(0, 0, cutoutRadius, cutoutPaint);
            canvas.drawCircle(getWidth(), 0, cutoutRadius, cutoutPaint);
        }
        if (circlesBottom) {
            canvas.drawCircle(0, getHeight(), cutoutRadius, cutoutPaint);
            canvas.drawCircle(getWidth(), getHeight(), cutoutRadius, cutoutPaint);
        }

        int save = canvas.save();
        // The clip affects only the children, keeping their content inside the rounded corners;
        // restoreToCount removes it afterwards.
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Builds one closed path along the chosen edge. It runs straight to cutoutRadius, then adds
     * repeated quadratic bumps of waveWidth separated by flat gaps of gapStart, up to width −
     * cutoutRadius, then runs straight to the far corner. Closing the path back along the same
     * edge means only the bumps are filled.
     */
    public final void drawWave(Canvas canvas, boolean top) {
        float sagittaRatio = 0.62f;
        // A quadratic curve reaches half its control offset at its midpoint, so a bump rises
        // waveHeight × 0.31; for example, 8 dp gives a 4.96 dp control offset and a bump of about
        // 2.48 dp.
        float sagitta = waveHeight * sagittaRatio;

        // Example with width 1000 px, cutoutRadius 30 px and waveRadius 12 px: waveWidth = 940 /
        // 48 ≈ 19.6, gapStart = 24, startOffset ≈ 21.8. The 5 px and 4 px minimums keep every step
        // positive on narrow views.
        float waveWidth = Math.max(5f, (getWidth() - 2 * cutoutRadius) / 48f);
        float gapStart = Math.max(4f, waveRadius * 2f);
        float startOffset = (waveWidth + gapStart) / 2f;

        boolean startWithHole = top ? topStartOffset : bottomStartOffset;
        boolean inverted = top ? topInverted : bottomInverted;
        Paint paint = top ? cutoutTopPaint : cutoutBottomPaint;

        float anchorY = top ? 0f : getHeight();
        // Non-inverted control points lie inside the view (below the top edge, above the bottom
        // edge); inverted ones lie outside it.
        float controlY = top ? (inverted ? (-sagitta) : sagitta) : (inverted ? (getHeight() + sagitta) : (getHeight() - sagitta));

        Path path = wavePath;
        path.reset();

        if (top) {
            path.moveTo(0, anchorY);
            path.lineTo(cutoutRadius, anchorY);

            // With the start offset, the edge stays flat for startOffset before the first bump.
            float x = cutoutRadius + (startWithHole ? startOffset : 0f);
            if (x > cutoutRadius) {
                path.lineTo(Math.min(x, getWidth() - cutoutRadius), anchorY);
            }

            // segmentEnd and gapEnd are both clamped to width − cutoutRadius, so the last bump may
            // be shorter, and x then equals the limit, which ends the loop. If the width is at
            // most 2 × cutoutRadius, the loop never runs.
            while (x < getWidth() - cutoutRadius) {
                float segmentEnd = Math.min(x + waveWidth, getWidth() - cutoutRadius);
                float controlX = x + (segmentEnd - x) / 2f;
                path.quadTo(controlX, controlY, segmentEnd, anchorY);

                // Draw flat gap
                float gapEnd = Math.min(segmentEnd + gapStart, getWidth() - cutoutRadius);
                path.lineTo(gapEnd, anchorY);

                x = gapEnd;
            }
            path.lineTo(getWidth(), anchorY);
            path.close();
        } else {
            // Same construction as the top edge; only anchorY and controlY, computed above,
            // differ.
            path.moveTo(0, anchorY);
            path.lineTo(cutoutRadius, anchorY);

            float x = cutoutRadius + (startWithHole ? startOffset : 0f);
            if (x > cutoutRadius) {
                path.lineTo(Math.min(x, getWidth() - cutoutRadius), anchorY);
            }

            while (x < getWidth() - cutoutRadius) {
                float segmentEnd = Math.min(x + waveWidth, getWidth() - cutoutRadius);
                float controlX = x + (segmentEnd - x) / 2f;
                path.quadTo(controlX, controlY, segmentEnd, anchorY);

                float gapEnd = Math.min(segmentEnd + gapStart, getWidth() - cutoutRadius);
                path.lineTo(gapEnd, anchorY);

                x = gapEnd;
            }
            path.lineTo(getWidth(), anchorY);
            path.close();
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Changes only whether the wave is drawn; the corner circles keep their own flag.
     */
    public void setWaveTop(boolean waveTop) {
        this.waveTop = waveTop;
        invalidate();
    }

    public void setWaveBottom(boolean waveBottom) {
        this.waveBottom = waveBottom;
        invalidate();
    }

    /**
     * Each colour setter updates the field and its Paint together and requests a redraw.
     */
    public void setSectionBackgroundColor(int color) {
        this.sectionBackgroundColor = color;
        sectionPaint.setColor(color);
        invalidate();
    }

    public void setCutoutColor(int color) {
        this.cutoutColor = color;
        cutoutPaint.setColor(color);
        invalidate();
    }

    public void setCutoutTopColor(int color) {
        this.cutoutTopColor = color;
        cutoutTopPaint.setColor(color);
        invalidate();
    }

    public void setCutoutBottomColor(int color) {
        this.cutoutBottomColor = color;
        cutoutBottomPaint.setColor(color);
        invalidate();
    }
}
