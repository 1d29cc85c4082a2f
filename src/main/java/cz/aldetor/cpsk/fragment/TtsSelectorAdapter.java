/*
 * Lists timetables for TtsSelectorFragment, mixing divider rows with timetable rows taken from the
 * fragment's ttItems. Timetable rows use a cached TextViewHolder. Each row shows the localized
 * name, an icon for the timetable type in a light or dark variant, and a marker when it matches
 * the fragment's lastTtId. Only timetable rows can be clicked.
 */
package cz.aldetor.cpsk.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import app.container.BaseTaskHost;
import app.util3.AppUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;

public final class TtsSelectorAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final TtsSelectorFragment fragment;

    public TtsSelectorAdapter(TtsSelectorFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(activity);
    }//TtsSelectorAdapter

    @Override
    public final int getCount() {
        // Reads the fragment's list on every call, so changes there show up on the next refresh.
        return fragment.ttItems.size();
    }

    @Override
    public final ListItem getItem(int position) {
        return (ListItem) fragment.ttItems.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        // Item types must stay below this count. The codes 0 and 1 fit the value 2.
        return ListItem.TYPES_COUNT;
    }

    @Override
    public final int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    @Override
    public final boolean isEnabled(int position) {
        // Separators return false, so they cannot be clicked.
        return getItem(position).getItemType() == ListItem.TYPE_TT;
    }

    @Override
    public final View getView(int position, View v, ViewGroup parent) {
        ListItem item = getItem(position);

        // separator line
        if (item.getItemType() == ListItem.TYPE_SEPARATOR) {
            // Dividers carry no data, so a recycled divider is returned unchanged.
            if (v == null)
                v = inflater.inflate(R.layout.divider_hor_thin, parent, false);
            return v;
        }//if separator

        TextViewHolder holder;

        // A new view gets its holder as a tag, and a recycled one hands back the holder stored
        // earlier.
        if (v == null) {
            v = inflater.inflate(R.layout.tts_list_item, parent, false);
            holder = new TextViewHolder(v);
            v.setTag(holder);
        } else {
            holder = ((TextViewHolder) v.getTag());
        }

        TtsSelectorFragment.ItemTt ttItem = (TtsSelectorFragment.ItemTt) item;
        CppDataFileClasses.CppTtInfo tti = ttItem.ttInfo;

        String ttName = tti.getLocalizedName(this.fragment.getActivity().getBaseContext());

        // Section 0 timetables with a valid location bound get the my-location label after a
        // space.
        if (ttItem.ttSection == 0 && tti.getLocBound().isValid()) {
            holder.textView.setText(new StringBuilder(ttName).append(" ").append(fragment.getString(R.string.tt_selector_my_loc)).toString());
        } else {
            holder.textView.setText(ttName);
        }

        Object iconRes;

        switch (tti.getType()) {
            case 1:
                // The icon picks its light or dark variant by the current daytime state.
                iconRes = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_train_light : R.drawable.ic_timetable_train_dark;
                break;

            case 2:
                iconRes = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_bus_light : R.drawable.ic_timetable_bus_dark;
                break;

            case 3:
                iconRes = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_trainbus_light : R.drawable.ic_timetable_trainbus_dark;
                break;

            case 4:
                iconRes = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_mhd_light : R.drawable.ic_timetable_mhd_dark;
                break;

            case 5:
                iconRes = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_all_light : R.drawable.ic_timetable_all_dark;
                break;

            default:
                // Unknown types fall back to the bus icon.
                iconRes = BaseTaskHost.instance.isDaytime() ? R.drawable.ic_timetable_bus_light : R.drawable.ic_timetable_bus_dark;
                break;
        }

        // Ids are compared ignoring case. The match gets the last-used icon on the right and the
        // secondary text color, while other rows use the color from the fragment's typedValue.
        if (AppUtils.equalsIgnoreCaseSafe(tti.getId(), this.fragment.lastTtId)) {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(((Integer) iconRes).intValue(), 0, R.drawable.ic_last, 0);
            holder.textView.setTextColor(fragment.getResources().getColor(R.color.text_secondary_light));
        } else {
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(((Integer) iconRes).intValue(), 0, 0, 0);
            holder.textView.setTextColor(fragment.getResources().getColor(fragment.typedValue.resourceId));
        }

        return v;
    }//getView
}//class TtsSelectorAdapter
