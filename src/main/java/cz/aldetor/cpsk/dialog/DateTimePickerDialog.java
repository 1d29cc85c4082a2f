/*
 * Picks a date, an hour and a five-minute step, plus an arrival or departure choice, and reports
 * them as a fragment result under "KEY_DATETIME_PICKER_DIALOG". newInstance packs the arguments,
 * and build reads the default from saved state or from those arguments. The date picker holds a
 * day offset from today's midnight shifted by 350, and the minute picker holds minutes divided by
 * 5. onSaveInstanceState writes the current choice under the same keys, so a rebuilt dialog starts
 * from it. The Cancel button and onCancel both send a cancelled result carrying EPOCH.
 */
package cz.aldetor.cpsk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.adapter.TaggedDelegate;
import app.concurrent.TaskRunnable;
import app.ui.TimeFormats;
import app.log.CommonUtils;
import app.log.TimeConstants;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.common.MultiCallback;

import eu.rekisoft.android.numberpicker.NumberPicker;

import java.lang.reflect.Field;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class DateTimePickerDialog extends eu.inmite.android.lib.dialogs.b {

  public static final String ARG_TITLE =
      DateTimePickerDialog.class.getName() + ".BUNDLE_TITLE";
  public static final String ARG_DEF_VALUE =
      DateTimePickerDialog.class.getName() + ".BUNDLE_DEF_VALUE";
  public static final String ARG_IS_DEP = DateTimePickerDialog.class.getName() + ".BUNDLE_IS_DEP";
  public static final String ARG_SHOW_ARR_DEP_SWITCH =
      DateTimePickerDialog.class.getName() + ".BUNDLE_SHOW_ARR_DEP_SWITCH";

  /**
   * Range 0..700, where 350 stands for the day held in dateTimeModel.
   */
  public NumberPicker datePicker;
  public NumberPicker hourPicker, minutePicker;
  public TextView dateText, timeText;
  public Button plusDateButton, minusDateButton;
  public Button plusHourButton, minusHourButton;
  public Button plusFiveMinutesButton, minusFiveMinutesButton;
  public RadioGroup arrDepGroup;
  public RadioButton departureButton;
  /**
   * Created in build; sendResult removes dateRunnable and timeRunnable from it, so build must run
   * before any result is sent.
   */
  public Handler handler;
  public TaskRunnable dateRunnable;
  public Runnable timeRunnable;
  public Context context;
  /**
   * Midnight of the day build ran; every date picker value is an offset from it.
   */
  public DateMidnight dateTimeModel;
  public AccessibilityManager accessibilityManager;
  public boolean changed = false;

  /**
   * Static factory method for building the dialog.
   *
   * @param title dialog title.
   * @param defValue default value of datepicker.
   * @param isDep if the isDep or isArr button should be checked
   * @return the new dialog.
   */
  public static DateTimePickerDialog newInstance(String title, DateTime defValue, boolean isDep) {
    Bundle args = new Bundle();
    args.putCharSequence(ARG_TITLE, title);
    // A null default is stored as 0. build treats 0 as having no default and constructs DateTime
    // without arguments, so a real value of exactly 0 ms cannot be passed.
    long defValueMillis = 0;
    if (defValue != null) {
      defValueMillis = defValue.getMillis();
    }
    args.putLong(ARG_DEF_VALUE, defValueMillis);
    args.putBoolean(ARG_IS_DEP, isDep);
    // The factory always asks for the arrival/departure switch; build hides the group only when
    // this flag is false.
    args.putBoolean(ARG_SHOW_ARR_DEP_SWITCH, true);
    DateTimePickerDialog datePickerDialog = new DateTimePickerDialog();
    datePickerDialog.setArguments(args);
    return datePickerDialog;
  }

  public final DateTime getSelectedDateTime() {
    // Picker value 350 means offset 0 over the range 0..700. For example, value 352 is two days
    // after the model date.
    int dateMonthsFromNow = datePicker.getValue()-350;
    DateMidnight date = dateTimeModel.plusDays(dateMonthsFromNow);
    int hourOfDay = hourPicker.getValue();
    // The picker holds 0..11, so value 7 gives 35 minutes.
    int minuteOfHour = minutePicker.getValue() * 5;
    // Seconds and milliseconds are zero, and this constructor uses the default time zone.
    return new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), hourOfDay, minuteOfHour, 0, 0);
  }

  public final void sendResult(boolean cancelled, DateTime dateTimePicked, boolean isDep) {
    // Pending runnables are removed first, so none of them fires after the result has been sent.
    handler.removeCallbacks(dateRunnable);
    handler.removeCallbacks(timeRunnable);
    Bundle result = new Bundle();
    result.putBoolean("RESULT_BUNDLE_CANCELLED", cancelled);
    result.putLong("RESULT_BUNDLE_DATETIME_MILLIS", dateTimePicked.getMillis());
    result.putBoolean("RESULT_BUNDLE_DEPARTURE", isDep);
    // When the fragment is detached from its activity, the result is dropped and nothing is
    // delivered.
    if (getActivity() != null) {
      this.getActivity().getSupportFragmentManager().setFragmentResult("KEY_DATETIME_PICKER_DIALOG", result);
    }
  }

  @Override
  public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle state) {
    context = getActivity().getBaseContext();
    Bundle args = getArguments();
    handler = new Handler();

    // After recreation, the bundle saved in onSaveInstanceState supplies the default and isDep;
    // the title and the switch flag always come from the arguments.
    if (state == null) {
      state = args;
    }
    DateTime origDefValue;
    long defValue = state.getLong(ARG_DEF_VALUE);
    // A value of 0 means no default, so the current time is used.
    if (defValue == 0) {
      origDefValue = new DateTime();
    } else {
      origDefValue = new DateTime(state.getLong(ARG_DEF_VALUE));
    }

    builder.d = args.getCharSequence(ARG_TITLE);

    builder.t = CustomApplication.getTextPrimaryColor();
    builder.r = CustomApplication.getDialogBackgroundColor();
    builder.s = CustomApplication.getDialogButtonColor();

    // Buttons OK and Cancel
    final long finalDefValue = defValue;
    // After recreation, finalDefValue is the saved selection, not the value first passed to
    // newInstance.
    builder.b(android.R.string.ok, new SubmitClickListener(this, finalDefValue));
    builder.a(android.R.string.cancel, v -> {
      // Cancel reports cancelled=true with EPOCH and departure true, whatever the pickers show.
      sendResult(true, TimeConstants.EPOCH, true);
      dismiss();
    });

    // Custom layout
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View content = inflater.inflate(R.layout.date_time_picker_dialog, null);
    arrDepGroup = (RadioGroup) content.findViewById(R.id.rg_arr_dep);
    departureButton = (RadioButton) content.findViewById(R.id.rb_departure);
    datePicker = (NumberPicker) content.findViewById(R.id.date);
    hourPicker = (NumberPicker) content.findViewById(R.id.hour);
    minutePicker = (NumberPicker) content.findViewById(R.id.minute);
    dateText = (TextView) content.findViewById(R.id.tv_date);
    timeText = (TextView) content.findViewById(R.id.tv_time);
    plusDateButton = (Button) content.findViewById(R.id.btn_plus_date);
    minusDateButton = (Button) content.findViewById(R.id.btn_minus_date);
    plusHourButton = (Button) content.findViewById(R.id.btn_plus_hour);
    minusHourButton = (Button) content.findViewById(R.id.btn_minus_hour);
    plusFiveMinutesButton = (Button) content.findViewById(R.id.btn_plus_five_minutes);
    minusFiveMinutesButton = (Button) content.findViewById(R.id.btn_minus_five_minutes);

    boolean isDep = state.getBoolean(ARG_IS_DEP);
    arrDepGroup.check(isDep? R.id.rb_departure : R.id.rb_arrival);
    if (!args.getBoolean(ARG_SHOW_ARR_DEP_SWITCH)) {
      arrDepGroup.setVisibility(View.GONE);
    }

    dateTimeModel = new DateMidnight();
    datePicker.setMinValue(0);
    datePicker.setMaxValue(700);
    // Each value is shown as a date, so 351 shows tomorrow and 349 yesterday.
    datePicker.setFormatter(value -> TimeFormats.formatDayAndDate(context, dateTimeModel.plusDays(value - 350), false, true, false));
    // The date picker holds the difference between the model date and the default date, shifted by 350
    datePicker.setValue(Days.daysBetween(dateTimeModel, origDefValue).getDays() + 350);

    // Without wrapping, scrolling stops at the range ends instead of jumping from 700 back to 0.
    datePicker.setWrapSelectorWheel(false);
    try {
      // Reads the picker's private field "d" by reflection as its EditText and clears that field's
      // input filters; any failure is reported and the picker keeps its filters.
      Field f = NumberPicker.class.getDeclaredField("d");
      f.setAccessible(true);
      EditText inputText = (EditText) f.get(datePicker);
      inputText.setFilters(new InputFilter[0]);
    } catch (Exception e) {
      CommonUtils.reportErrorWithCause(
          "cz.aldetor.cpsk.dialog.j0",
          "Exception while hacking date inputFilter",
          e);
    }
    hourPicker.setMinValue(0);
    hourPicker.setMaxValue(23);
    hourPicker.setValue(origDefValue.getHourOfDay());
    minutePicker.setMinValue(0);
    minutePicker.setMaxValue(11);
    minutePicker.setFormatter(value -> String.format("%02d", value * 5));
    // Minutes round down to a five-minute step, so 47 becomes value 9, shown as 45.
    minutePicker.setValue(origDefValue.getMinuteOfHour() / 5);
    try {
      Field f = NumberPicker.class.getDeclaredField("d");
      f.setAccessible(true);
      EditText inputText = (EditText) f.get(minutePicker);
      inputText.setFilters(new InputFilter[0]);
    } catch (Exception e) {
      CommonUtils.reportErrorWithCause(
          "cz.aldetor.cpsk.dialog.j0",
          "Exception while hacking minute inputFilter",
          e);
    }
    // The listeners are field initializers, so they are already set when build registers them.
    datePicker.setOnValueChangedListener(dateChangedListener);
    hourPicker.setOnValueChangedListener(hourMinuteChangedListener);
    minutePicker.setOnValueChangedListener(hourMinuteChangedListener);

    // Codes 0 to 5 select plus or minus for the date, the hour and five minutes.
    plusDateButton.setOnClickListener(new CheckToggleClickListener(this, 0));
    minusDateButton.setOnClickListener(new CheckToggleClickListener(this, 1));
    plusHourButton.setOnClickListener(new CheckToggleClickListener(this, 2));
    minusHourButton.setOnClickListener(new CheckToggleClickListener(this, 3));
    plusFiveMinutesButton.setOnClickListener(new CheckToggleClickListener(this, 4));
    minusFiveMinutesButton.setOnClickListener(new CheckToggleClickListener(this, 5));

    // The labels show the initial choice; the time has an unpadded hour and padded minutes, as in
    // 9:05.
    dateText.setText(TimeFormats.formatDayAndDate(context, dateTimeModel.plusDays(datePicker.getValue()-350), true, true, false));
    timeText.setText(hourPicker.getValue() + ":" + String.format("%02d", minutePicker.getValue() * 5));
    dateText.setOnClickListener(null);
    timeText.setOnClickListener(null);

    // Both labels get delegates for accessibility services.
    ViewCompat.setAccessibilityDelegate(dateText, new NonClickableDelegate());
    ViewCompat.setAccessibilityDelegate(timeText, new NonClickableAccessibilityDelegate());

    accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

    int vertPadding = getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal_large);

    builder.m = content;
    builder.n = true;
    builder.o = vertPadding;
    builder.p = vertPadding;

    return builder;
  }

  /**
   * Codes 8 and 9 choose the date handler and the shared hour and minute handler.
   */
  public final MultiCallback dateChangedListener = new MultiCallback(this, 8);
  public final TaggedDelegate hourMinuteChangedListener = new TaggedDelegate(this, 9);

  @Override
  public final void onCancel(DialogInterface arg0) {
    super.onCancel(arg0);
    // A dialog cancelled without a button press, as by back, reports the same cancelled result as
    // the Cancel button.
    sendResult(true, TimeConstants.EPOCH, true);
  }

  @Override
  public final void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Stores the current picker choice, not the original default, so build restores what the user
    // had set.
    bundle.putLong(ARG_DEF_VALUE, getSelectedDateTime().getMillis());
    bundle.putBoolean(ARG_IS_DEP, departureButton.isChecked());
  }
}
