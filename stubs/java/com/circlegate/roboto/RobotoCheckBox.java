/*
 * Stand-in for the outside widget library com.circlegate.roboto (not served by any registry):
 * the AppCompat widget with the Roboto typeface attributes applied by RobotoTypefaces.
 */
package com.circlegate.roboto;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class RobotoCheckBox extends AppCompatCheckBox
{
	public RobotoCheckBox(Context context)
	{
		this(context, null);
	}

	public RobotoCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		RobotoTypefaces.apply(this, context, attrs);
	}

	public RobotoCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		RobotoTypefaces.apply(this, context, attrs);
	}
}
