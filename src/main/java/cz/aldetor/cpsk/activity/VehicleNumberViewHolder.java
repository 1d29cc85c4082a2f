/*
 * Row of a vehicle-number list whose button, when tapped, switches the ShowPlacesBgActivity pager
 * to the page at the row's own adapter position, so row order and page order must line up.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.circlegate.roboto.RobotoButton;

import app.callback.CallbackDispatcher;

import cz.aldetor.cpsk.R;

public final class VehicleNumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final CallbackDispatcher adapter;
    public final RobotoButton button;

    public VehicleNumberViewHolder(View view, CallbackDispatcher callbackDispatcher) {
        super(view);
        this.button = (RobotoButton) view.findViewById(R.id.btn_vehicle_number);
        this.adapter = callbackDispatcher;
        // The holder itself handles clicks, so the position is read when the button is tapped
        // rather than fixed when the row is created.
        this.button.setOnClickListener(this);
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The position is read at tap time, so it follows rows that moved since binding; the pager
        // then scrolls smoothly to that page.
        int adapterPosition = getAdapterPosition();
        ((ShowPlacesBgActivity) this.adapter.payload).viewPager.setCurrentItem(adapterPosition, true);
    }
}
