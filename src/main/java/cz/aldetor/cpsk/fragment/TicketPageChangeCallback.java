/*
 * On each page change of the tickets pager, refreshes the fragment's menu items and scrolls the
 * newly selected ticket detail back to its top.
 */
package cz.aldetor.cpsk.fragment;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager2.widget.ViewPager2;

public final class TicketPageChangeCallback extends ViewPager2.OnPageChangeCallback {
    public final TicketsFragment owner;

    public TicketPageChangeCallback(TicketsFragment ticketPagerFragment) {
        super();
        this.owner = ticketPagerFragment;
    }

    @Override
    public final void onPageSelected(int i) {
        super.onPageSelected(i);
        TicketsFragment ticketPagerFragment = this.owner;
        ticketPagerFragment.updateMenuItems();
        TicketDetailFragment fragment = ticketPagerFragment.pagerAdapter.getFragment(i);
        // The scroll is skipped when the adapter has no fragment for the position, the fragment is
        // not added, or its scroll view is null.
        if (fragment != null && fragment.isAdded()) {
            NestedScrollView nestedScrollView = fragment.scrollView;
            if (nestedScrollView != null) {
                nestedScrollView.smoothScrollTo(0, 0);
            }
        }
    }
}
