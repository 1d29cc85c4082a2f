package cz.aldetor.cpsk.view;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical layout manager for a list that lies inside a scrolling parent and shows all its rows:
 * it gives the rows their full height and does not scroll by itself.
 */
public class FullHeightLinearLayoutManager extends LinearLayoutManager
{
	public FullHeightLinearLayoutManager()
	{
		super(null);
		setAutoMeasureEnabled(true);
	}

	@Override
	public boolean canScrollVertically()
	{
		return false;
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams()
	{
		return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	}
}
