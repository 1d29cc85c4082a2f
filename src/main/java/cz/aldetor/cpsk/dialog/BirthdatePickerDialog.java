/*
 * Builds a day, month and year picker dialog for a birthdate. On recreation the starting date
 * comes from saved state, otherwise from the arguments. When the stored millis are 0 or absent it
 * defaults to thirty years before now. onSaveInstanceState writes the current picker date back
 * under the same key, so the choice survives recreation. The pickers are public because
 * BirthdatePickerClickListener reads them on OK, and it also reads passengerLine, which this class
 * never sets.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import app.adapter.TaggedAdapter;
import app.adapter.TaggedAdapter2;
import app.log.CommonUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

import eu.rekisoft.android.numberpicker.NumberPicker;

import java.lang.reflect.Field;
import org.joda.time.DateTime;


public class BirthdatePickerDialog extends b {

	public static final String titleKey = BirthdatePickerDialog.class.getName() + ".BUNDLE_TITLE";
	public static final String defValueKey = BirthdatePickerDialog.class.getName() + ".BUNDLE_DEF_VALUE";

	public NumberPicker dayPicker;
	public NumberPicker monthPicker;
	public NumberPicker yearPicker;

	public TaggedAdapter2 passengerLine;

	/**
	 * One change listener shared by all three pickers, created with this dialog and the code 9.
	 */
	public final TaggedAdapter valueChangeListener;


	public BirthdatePickerDialog() {
        super();

		this.valueChangeListener = new TaggedAdapter(this, 9);
	}



	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		TaggedAdapter listener = this.valueChangeListener;
		Bundle args = getArguments();
		// Saved state takes priority over the arguments; the title is always read from the
		// arguments, so they must be non-null.
		Bundle savedState = savedInstanceState != null ? savedInstanceState : args;

		DateTime defValue;
		// Bundle.getLong returns 0 for a missing key, so both an unset value and an exact epoch-0
		// value fall back to the default.
		if (savedState.getLong(BirthdatePickerDialog.defValueKey) == 0L) {
			DateTime now = new DateTime();
			defValue = now.minusYears(30);
		} else {
			defValue = new DateTime(savedState.getLong(BirthdatePickerDialog.defValueKey));
		}

		builder.d = args.getCharSequence(BirthdatePickerDialog.titleKey);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		builder.b(android.R.string.ok, new BirthdatePickerClickListener(this, 0));
		builder.a(android.R.string.cancel, new BirthdatePickerClickListener(this, 1));

		View view = getActivity().getLayoutInflater().inflate(R.layout.birthdate_picker_dialog, null);

		dayPicker = view.findViewById(R.id.day);

		monthPicker = view.findViewById(R.id.month);
		yearPicker = view.findViewById(R.id.year);

		NumberPicker pickerYear = yearPicker;

		DateTime now1 = new DateTime();
		// With the current year Y, the year range runs from Y minus 120 up to Y.
		pickerYear.setMinValue(now1.minusYears(120).getYear());
		yearPicker.setMaxValue(new DateTime().getYear());
		yearPicker.setValue(defValue.getYear());
		// Wrapping is off, so scrolling past the oldest year does not jump to the current one.
		yearPicker.setWrapSelectorWheel(false);


		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setDisplayedValues(new String[]{
				getString(R.string.january),
				getString(R.string.february),
				getString(R.string.march),
				getString(R.string.april),
				getString(R.string.may),
				getString(R.string.june),
				getString(R.string.july),
				getString(R.string.august),
				getString(R.string.september),
				getString(R.string.october),
				getString(R.string.november),
				getString(R.string.december)
		});
		monthPicker.setValue(defValue.getMonthOfYear());


		dayPicker.setMinValue(1);
		// The day count comes from the default date's month; for example, February of a leap year
		// allows 29.
		dayPicker.setMaxValue(defValue.dayOfMonth().getMaximumValue());
		dayPicker.setFormatter(value -> String.valueOf(value));
		dayPicker.setValue(defValue.getDayOfMonth());



        //A really hacky way of preventing the wrongly formatted EditText
        try {
            // Reads NumberPicker's declared field d by reflection, casts it to EditText and
            // replaces its filters with an empty array. Any failure, such as a missing field or a
            // wrong type, is reported, and the dialog is still built.
            Field f = NumberPicker.class.getDeclaredField("d");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(dayPicker);
            inputText.setFilters(new InputFilter[0]);
        } catch (Exception e) {
            CommonUtils.reportErrorWithCause(this.getClass().getPackage().getName()+".o", "Exception while hacking date inputFilter", e);
        }


		// Listeners are attached only after every initial min, max and value has been set.
		yearPicker.setOnValueChangedListener(listener);
		monthPicker.setOnValueChangedListener(listener);
		dayPicker.setOnValueChangedListener(listener);
		int margin = getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal_large);
		builder.m = view;
		builder.n = true;
		builder.o = margin;
		builder.p = margin;

		return builder;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the chosen date as epoch millis under defValueKey, which build reads back from
		// savedInstanceState.
		outState.putLong(defValueKey, new DateTime(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue(), 0, 0).getMillis());
	}
}
