/*
 * Feeds a RecyclerView with ParamsDbItem rows, each shown by a ParamsDbLine inflated from
 * param_db_line. The adapter keeps its own mutable copy of the items; setItems swaps the contents
 * and refresh then tells the view to redraw. Every bound line gets the same click listener, and
 * each line is also collected in boundViews.
 */
package app.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.db.ParamsDbItem;
import cz.aldetor.cpsk.view.FavoritesProvider;
import cz.aldetor.cpsk.view.ParamsDbItemActions;
import cz.aldetor.cpsk.view.ParamsDbLine;

import java.util.ArrayList;
import com.google.common.collect.ImmutableList;


public final class FavoritesAdapter extends RecyclerView.Adapter {
    public final ArrayList items;
    public final ParamsDbItemActions holderCallback;
    public final View.OnClickListener clickListener;
    public final boolean selectable;
    /**
     * Every ParamsDbLine that has been bound at least once, without duplicates; this class never
     * removes entries from it.
     */
    public final ArrayList<View> boundViews;
    public final FavoritesProvider lineCallback;
    public FavoritesAdapter(@NonNull ImmutableList initialItems, ParamsDbItemActions holderCallback, View.OnClickListener clickListener, boolean selectable, FavoritesProvider lineCallback) {
        // Copied into a new list so that setItems can clear and refill it without touching the
        // caller's ImmutableList.
        items = new ArrayList(initialItems);
        this.holderCallback = holderCallback;
        this.clickListener = clickListener;
        this.selectable = selectable;
        boundViews = new ArrayList<>();
        this.lineCallback = lineCallback;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a ParamsLineHolder.
        ParamsLineHolder tmpHolder = (ParamsLineHolder) holder;
        Log.d("Favorites", "onBindViewHolder for position: " + position);

        tmpHolder.line.setParam((ParamsDbItem) items.get(position), true, selectable, lineCallback, holderCallback);

        ParamsDbLine line = tmpHolder.line;
        line.setOnClickListener(clickListener);
        // Added once per view; rebinds of a recycled view do not add it again.
        if (!boundViews.contains(line)) {
            boundViews.add(line);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("Favorites", "Adapter onCreateViewHolder");
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.param_db_line, parent, false);
        ParamsLineHolder holder = new ParamsLineHolder(view);
        // The layout's root view must be a ParamsDbLine, or this cast throws.
        holder.line = (ParamsDbLine) view;
        return holder;
    }

    /**
     * Refills the same list object in place and notifies nothing, so the rows on screen stay stale
     * until refresh is called.
     */
    public void setItems(@NonNull ImmutableList newItems) {
        Log.d("Favorites", "Set new items list, size: " + newItems.size());
        items.clear();
        items.addAll(newItems);
    }

    public void refresh() {
        // Notifies even when the list is empty, so rows removed by setItems are cleared.
        notifyDataSetChanged();
    }
}
