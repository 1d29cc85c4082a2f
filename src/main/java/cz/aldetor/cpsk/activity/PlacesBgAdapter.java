/*
 * RecyclerView adapter that shows one button per EswsBasketOffersVehicleBgSchemaInfo item,
 * labelled from a string resource. The button for the view pager's current page is drawn as
 * active. Clicks go to each holder, which hands them to the shared DelegatingAdapter stored on it.
 */
package cz.aldetor.cpsk.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.circlegate.roboto.RobotoButton;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleBgSchemaInfo;

import app.adapter.DelegatingAdapter;

import java.util.ArrayList;
import java.util.List;

public final class PlacesBgAdapter extends RecyclerView.Adapter {
    public final PlacesBgActivity activity;
    public final DelegatingAdapter clickListener;
    /**
     * Each entry is cast to EswsBasketOffersVehicleBgSchemaInfo when bound, so the list must hold
     * only that type.
     */
    public List items;

    public PlacesBgAdapter(PlacesBgActivity activity, ArrayList items, DelegatingAdapter clickListener) {
        this.activity = activity;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final EswsBasket.EswsBasketOffersVehicleBgSchemaInfo item = (EswsBasket.EswsBasketOffersVehicleBgSchemaInfo) items.get(position);
        PlacesBgViewHolder placesBgViewHolder = (PlacesBgViewHolder) viewHolder;

        final PlacesBgViewHolder holder = placesBgViewHolder;

        // The label falls back to the number when the name is null or empty.
        String name = item.getName() == null || item.getName().isEmpty() ? item.getNum() : item.getName();

        // The ^d^ placeholder in the resource string is replaced with that label.
        holder.button.setText(activity.getResources().getString(R.string.places_horizontal_list_item).replace("^d^", name));
        // Highlighting is decided at bind time, so after the pager page changes the buttons need a
        // rebind to show the new active one.
        holder.button.setBackgroundResource(position == activity.viewPager.getCurrentItem() ? R.drawable.btn_flat_active_round_corners : R.drawable.btn_flat_inactive_round_corners);

    }
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.places_horizontal_recycleview_item, parent, false);
        PlacesBgViewHolder viewHolder = new PlacesBgViewHolder(inflatedView);
        viewHolder.button = (RobotoButton) viewHolder.itemView.findViewById(R.id.btn_vehicle_number);
        viewHolder.holder = this.clickListener;
        viewHolder.button.setOnClickListener(viewHolder);
        return viewHolder;
    }
}
