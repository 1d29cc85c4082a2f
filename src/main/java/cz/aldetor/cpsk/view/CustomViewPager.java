/*
 * ViewPager whose height can be driven by another view. When heightView is set, onMeasure measures
 * it at the pager's width and forces the pager to that height, never below the suggested minimum.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public View heightView;

    public CustomViewPager(Context context) {
        super(context);
	}

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without heightView, a positive suggested minimum height is imposed exactly and the
        // parent's height spec is ignored; otherwise the parent's spec is used unchanged.
        if (heightView == null) {
            int h = getSuggestedMinimumHeight() > 0 ? MeasureSpec.makeMeasureSpec(getSuggestedMinimumHeight(), MeasureSpec.EXACTLY) : heightMeasureSpec;
            super.onMeasure(widthMeasureSpec, h);
            return;
        }
        // An UNSPECIFIED height lets heightView report its full content height at the pager's
        // width. Example: a measured 300 px with a minimum of 200 gives EXACTLY 300, and a
        // measured 0 gives EXACTLY 200.
        heightView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = heightView.getMeasuredHeight();
        if (height <= 0) {
            height = 0;
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(height, getSuggestedMinimumHeight()), MeasureSpec.EXACTLY));
    }
}
