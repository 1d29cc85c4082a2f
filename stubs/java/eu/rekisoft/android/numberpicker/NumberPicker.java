/*
 * Stand-in for the outside widget library eu.rekisoft.android.numberpicker (not served by any
 * registry): a value between min and max shown as text, with "-" and "+" buttons stepping it.
 * Only the members the app calls.
 */
package eu.rekisoft.android.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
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
		addView(increment);
		addView(d);
		addView(decrement);
		increment.setOnClickListener(v -> step(1));
		decrement.setOnClickListener(v -> step(-1));
		updateText();
	}

	private void step(int delta)
	{
		int next = value + delta;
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
