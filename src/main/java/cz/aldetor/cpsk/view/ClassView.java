/*
 * Table row holding a single text cell, bound in onFinishInflate and filled through setText.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

public class ClassView extends TableRow {
    public TextView textView;
    public ClassView(Context context) {
        super(context);
    }

    public ClassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        textView = (TextView)findViewById(R.id.tv_class);
    }

    /**
     * light true switches to the text_secondary_light color; false leaves whatever color the
     * TextView already has.
     */
    public void setText(CharSequence value, boolean light) {
        if (light) {
            textView.setTextColor(getResources().getColor(R.color.text_secondary_light));
        }
        textView.setText(value);
    }
}
