/*
 * Holds one RecyclerView row; FavoritesAdapter.onCreateViewHolder fills in line right after
 * construction.
 */
package app.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.aldetor.cpsk.view.ParamsDbLine;

public final class ParamsLineHolder extends RecyclerView.ViewHolder {
    public ParamsDbLine line;

    public ParamsLineHolder(View itemView) {
        super(itemView);
    }
}
