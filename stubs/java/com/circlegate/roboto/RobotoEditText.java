/*
 * Stand-in for the outside widget library com.circlegate.roboto (not served by any registry):
 * the AppCompat widget with the Roboto typeface attributes applied by RobotoTypefaces.
 */
package com.circlegate.roboto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import androidx.appcompat.widget.AppCompatEditText;

public class RobotoEditText extends AppCompatEditText
{
	private final ArrayList<View.OnFocusChangeListener> focusListeners = new ArrayList<>();

	public RobotoEditText(Context context)
	{
		this(context, null);
	}

	public RobotoEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		RobotoTypefaces.apply(this, context, attrs);
	}

	public RobotoEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		RobotoTypefaces.apply(this, context, attrs);
	}

	/**
	 * Adds a focus listener beside the others, instead of replacing the single one.
	 */
	public void addOnFocusChangeListener(View.OnFocusChangeListener listener)
	{
		if (focusListeners.isEmpty())
			super.setOnFocusChangeListener((v, hasFocus) -> {
				for (View.OnFocusChangeListener l : new ArrayList<>(focusListeners))
					l.onFocusChange(v, hasFocus);
			});
		focusListeners.add(listener);
	}
}
