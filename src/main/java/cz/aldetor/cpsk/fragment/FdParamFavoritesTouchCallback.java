/*
 * Lets the user reorder the favorites list by dragging up or down; swiping is off. onMove reorders
 * the adapter's items live at each step, and onMoved records the latest target position. clearView
 * runs when the drag ends: it saves the move, sends it to the server when the user has an active
 * profile and the favorite has a stored guid, refreshes shortcuts and resets the state.
 * onSelectedChanged highlights the dragged row and locks the outer scroll view, and clearView
 * undoes both.
 */
package cz.aldetor.cpsk.fragment;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ParamsLineHolder;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.TaggedDelegate;
import cz.aldetor.cpsk.db.FdParamsDb.FdParam;
import cz.aldetor.cpsk.db.ParamsDbItem;
import cz.aldetor.cpsk.esws.EswsPrefs.EswsMovePrefsFavoriteParam;

import java.util.ArrayList;

public final class FdParamFavoritesTouchCallback extends ItemTouchHelper.SimpleCallback {
    public final FdParamFragment fragment;
    /**
     * Despite its name, this holds the last position the item was moved to. -1 means nothing moved
     * since the last drag ended, so clearView saves nothing.
     */
    public int dragFromPosition;

    public FdParamFavoritesTouchCallback(FdParamFragment fragment) {
        // The zero swipe flags mean ItemTouchHelper never swipes a row, so onSwiped stays empty.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.fragment = fragment;
        dragFromPosition = -1;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getBindingAdapterPosition();
        int toPosition = target.getBindingAdapterPosition();
        androidx.constraintlayout.motion.widget.StringHelpers.w(toPosition, "item moving to position: ", "Favorites");
        ArrayList items = fragment.favoritesAdapter.items;
        // Removing and then inserting moves the item: dragging from 1 to 3 in [A,B,C,D] removes B
        // to give [A,C,D], then inserts it to give [A,C,D,B], which matches notifyItemMoved(1, 3).
        ParamsDbItem item = (ParamsDbItem) items.get(fromPosition);
        items.remove(fromPosition);
        items.add(toPosition, item);
        fragment.favoritesAdapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        androidx.constraintlayout.motion.widget.StringHelpers.w(toPos, "item moved to position: ", "Favorites");
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        dragFromPosition = toPos;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        ParamsLineHolder holder = (ParamsLineHolder)viewHolder;
        holder.line.setBackgroundColor(ContextCompat.getColor(fragment.hostContext, R.color.transparent));
        holder.line.setElevation(0);
        fragment.scrollView.setScrollingEnabled(true);

        // The order is saved only after a drag that actually moved; the item goes to its final
        // position in the stored favorites.
        if (dragFromPosition >= 0) {
            FdParam param = ((FdParam) holder.line.getParam());
            fragment.lineBinder.getFavorites().moveFavorite(param, dragFromPosition);
            // The server task and the shortcut refresh go through the fragment held as
            // lineCallback.target, not through this callback's own fragment.
            FdParamFragment favoritesFragment = (FdParamFragment) fragment.lineCallback.target;
            // synchronize the new order with the server when the favorite is stored there
            if (favoritesFragment.session.getSettings().hasActiveProfile() && param.guid != -1) {
                int favoriteId = param.guid;
                // The server move needs the guid of the favorite before this one. When
                // findPreviousGuid returns -1 no task is sent, though the local order is already
                // saved.
                if (favoritesFragment.session.getDbHelper().findPreviousGuid(favoriteId) != -1) {
                    EswsMovePrefsFavoriteParam moveParam = new EswsMovePrefsFavoriteParam(
                            favoritesFragment.session.getSettings().userProfile.getId(), favoriteId,
                            favoritesFragment.session.getDbHelper().findPreviousGuid(favoriteId), 2);
                    favoritesFragment.taskFragment.executeTask("TASK_MOVE_PREFS_FAVORITE", moveParam, null, true,
                            favoritesFragment.sessionId);
                }
            }
            TaggedDelegate.getInstance().updateShortcuts(favoritesFragment.getActivity(), true);
        }

        dragFromPosition = -1;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        // ItemTouchHelper passes a null holder when the drag is released, so the highlight is only
        // applied here and is undone in clearView.
        if (viewHolder != null) {
            // When it is not daytime the overlay is light and translucent; in daytime it is dark.
            int colorBack = !fragment.session.isDaytime() ? R.color.white_transparent80 : R.color.black_transparent80;
            ParamsLineHolder holder = (ParamsLineHolder)viewHolder;
            holder.line.setBackgroundColor(ContextCompat.getColor(fragment.hostContext, colorBack));
            holder.line.setElevation(10);
            fragment.scrollView.setScrollingEnabled(false);
        }
    }
}
