package cz.aldetor.cpsk.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that tells a listener when the first visible position or its offset changes. The
 * offset is the top of the first visible row below the top padding, as setSelectionFromTop takes
 * it, so a saved position and offset restore the same scroll.
 */
public class CustomListView extends ListView
{
	private AbsListView.OnScrollListener onScrollListener;
	private ScrollListeners.OnScrollChangedListener onScrollChangedListener;
	private int lastFirstVisiblePosition = -1;
	private int lastFirstVisiblePositionOffset;

	public CustomListView(Context context)
	{
		this(context, null);
	}

	public CustomListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		super.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (onScrollListener != null)
				{
					onScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (onScrollListener != null)
				{
					onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				checkScrollChanged();
			}
		});
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener)
	{
		this.onScrollListener = listener;
	}

	public void setOnScrollChangedListener(ScrollListeners.OnScrollChangedListener listener)
	{
		this.onScrollChangedListener = listener;
	}

	/** A position listener here gets the new first visible position and its offset. */
	public void setOnScrollChangedListener(final PositionListener listener)
	{
		setOnScrollChangedListener(listener == null ? null : new ScrollListeners.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged(int newFirstVisPos, int newFirstVisPosOffset, int oldFirstVisPos, int oldFirstVisPosOffset)
			{
				listener.onPositionChanged(newFirstVisPos, newFirstVisPosOffset);
			}
		});
	}

	/** Offset of the first visible row from the top padding; 0 for an empty list. */
	public int getFirstVisiblePositionOffset()
	{
		View first = getChildAt(0);
		return first == null ? 0 : first.getTop() - getPaddingTop();
	}

	private void checkScrollChanged()
	{
		int position = getFirstVisiblePosition();
		int offset = getFirstVisiblePositionOffset();
		if (position != lastFirstVisiblePosition || offset != lastFirstVisiblePositionOffset)
		{
			int oldPosition = lastFirstVisiblePosition;
			int oldOffset = lastFirstVisiblePositionOffset;
			lastFirstVisiblePosition = position;
			lastFirstVisiblePositionOffset = offset;
			if (onScrollChangedListener != null)
			{
				onScrollChangedListener.onScrollChanged(position, offset, oldPosition, oldOffset);
			}
		}
	}
}
