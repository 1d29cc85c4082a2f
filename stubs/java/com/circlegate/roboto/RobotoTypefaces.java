/*
 * Stand-in for the outside widget library com.circlegate.roboto (not served by any registry):
 * picks the platform typeface that matches the robotoTypeface / robotoWeight / robotoVariant
 * attributes the app's layouts set (R.styleable.RobotoTextView). Only what the app calls.
 */
package com.circlegate.roboto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

public final class RobotoTypefaces
{
	private static final String[] FAMILIES = { "sans-serif", "sans-serif-condensed", "serif" };
	private static final int[] WEIGHTS = { 100, 300, 400, 500, 400, 700, 900 };

	private RobotoTypefaces()
	{
	}

	/**
	 * The typeface of a family (0 Roboto, 1 condensed, 2 slab), weight (0 thin .. 6 black) and
	 * variant (1 italic), for views made in code.
	 */
	public static Typeface obtainTypeface(Context context, int family, int weight, int variant)
	{
		Typeface base = Typeface.create(FAMILIES[Math.max(0, Math.min(family, FAMILIES.length - 1))], Typeface.NORMAL);
		return Typeface.create(base, WEIGHTS[Math.max(0, Math.min(weight, WEIGHTS.length - 1))], variant == 1);
	}

	static void apply(TextView view, Context context, AttributeSet attrs)
	{
		if (attrs == null || view.isInEditMode())
			return;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
		try
		{
			if (!a.hasValue(R.styleable.RobotoTextView_robotoTypeface) && !a.hasValue(R.styleable.RobotoTextView_robotoWeight))
				return;
			int family = a.getInt(R.styleable.RobotoTextView_robotoTypeface, 0);
			int weight = a.getInt(R.styleable.RobotoTextView_robotoWeight, 4);
			boolean italic = a.getInt(R.styleable.RobotoTextView_robotoVariant, 0) == 1;
			int style = a.getInt(R.styleable.RobotoTextView_android_textStyle, Typeface.NORMAL);
			if ((style & Typeface.BOLD) != 0 && weight < 5)
				weight = 5;
			italic |= (style & Typeface.ITALIC) != 0;
			Typeface base = Typeface.create(FAMILIES[Math.max(0, Math.min(family, FAMILIES.length - 1))], Typeface.NORMAL);
			view.setTypeface(Typeface.create(base, WEIGHTS[Math.max(0, Math.min(weight, WEIGHTS.length - 1))], italic));
		}
		finally
		{
			a.recycle();
		}
	}
}
