/*
 * Backs a ViewPager2 with one TicketDetailFragment per basket ticket. Each fragment receives its
 * ticket's position, id, back flag and reference time, serialized into a single string argument.
 * The adapter records each fragment it creates, so callers can reach it by position.
 */
package app.adapters;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.fragment.TicketDetailFragment;
import cz.aldetor.cpsk.fragment.TicketsFragment;

import java.util.ArrayList;
import java.util.List;

import serialization.LinkHintSerializer;
import app.state.TicketDetailState;

public final class TicketPagerAdapter extends FragmentStateAdapter {
    public final List<EswsBasket.EswsBasketTicketsInfo> tickets;
    public final SparseArray fragments;
    public TicketPagerAdapter(TicketsFragment fragment, ArrayList ticketsList) {
        super(fragment);
        fragments = new SparseArray();
        // Kept by reference rather than copied, so later changes to the caller's list change what
        // getItemCount returns.
        tickets = ticketsList;
        ticketsList.size();
    }

    @Override
    public int getItemCount() {
        List tickets = this.tickets;
        tickets.size();
        return tickets.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int i) {
        EswsBasket.EswsBasketTicketsInfo tki = (EswsBasket.EswsBasketTicketsInfo) tickets.get(i);
        // Position i goes into the state along with the ticket fields, so each fragment knows
        // which page it fills.
        String stateId = LinkHintSerializer.serialize(new TicketDetailState(i, tki.getId(), tki.isBack(), tki.getRefTime()));
        TicketDetailFragment fragment = new TicketDetailFragment();
        Bundle args = new Bundle();
        args.putString("state_id", stateId);
        fragment.setArguments(args);
        fragments.put(i, fragment);
        return fragment;
    }
    /**
     * Returns null for any position whose fragment this adapter has not created yet.
     */
    public TicketDetailFragment getFragment(int position) {
        return (TicketDetailFragment) fragments.get(position);
    }
}
