/*
 * Stand-in for the unserved styled-dialogs library (eu.inmite.android.lib.dialogs); written from
 * the callers, which use it under this name.
 */
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Builder of a styled dialog's content, handed to b.build: a title, a message, a custom view and
 * up to three buttons, with the colours given as colour resource ids (0 keeps the default).
 */
public class a_2
{
	/** The context the dialog is built in. */
	public final Context a;
	/** Title. */
	public CharSequence d;
	/** Buttons stacked one under another instead of side by side. */
	public boolean e;
	/** Neutral button text and listener. */
	public CharSequence j;
	public View.OnClickListener k;
	/** Message. */
	public CharSequence l;
	/** Custom view; with n set, o and p are its top and bottom padding in pixels. */
	public View m;
	public boolean n;
	public int o;
	public int p;
	/** Colour resources: r background, s buttons, t title, u message. */
	public int r;
	public int s;
	public int t;
	public int u;

	private CharSequence positiveText;
	private View.OnClickListener positiveListener;
	private CharSequence negativeText;
	private View.OnClickListener negativeListener;

	public a_2(Context context)
	{
		this.a = context;
	}

	/** Negative button. */
	public final a_2 a(int textId, View.OnClickListener listener)
	{
		negativeText = a.getText(textId);
		negativeListener = listener;
		return this;
	}

	/** Positive button. */
	public final a_2 b(int textId, View.OnClickListener listener)
	{
		positiveText = a.getText(textId);
		positiveListener = listener;
		return this;
	}

	/** Negative and positive buttons with a given text. */
	public final a_2 a(CharSequence text, View.OnClickListener listener)
	{
		negativeText = text;
		negativeListener = listener;
		return this;
	}

	public final a_2 b(CharSequence text, View.OnClickListener listener)
	{
		positiveText = text;
		positiveListener = listener;
		return this;
	}

	/** Title from a string resource. */
	public final a_2 c(int titleId)
	{
		d = a.getText(titleId);
		return this;
	}

	/** Custom view. */
	public final a_2 d(View view)
	{
		m = view;
		return this;
	}

	private int color(int colorRes, int fallback)
	{
		return colorRes != 0 ? ContextCompat.getColor(a, colorRes) : fallback;
	}

	private int dp(int value)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, a.getResources().getDisplayMetrics());
	}

	/** Makes the dialog's view from what was set. */
	final View create()
	{
		int padding = dp(24);
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(color(r, 0xFFFFFFFF));
		root.setPadding(0, padding / 2, 0, padding / 4);

		if (!TextUtils.isEmpty(d))
		{
			TextView title = new TextView(a);
			title.setText(d);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			title.setTextColor(color(t, 0xFF212121));
			title.setPadding(padding, padding / 2, padding, padding / 2);
			root.addView(title);
		}

		LinearLayout content = new LinearLayout(a);
		content.setOrientation(LinearLayout.VERTICAL);
		if (!TextUtils.isEmpty(l))
		{
			TextView message = new TextView(a);
			message.setText(l);
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			message.setTextColor(color(u, 0xFF424242));
			message.setPadding(padding, padding / 4, padding, padding / 2);
			content.addView(message);
		}
		if (m != null)
		{
			if (m.getParent() instanceof ViewGroup)
			{
				((ViewGroup) m.getParent()).removeView(m);
			}
			if (n)
			{
				m.setPadding(m.getPaddingLeft(), o, m.getPaddingRight(), p);
			}
			content.addView(m, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ScrollView scroll = new ScrollView(a);
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		if (negativeText != null || j != null || positiveText != null)
		{
			LinearLayout buttons = new LinearLayout(a);
			buttons.setOrientation(e ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			buttons.setGravity(e ? Gravity.END : Gravity.END | Gravity.CENTER_VERTICAL);
			buttons.setPadding(padding / 3, 0, padding / 3, 0);
			// Stacked buttons read top-down from the positive one; side by side, the positive one
			// stands at the right.
			if (e)
			{
				addButton(buttons, positiveText, positiveListener);
				addButton(buttons, j, k);
				addButton(buttons, negativeText, negativeListener);
			}
			else
			{
				addButton(buttons, j, k);
				addButton(buttons, negativeText, negativeListener);
				addButton(buttons, positiveText, positiveListener);
			}
			root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return root;
	}

	private void addButton(LinearLayout parent, CharSequence text, View.OnClickListener listener)
	{
		if (text == null)
		{
			return;
		}
		Button button = new Button(a, null, android.R.attr.borderlessButtonStyle);
		button.setText(text);
		button.setAllCaps(true);
		button.setTextColor(ColorStateList.valueOf(color(s, 0xFF00796B)));
		button.setOnClickListener(listener);
		parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
