package cz.aldetor.cpsk.fragment;

import android.os.SystemClock;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.sidesheet.SideSheetBehavior;

import cz.aldetor.cpsk.lib.view.PositionListener;

// the target is a TicketHistoryFragment when used as a position listener and a SideSheetBehavior when used as an accessibility command
public final class TicketHistoryScrollCommand implements PositionListener, AccessibilityViewCommand {

    /**
     * Used as the first-row offset limit in the position listener. The command passes it to e
     * unchanged.
     */
    public final int threshold;
    public final Object target;

    public TicketHistoryScrollCommand(final Object target, final int threshold) {
        this.target = target;
        this.threshold = threshold;
    }//public TicketHistoryScrollCommand

    /**
     * Records the time once the list is scrolled past the first row or the first row's offset
     * drops below threshold.
     */
    @Override
    public void onPositionChanged(final int x1, final int y1) {
        // Throws ClassCastException unless target is a TicketHistoryFragment, so each instance
        // serves only one role.
        final TicketHistoryFragment fragment = (TicketHistoryFragment) this.target;
        if (fragment.listView.getFirstVisiblePosition() > 0 || fragment.listView.getFirstVisiblePositionOffset() < this.threshold) {
            fragment.timestamp = SystemClock.elapsedRealtime();
        }
    }//public void onPositionChanged

    @Override
    public boolean perform(final View view, final AccessibilityViewCommand.CommandArguments arguments) {
        ((SideSheetBehavior) this.target).setState(this.threshold);
        // Always reports the command as handled.
        return true;
    }//public boolean perform
}//class TicketHistoryScrollCommand
