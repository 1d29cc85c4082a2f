/*
 * Adds a fixed gap to the right of each RecyclerView item and paints the gaps between visible
 * children in one solid color. getItemOffsets reserves the space, and onDrawOver fills it after
 * the children have been drawn.
 */
package cz.aldetor.cpsk.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;
    public final Paint paint;

    public SpacingItemDecoration(int spacing, int backgroundColor) {
        this.spacing = spacing;
        paint = new Paint();
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Every item, the last one included, reserves the gap.
        outRect.right = spacing; // Add horizontal spacing
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childCount = parent.getChildCount();
        // Stops one short of the last child, so no strip is painted after it; with 0 or 1 children
        // nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts past the child's right margin: a child ending at x 200 with margin
            // 8 and spacing 16 gets a strip from 208 to 224.
            int left = child.getRight() + params.rightMargin;
            int right = left + spacing;
            int top = child.getTop();
            int bottom = child.getBottom();
            c.drawRect(left, top, right, bottom, paint);
        }
    }
}
