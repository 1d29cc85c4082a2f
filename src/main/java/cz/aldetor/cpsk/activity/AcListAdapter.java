package cz.aldetor.cpsk.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.lib.view.CustomListView;

import java.util.List;

/**
 * The suggestion list of AcActivity. Its rows are the activity's items (AcActivity swaps in a new
 * list right after addItems), one per AcItem with its icon, name and type with region, then one
 * message row after a failed online search, or while the list is empty when showEmpty is set.
 */
public final class AcListAdapter extends BaseAdapter {
    public final AcActivity activity;
    public final LayoutInflater inflater;
    /** Whether an empty list shows the message row. */
    public boolean showEmpty = true;
    public boolean errorShown;

    public AcListAdapter(AcActivity activity, CustomListView listView) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(listView.getContext());
    }

    /**
     * Told of the items appended to the activity's list; clears a shown error.
     */
    public final void addItems(List items) {
        errorShown = false;
        notifyDataSetChanged();
    }

    public final void showError(boolean error) {
        errorShown = error;
        notifyDataSetChanged();
    }

    private boolean hasMessageRow() {
        return errorShown || (showEmpty && activity.items.isEmpty());
    }

    @Override
    public final int getCount() {
        return activity.items.size() + (hasMessageRow() ? 1 : 0);
    }

    @Override
    public final Object getItem(int position) {
        return position < activity.items.size() ? activity.items.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return position < activity.items.size() ? 0 : 1;
    }

    @Override
    public final boolean isEnabled(int position) {
        // The message row cannot be clicked.
        return position < activity.items.size();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (position >= activity.items.size()) {
            TextView message = (TextView) (convertView != null ? convertView
                    : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
            message.setText(errorShown ? R.string.err_connection_error_communication : R.string.loading);
            return message;
        }
        View v = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        AcActivity.AcItem item = (AcActivity.AcItem) getItem(position);
        TextView nameView = (TextView) v.findViewById(android.R.id.text1);
        TextView descView = (TextView) v.findViewById(android.R.id.text2);
        nameView.setText(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(item.name));
        // Saved places carry their own icon id; suggestions get theirs from the image id.
        int iconId = AcActivity.AcItem.getIconId(item);
        nameView.setCompoundDrawablesWithIntrinsicBounds(
                iconId > 0 ? AcActivity.getIconResource(iconId) : activity.iconForItem(item), 0, 0, 0);
        String desc = AcActivity.AcItem.getType(item);
        String region = AcActivity.AcItem.getRegion(item);
        if (region != null && !region.isEmpty()) {
            desc = desc == null || desc.isEmpty() ? region : desc + ", " + region;
        }
        descView.setText(desc);
        descView.setVisibility(desc == null || desc.isEmpty() ? View.GONE : View.VISIBLE);
        return v;
    }
}
