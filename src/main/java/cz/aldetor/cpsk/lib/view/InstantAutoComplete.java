/*
 * Auto-complete text field that offers suggestions with no minimum typed length. enoughToFilter
 * always returns true, and gaining focus starts filtering on the current text, so suggestions can
 * come up before anything is typed. Filtering is skipped while no adapter is set. Each constructor
 * installs the same click listener, and while the suggestion popup is showing, the soft keyboard
 * is hidden on pre-IME key events.
 */
package cz.aldetor.cpsk.lib.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.datepicker.ViewClickListener;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * AutoCompleteTextView that shows dropdown list immediately when user clicks it.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    /* contructors */
    public InstantAutoComplete(Context context) {
        super(context);
        // Every constructor registers the same listener, so the field behaves the same whether it
        // is created in code or inflated.
        setOnClickListener(new ViewClickListener(this, 14));
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new ViewClickListener(this, 14));
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(new ViewClickListener(this, 14));
    }

    @Override
    public final void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getAdapter() != null) {
            // Key code 0 is passed because filtering here is triggered by focus, not by a key.
            performFiltering(getText(), 0);
        }
    }

    @Override
    public final boolean enoughToFilter() {
        // Returning true lets even empty text pass the filtering threshold.
        return true;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnSizeChangeListener(Tag listener) {
    }

    @Override
    public final void performFiltering(final CharSequence text, final int keyCode) {
        // The inherited filtering works through the adapter, so without one there is nothing to
        // filter.
        if (getAdapter() == null) {
            return;
        }
        super.performFiltering(text, keyCode);
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The keyboard is hidden first, then the event still goes to the default handling.
        if (isPopupShowing()) {
            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
