/*
 * Adapts the share dialog activity's item list to a list view, reading the list on each call so
 * the count and items follow the activity's current contents; each row shows an item's name and
 * icon.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cz.aldetor.cpsk.R;

public final class ShareItemAdapter extends BaseAdapter {
    public final ShareDialogActivity activity;

    public ShareItemAdapter(ShareDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public ShareDialogActivity.Item getItem(int position) {
        return this.activity.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public int getCount() {
        return this.activity.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextIconViewHolder holder;

        // initialization
        if (convertView == null) {
            // New rows are inflated and given a view holder as their tag; recycled rows reuse that
            // tag instead of looking up their views again.
            convertView = this.activity.getLayoutInflater().inflate(R.layout.share_dialog_item, parent, false);
            holder = new TextIconViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TextIconViewHolder) convertView.getTag();
        }

        // bind data
        final ShareDialogActivity.Item item = getItem(position);

        holder.titleView.setText(item.getName());
        holder.iconView.setImageDrawable(item.getIcon());

        return convertView;
    }
}
