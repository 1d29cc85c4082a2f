/*
 * Binds a horizontal list of vehicle buttons for ShowPlacesBgActivity, one per vehicle schema
 * entry, and marks as active the button whose position equals the view pager's current page. Each
 * holder gets the shared callback dispatcher when it is created.
 */
package cz.aldetor.cpsk.activity;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.circlegate.roboto.RobotoButton;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaInfo;

import java.util.ArrayList;
import java.util.List;

import app.callback.CallbackDispatcher;

public final class VehicleTabsAdapter extends RecyclerView.Adapter {

    public final ShowPlacesBgActivity activity;
    /**
     * Not final, so the list can be replaced; getItemCount and onBindViewHolder read it on each
     * call.
     */
    public List items;
    public final CallbackDispatcher listener;

    public VehicleTabsAdapter(ShowPlacesBgActivity activity, ArrayList arrayList, CallbackDispatcher callbackDispatcher) {
        this.activity = activity;
        this.items = arrayList;
        this.listener = callbackDispatcher;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int i) {
        VehicleNumberViewHolder vehicleNumberViewHolder = (VehicleNumberViewHolder) viewHolder;
        EswsTicket.EswsTicketVehicleBgSchemaInfo eswsTicketVehicleBgSchemaInfo = (EswsTicket.EswsTicketVehicleBgSchemaInfo) this.items.get(i);
        RobotoButton robotoButton = vehicleNumberViewHolder.button;
        // The label comes from a formatted string resource that uses the vehicle's name, falling
        // back to getNum() when the name is null or empty.
        robotoButton.setText(activity.getResources().getString(R.string.show_places_horizontal_list_item, eswsTicketVehicleBgSchemaInfo.getName() == null || eswsTicketVehicleBgSchemaInfo.getName().isEmpty() ? eswsTicketVehicleBgSchemaInfo.getNum() : eswsTicketVehicleBgSchemaInfo.getName()));
        // Only the position equal to the pager's current item gets the active background, so after
        // a page change the rows must be rebound to move the highlight.
        vehicleNumberViewHolder.button.setBackgroundResource(i == activity.viewPager.getCurrentItem() ? R.drawable.btn_flat_active_round_corners : R.drawable.btn_flat_inactive_round_corners);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new VehicleNumberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.places_horizontal_recycleview_item, viewGroup, false), listener);
    }
}
