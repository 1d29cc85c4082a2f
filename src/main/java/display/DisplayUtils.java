package display;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * Screen measures and layout callbacks of views.
 */
public class DisplayUtils {
	protected DisplayUtils() {
	}

	public static int dpToPx(Context context, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Calls the listener on the view's layouts until the listener removes itself.
	 */
	public static void addOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}

	/**
	 * Calls the listener once, at the view's next layout.
	 */
	public static void runOnGlobalLayout(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				listener.onGlobalLayout();
			}
		});
	}

	public static void doOnGlobalLayout(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		runOnGlobalLayout(view, listener);
	}

	/**
	 * Runs the action once, right before the view is next drawn.
	 */
	public static void runOnPreDraw(final View view, final Runnable action) {
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				action.run();
				return true;
			}
		});
	}

	/**
	 * Gives the view the theme's selectable item background (the ripple of a clickable item).
	 */
	public static void setSelectableBackground(View view) {
		final TypedValue value = new TypedValue();
		view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
		view.setBackgroundResource(value.resourceId);
	}

	/**
	 * The default text size of a plain TextView, in pixels.
	 */
	public static int resolveDefaultTextSize(Context context) {
		return Math.round(new TextView(context).getTextSize());
	}

	/**
	 * Sets the text size in pixels and returns the height the text then needs.
	 */
	public static int applyTextSize(TextView textView, int textSizePx) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
		textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return textView.getMeasuredHeight();
	}

	/**
	 * Measures the text within the given maximum width and returns the width it takes.
	 */
	public static int measureHeight(TextView textView, int maxWidth) {
		textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return textView.getMeasuredWidth();
	}
}
