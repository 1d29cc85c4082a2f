/*
 * Keeps content within a maximum width by adding side padding. setPadding and onSizeChanged both
 * go through alignPadding, which adds the extra space to the padding that was asked for, and
 * setPaddingInternal applies the result. The requested left and right padding are kept apart from
 * the applied padding, so each new width starts from them rather than from the already enlarged
 * padding.
 */
package cz.aldetor.cpsk.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.connect.ConnectionRunnable;
import cz.aldetor.cpsk.fragment.PaddedListCallback;
import cz.aldetor.cpsk.lib.base.Exceptions;
import res.R;

/**
 * LinearLayout that pads its content to at most the max padded width, aligned as paddedAlign
 * says (0 centre, 1 left, 2 right), as PaddedRelativeLayout and PaddedListView do.
 */
public class PaddedLinearLayout extends LinearLayout
{
	/**
	 * Zero, the value without attributes, switches the limit off in alignPadding.
	 */
	public int paddedWidth;
	public int paddedAlign;
	public OnPaddingChangedListener paddingChangedListener;
	// Integer.MIN_VALUE marks that no horizontal padding was requested yet.
	public int requestedPaddingLeft = Integer.MIN_VALUE;
	public int requestedPaddingRight = Integer.MIN_VALUE;

	public PaddedLinearLayout(Context context)
	{
		this(context, null);
	}

	public PaddedLinearLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PaddedLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (attrs != null)
		{
			// Reads the same attributes as PaddedListView, from its styleable.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PaddedListView);
			paddedWidth = a.getDimensionPixelSize(R.styleable.PaddedListView_maxPaddedWidth, 0);
			paddedAlign = a.getInt(R.styleable.PaddedListView_paddedAlign, 0);
			a.recycle();
		}
	}

	public int getPaddedWidth()
	{
		return paddedWidth;
	}

	/** Adds side padding so that the content is at most paddedWidth wide. */
	public final void alignPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, boolean notify)
	{
		// Example: width 1000, paddedWidth 600 and align 0 add 200 to each side; align 1 adds 400
		// on the right only. A view not yet measured (width 0) keeps the given padding.
		int width = getWidth();
		if (width > 0 && paddedWidth > 0)
		{
			switch (paddedAlign)
			{
				case 0:
					paddingLeft += Math.max(0, (width - paddedWidth) / 2);
					paddingRight += Math.max(0, (width - paddedWidth) / 2);
					break;
				case 1:
					paddingRight += Math.max(0, width - paddedWidth);
					break;
				case 2:
					paddingLeft += Math.max(0, width - paddedWidth);
					break;
				default:
					// Any paddedAlign other than 0, 1 or 2 throws, but only once the view has a
					// width and a limit.
					throw new Exceptions.NotImplementedException();
			}
		}
		setPaddingInternal(paddingLeft, paddingTop, paddingRight, paddingBottom, notify);
	}

	public final void applyPadding(boolean notify)
	{
		// When nothing was requested yet, the first call takes the current padding as the
		// requested one.
		if (requestedPaddingLeft == Integer.MIN_VALUE)
		{
			requestedPaddingLeft = getPaddingLeft();
		}
		if (requestedPaddingRight == Integer.MIN_VALUE)
		{
			requestedPaddingRight = getPaddingRight();
		}
		alignPadding(requestedPaddingLeft, getPaddingTop(), requestedPaddingRight, getPaddingBottom(), notify);
	}

	public final void setPaddingInternal(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, boolean notify)
	{
		// Only a real change sets the padding and posts a ConnectionRunnable for this view; notify
		// then becomes true, otherwise the caller's notify decides.
		if (paddingLeft != getPaddingLeft() || paddingTop != getPaddingTop() || paddingRight != getPaddingRight()
				|| paddingBottom != getPaddingBottom())
		{
			super.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			post(new ConnectionRunnable(this, 26));
			notify = true;
		}
		// The listener must be a PaddedListCallback, since it is cast to one to call
		// updatePadding.
		if (notify && paddingChangedListener != null)
		{
			((PaddedListCallback)paddingChangedListener).updatePadding();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// notify is true only for the first size after having none, that is, when the view is
		// first laid out.
		applyPadding(oldw <= 0 && oldh <= 0 && (w > 0 || h > 0));
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom)
	{
		// Only left and right are remembered; applyPadding later takes top and bottom from the
		// view's current padding.
		requestedPaddingLeft = left;
		requestedPaddingRight = right;
		alignPadding(left, top, right, bottom, false);
	}
}
