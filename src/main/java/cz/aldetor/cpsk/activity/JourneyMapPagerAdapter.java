/*
 * Supplies ViewPager pages for the connections in activity.connIdsList. Each page is a
 * JourneyMapView that is inflated and bound to one connection, the time range and the combination
 * id. When the first or the last page is instantiated and the list allows it, the adapter shows
 * the refresh spinner and starts TASK_GET_CONNECTIONS_PAGE to fetch the previous or next page of
 * connections. The fetch is anchored on the id of the edge connection.
 */
package cz.aldetor.cpsk.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.view.JourneyMapView;

public final class JourneyMapPagerAdapter extends PagerAdapter
{
	public final JourneyMapActivity activity;
	public final JourneyMapActivity context;

	public JourneyMapPagerAdapter(JourneyMapActivity activity, JourneyMapActivity context)
	{
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}

	@Override
	public int getCount()
	{
		// Reports zero pages until a connection list is set.
		return activity.connIdsList == null ? 0 : activity.connIdsList.connections.size();
	}

	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes the pager drop and re-instantiate every page on
		// notifyDataSetChanged, so a reloaded connection list rebuilds all the views.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// Inflated with attachToRoot false because the view is added to the container explicitly
		// just below.
		final JourneyMapView newView = (JourneyMapView)LayoutInflater.from(context).inflate(R.layout.journey_map_view, container, false);
		newView.setConnection(activity, (CrwsConnections.CrwsConnectionInfo)activity.connIdsList.connections.get(position), activity.timeRange, activity.activityParam.param.getCombId());
		container.addView(newView);

		// Position 0 is tested first, so with a single connection only the previous page can be
		// requested, never the next one.
		if (position == 0)
		{
			if (activity.connIdsList.allowPrev)
			{
				final CrwsConnections.CrwsGetConnectionParam param = (CrwsConnections.CrwsGetConnectionParam)activity.activityParam.param;
				// Anchored on the first connection's id with 1 as the page argument. The final
				// flag is true only when ttInfo exists and has bit 0x100 set.
				final CrwsConnections.CrwsGetConnectionsPageParam getPrevConnectionsPageParam = new CrwsConnections.CrwsGetConnectionsPageParam(
						param.getCombId(), param.getHandle(), ((CrwsConnections.CrwsConnectionInfo)activity.connIdsList.connections.get(0)).getId(),
						1, -1, (activity.ttInfo != null) && ((activity.ttInfo.getFlags() & 0x100) != 0));
				activity.swipeRefresh.setRefreshing(true);
				activity.getTaskFragment().executeTask("TASK_GET_CONNECTIONS_PAGE", getPrevConnectionsPageParam, null, true, null);
			}
		}
		else if (position == activity.connIdsList.connections.size() - 1)
		{
			if (activity.connIdsList.allowNext)
			{
				final CrwsConnections.CrwsGetConnectionParam param = (CrwsConnections.CrwsGetConnectionParam)activity.activityParam.param;
				// Same request for the other end, anchored on the last connection's id with 2 as
				// the page argument.
				final CrwsConnections.CrwsGetConnectionsPageParam getNextConnectionsPageParam = new CrwsConnections.CrwsGetConnectionsPageParam(
						param.getCombId(), param.getHandle(), ((CrwsConnections.CrwsConnectionInfo)activity.connIdsList.connections.get(activity.connIdsList.connections.size() - 1)).getId(),
						2, -1, (activity.ttInfo != null) && ((activity.ttInfo.getFlags() & 0x100) != 0));
				activity.swipeRefresh.setRefreshing(true);
				activity.getTaskFragment().executeTask("TASK_GET_CONNECTIONS_PAGE", getNextConnectionsPageParam, null, true, null);
			}
		}
		return newView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Each page's key object is its view itself, since instantiateItem returns the view.
		return view == object;
	}
}
