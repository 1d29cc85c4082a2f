/*
 * Lets the user reorder the favorite entries shown by FjParamFragment by dragging rows up or down,
 * with swiping turned off. onSelectedChanged highlights the dragged row and stops the fragment's
 * scroll view from scrolling. onMove moves the item in the adapter's list on each step, and
 * onMoved records the latest target index. clearView then restores the row and scrolling and saves
 * the new order. targetPosition carries this state between the callbacks and is reset at the end
 * of each drag.
 */
package cz.aldetor.cpsk.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FavoritesAdapter;
import app.adapters.ParamsLineHolder;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.TaggedDelegate;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.ParamsDbItem;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.esws.EswsPrefs.EswsMovePrefsFavoriteParam;

import java.util.ArrayList;

public final class FjParamItemTouchCallback
extends ItemTouchHelper.SimpleCallback {

  public final FjParamFragment fragment;
  /**
   * A value of -1 means no move happened during the current drag, and clearView then saves
   * nothing.
   */
  public int targetPosition = -1;

  public FjParamItemTouchCallback(FjParamFragment fragment) {
    // Only the up and down drag directions are enabled, and the swipe flags of 0 turn swiping off.
    super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    this.fragment = fragment;
  }

  @Override
  public final void clearView(
    @NonNull final RecyclerView recyclerView,
    @NonNull final RecyclerView.ViewHolder viewHolder
  ) {
    super.clearView(recyclerView, viewHolder);

    final ParamsLineHolder lineHolder = (ParamsLineHolder) viewHolder;

    lineHolder.line.setBackgroundColor(ContextCompat.getColor(fragment.context, R.color.transparent));
    lineHolder.line.setElevation(0);
    fragment.scrollView.setScrollingEnabled(true);

    if (targetPosition >= 0) {
      final FjParamsDb.FjParam favorite = (FjParamsDb.FjParam) lineHolder.line.getParam();
      // The final index is saved in the local sync manager first. The server request below depends
      // on further conditions.
      fragment.appContext.getSyncManager().moveFavorite(favorite, targetPosition);
      final FjParamFragment owner = fragment;
      // Also move the favorite on the server when the user is signed in
      if (owner.appContext.getSettings().hasActiveProfile() && favorite.guid != -1) {
        final int favoriteId = favorite.guid;
        // The server request also needs a previous guid. When findPreviousGuid returns -1, only
        // the local order changes.
        if (owner.appContext.getSyncManager().findPreviousGuid(favoriteId) != -1) {
          final EswsPrefs.EswsMovePrefsFavoriteParam param = new EswsPrefs.EswsMovePrefsFavoriteParam(
            owner.appContext.getSettings().userProfile.getId(), favoriteId, owner.appContext.getSyncManager().findPreviousGuid(favoriteId), 1);
          owner.taskFragment.executeTask("TASK_MOVE_PREFS_FAVORITE", param, null, true, owner.taskTag);
        }
      }
      // Shortcuts are refreshed after every completed move, whether or not a server request was
      // sent.
      TaggedDelegate.getInstance().updateShortcuts(owner.getActivity(), true);
    }

    // Reset so the next drag starts with no pending move.
    targetPosition = -1;
  }

  @Override
  public final boolean onMove(
    @NonNull RecyclerView recyclerView,
    @NonNull RecyclerView.ViewHolder source,
    @NonNull RecyclerView.ViewHolder target
  ) {
    int sourcePos = source.getBindingAdapterPosition();
    int targetPos = target.getBindingAdapterPosition();

    androidx.constraintlayout.motion.widget.StringHelpers.w(targetPos, "item moving to position: ", "Favorites");

    // Swap the items in the list
    final FavoritesAdapter adapter = fragment.listAdapter;
    // The item is removed and reinserted rather than swapped: with [A, B, C], moving 0 to 2 gives
    // [B, C] and then [B, C, A].
    ArrayList items = adapter.items;
    ParamsDbItem fromItem = (ParamsDbItem) items.get(sourcePos);
    items.remove(sourcePos);
    items.add(targetPos, fromItem);

    // Notify the adapter of the item movement
    adapter.notifyItemMoved(sourcePos, targetPos);

    return true;
  }

  @Override
  public final void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    // ignore
  }

  @Override
  public final void onMoved(
    @NonNull RecyclerView recyclerView,
    @NonNull RecyclerView.ViewHolder draggedViewHolder,
    int fromPos,
    @NonNull RecyclerView.ViewHolder targetViewHolder,
    int toPos,
    int x,
    int y
  ) {
    androidx.constraintlayout.motion.widget.StringHelpers.w(toPos, "item moved to position: ", "Favorites");
    super.onMoved(recyclerView, draggedViewHolder, fromPos, targetViewHolder, toPos, x, y);

    // Each step overwrites this value, so after a multi-step drag it holds the last target index,
    // which clearView saves.
    targetPosition = toPos;
  }

  @Override
  public final void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
    super.onSelectedChanged(viewHolder, actionState);

    // The helper passes null when the drag ends; the row's look is restored in clearView instead.
    if (viewHolder != null) {
      final int color = fragment.appContext.isDaytime() ? R.color.white_transparent80 : R.color.black_transparent80;
      final ParamsLineHolder lineHolder = (ParamsLineHolder) viewHolder;
      lineHolder.line.setBackgroundColor(ContextCompat.getColor(fragment.context, color));
      lineHolder.line.setElevation(10);
      fragment.scrollView.setScrollingEnabled(false);
    }
  }
}
