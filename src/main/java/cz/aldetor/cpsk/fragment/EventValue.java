/*
 * Handles clicks on FjDetailFragment buttons, with kind selecting the action. Kind 0 shows the
 * cannot-sell dialog, kind 1 opens the buy popup under buyMoreButton, and any other kind adds a
 * GymEmissionsDialog to the child fragment manager.
 */
package cz.aldetor.cpsk.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.dialog.CannotBuyTicketDialog;
import cz.aldetor.cpsk.dialog.GymEmissionsDialog;

public final class EventValue implements View.OnClickListener {
    public final int kind;
    public final FjDetailFragment target;

    public EventValue(FjDetailFragment fjDetailFragment, int i) {
        this.kind = i;
        this.target = fjDetailFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FjDetailFragment fjDetailFragment = this.target;
        switch (this.kind) {
            case 0:
                // Shown through the activity's fragment manager under the CannotBuyTicketWithRetry
                // tag.
                CannotBuyTicketDialog.newInstance(fjDetailFragment.getString(R.string.tickets_error_dialog_cant_sell)).show(fjDetailFragment.mainActivity.getSupportFragmentManager(), "CannotBuyTicketWithRetry");
                return;
            case 1:
                // The popup is anchored to buyMoreButton and built from the host context.
                PopupMenu popupMenu = new PopupMenu(fjDetailFragment.hostContext, fjDetailFragment.buyMoreButton);
                popupMenu.getMenuInflater().inflate(R.menu.fj_buy_ticket_popup, popupMenu.getMenu());
                // On a return trip the add-back-trip item is hidden, so only direct payment stays
                // offered there.
                if (fjDetailFragment.returnTrip) {
                    popupMenu.getMenu().findItem(R.id.menu_add_back_trip).setVisible(false);
                }
                // Item clicks go to ImplicitDefaultMap, which handles direct payment and back
                // trip.
                popupMenu.setOnMenuItemClickListener(new ImplicitDefaultMap(fjDetailFragment));
                popupMenu.show();
                return;
            default:
                String str = GymEmissionsDialog.TAG_INFO_DIALOG;
                Bundle bundle = new Bundle();
                Fragment fragment = new GymEmissionsDialog();
                // The dialog receives an empty argument bundle.
                fragment.setArguments(bundle);
                FragmentTransaction beginTransaction = fjDetailFragment.getChildFragmentManager().beginTransaction();
                beginTransaction.add(fragment, GymEmissionsDialog.TAG_INFO_DIALOG);
                // commitAllowingStateLoss lets the dialog be added even after the fragment's state
                // has been saved, at the cost of losing it if that state is restored.
                beginTransaction.commitAllowingStateLoss();
                return;
        }
    }
}
