/*
 * RecyclerView adapter that lists vehicles as buttons labelled with each vehicle's number. At bind
 * time the button for the pager's current item gets the active background. Each view holder is its
 * own button's click listener and receives the shared callback dispatcher.
 */
package cz.aldetor.cpsk.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.circlegate.roboto.RobotoButton;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleSchemaInfo;

import app.callback.CallbackDispatcher;

import java.util.ArrayList;
import java.util.List;

public final class PlacesHorizontalAdapter extends RecyclerView.Adapter
{
	public final PlacesActivity activity;
	public final CallbackDispatcher callback;
	/**
	 * Holds the list passed to the constructor as is, so changes to that list show up here.
	 */
	public List items;

	public PlacesHorizontalAdapter(PlacesActivity activity, ArrayList vehicleInfos, CallbackDispatcher callback)
	{
		this.activity = activity;
		this.items = vehicleInfos;
		this.callback = callback;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		final PlacesViewHolder vh = ((PlacesViewHolder)holder);
		final EswsBasket.EswsBasketOffersVehicleSchemaInfo item = (EswsBasket.EswsBasketOffersVehicleSchemaInfo)items.get(position);
		// Fills the "^d^" placeholder of the label template with item.getNum(). A template "Car
		// ^d^" with number "7" gives "Car 7".
		vh.button.setText(activity.getResources().getString(R.string.places_horizontal_list_item).replace("^d^", item.getNum()));
		// The highlight is fixed when the item is bound, so it only moves when the item is
		// rebound, as onPageSelected triggers.
		vh.button.setBackgroundResource((position == activity.viewPager.getCurrentItem()) ? R.drawable.btn_flat_active_round_corners : R.drawable.btn_flat_inactive_round_corners);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.places_horizontal_recycleview_item, parent, false);
		PlacesViewHolder vh = new PlacesViewHolder(v);
		vh.button = (RobotoButton)v.findViewById(R.id.btn_vehicle_number);
		RelativeLayout layout = (RelativeLayout)v;
		vh.placesHolder = callback;
		// The view holder handles the click itself and reaches the shared dispatcher through
		// placesHolder.
		vh.button.setOnClickListener(vh);
		return vh;
	}
}
