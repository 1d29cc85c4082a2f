/*
 * Row holder for the places list whose tap switches the pager to the page at the row's position.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.CallbackDispatcher;

import com.circlegate.roboto.RobotoButton;

public final class PlacesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public RobotoButton button;
    public CallbackDispatcher placesHolder;

    public PlacesViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onClick(View v) {
        // placesHolder.payload must hold the PlacesActivity; the page switch scrolls smoothly.
        int adapterPosition = getAdapterPosition();
        ((PlacesActivity)placesHolder.payload).viewPager.setCurrentItem(adapterPosition, true);
    }
}
