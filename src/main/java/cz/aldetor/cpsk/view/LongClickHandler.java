/*
 * Handles long presses for two kinds of target view, picked at construction. Kind 0 treats the
 * target as an action button and shows its menu title in a short toast. Any other kind treats the
 * target as a number picker and drives it in the direction of the pressed arrow.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.NumberPickerIds;

import cz.aldetor.cpsk.R;

import eu.rekisoft.android.numberpicker.NumberPicker;

public final class LongClickHandler implements android.view.View.OnLongClickListener {
    public final int kind;
    public final View target;

    public LongClickHandler(int kind, View target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
        case 0: {
            // show the action button title in a custom toast
            Context context = v.getContext();
            ActionButton button = (ActionButton) target;
            CharSequence title = ActionButton.getMenuItem(button).getTitle();
            View rootView = button.getRootView();
            Toast toast;
            // The custom toast layout is tried first; any exception while building it falls back
            // to a plain text toast with the same title and short duration.
            try {
                toast = new Toast(context);
                View toastView = ((LayoutInflater) context.getSystemService("layout_inflater"))
                        .inflate(R.layout.toast_layout, (ViewGroup) rootView.findViewById(R.id.layout_toast));
                ((TextView) toastView.findViewById(R.id.tv_toast_message)).setText(title);
                toast.setView(toastView);
                toast.setDuration(0);
            } catch (Exception e) {
                toast = Toast.makeText(context, title, 0);
            }
            toast.show();
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
        default: {
            NumberPicker picker = (NumberPicker) target;
            picker.h();
            picker.d.clearFocus();
            // Only the increment button passes true; any other view passes false.
            if (v.getId() == NumberPickerIds.np__increment) {
                picker.l(0L, true);
            } else {
                picker.l(0L, false);
            }
            return true;
        }
        }
    }
}
