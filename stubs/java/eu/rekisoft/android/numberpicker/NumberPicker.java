/*
 * Stand-in for the outside widget library eu.rekisoft.android.numberpicker (not served by any
 * registry): a value between min and max shown as text, with "-" and "+" buttons stepping it.
 * Only the members the app calls.
 */
package eu.rekisoft.android.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout
{
	public interface OnValueChangeListener
	{
		void onPickerChanged(NumberPicker picker);
	}

	public interface Formatter
	{
		String format(int value);
	}

	/** The text field showing the current value (read by the app's dialogs). */
	public final EditText d;
	private final Button decrement;
	private final Button increment;
	private int minValue;
	private int maxValue;
	private int value;
	private boolean wrapSelectorWheel = true;
	private String[] displayedValues;
	private Formatter formatter;
	private OnValueChangeListener listener;

	public NumberPicker(Context context)
	{
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		increment = new Button(context);
		increment.setText("+");
		d = new EditText(context);
		d.setGravity(Gravity.CENTER);
		d.setFocusable(false);
		decrement = new Button(context);
		decrement.setText("-");
		increment.setId(app.picker.NumberPickerIds.np__increment);
		decrement.setId(app.picker.NumberPickerIds.np__decrement);
		addView(increment);
		addView(d);
		addView(decrement);
		increment.setOnClickListener(v -> step(true));
		decrement.setOnClickListener(v -> step(false));
		updateText();
	}

	/** Steps the value one up (increment) or down, wrapping or stopping at the ends. */
	public void step(boolean increment)
	{
		int next = value + (increment ? 1 : -1);
		if (next > maxValue)
			next = wrapSelectorWheel ? minValue : maxValue;
		else if (next < minValue)
			next = wrapSelectorWheel ? maxValue : minValue;
		if (next != value)
		{
			value = next;
			updateText();
			if (listener != null)
				listener.onPickerChanged(this);
		}
	}

	private void updateText()
	{
		if (displayedValues != null && value - minValue >= 0 && value - minValue < displayedValues.length)
			d.setText(displayedValues[value - minValue]);
		else if (formatter != null)
			d.setText(formatter.format(value));
		else
			d.setText(String.valueOf(value));
	}

	private final Runnable repeatStep = new Runnable()
	{
		@Override
		public void run()
		{
			step(repeatIncrement);
			postDelayed(this, 300);
		}
	};
	private boolean repeatIncrement;

	/** Stops the repeated stepping started by l. */
	public void h()
	{
		removeCallbacks(repeatStep);
	}

	/** Starts stepping the value up (increment) or down after delayMillis, repeating until h. */
	public void l(long delayMillis, boolean increment)
	{
		h();
		repeatIncrement = increment;
		postDelayed(repeatStep, delayMillis);
	}

	/** Hides the soft keyboard opened for the text field. */
	public void r()
	{
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive(d))
		{
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/** The value a typed text stands for: its displayed value's position, else the number; min if neither. */
	public int f(String text)
	{
		if (displayedValues != null)
		{
			for (int i = 0; i < displayedValues.length; i++)
			{
				if (displayedValues[i].equalsIgnoreCase(text.trim()))
				{
					return minValue + i;
				}
			}
		}
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return minValue;
		}
	}

	/** Sets the value (wrapped or clamped to the range) and tells the listener if notify is set. */
	public void o(int newValue, boolean notify)
	{
		int next = wrapSelectorWheel && newValue > maxValue ? minValue
				: wrapSelectorWheel && newValue < minValue ? maxValue : Math.max(minValue, Math.min(maxValue, newValue));
		if (next == value)
		{
			return;
		}
		value = next;
		updateText();
		if (notify && listener != null)
		{
			listener.onPickerChanged(this);
		}
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = Math.max(minValue, Math.min(maxValue, value));
		updateText();
	}

	public void setMinValue(int minValue)
	{
		this.minValue = minValue;
		if (maxValue < minValue)
			maxValue = minValue;
		setValue(value);
	}

	public int getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(int maxValue)
	{
		this.maxValue = maxValue;
		if (minValue > maxValue)
			minValue = maxValue;
		setValue(value);
	}

	public void setWrapSelectorWheel(boolean wrapSelectorWheel)
	{
		this.wrapSelectorWheel = wrapSelectorWheel;
	}

	public void setDisplayedValues(String[] displayedValues)
	{
		this.displayedValues = displayedValues;
		updateText();
	}

	public void setFormatter(Formatter formatter)
	{
		this.formatter = formatter;
		updateText();
	}

	public void setOnValueChangedListener(OnValueChangeListener listener)
	{
		this.listener = listener;
	}
}
