/*
 * Row holder whose click moves PlacesBgActivity's ViewPager, with smooth scrolling, to the page at
 * this row's adapter position. holder must be set, and its target must be a PlacesBgActivity,
 * before any click arrives.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DelegatingAdapter;

import com.circlegate.roboto.RobotoButton;

public final class PlacesBgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public RobotoButton button;
    public DelegatingAdapter holder;

    public PlacesBgViewHolder(View view) {
        super(view);
    }

    @Override
    public final void onClick(View v) {
        DelegatingAdapter holder = this.holder;
        int adapterPosition = getAdapterPosition();
        ((PlacesBgActivity) holder.target).viewPager.setCurrentItem(adapterPosition, true);
    }
}
