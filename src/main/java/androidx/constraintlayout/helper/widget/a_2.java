package androidx.constraintlayout.helper.widget;

import android.view.accessibility.AccessibilityEvent;

import app.adapter.TaggedDelegate;
import cz.aldetor.cpsk.dialog.DateTimePickerDialog;

/**
 * The app's own deferred actions under one name (the name is the app's, not the ConstraintLayout
 * library's); [kind] selects the action run on [target]. Kind 12 announces and shows the time
 * picked in a DateTimePickerDialog, as TaskRunnable kind 17 does for its date.
 */
public final class a_2 implements Runnable
{
	public final Object target;
	public final int kind;

	public a_2(Object target, int kind)
	{
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 12:
			{
				DateTimePickerDialog dialog = (DateTimePickerDialog) ((TaggedDelegate) target).target;
				String text = dialog.hourPicker.getValue() + ":" + (dialog.minutePicker.getValue() * 5);
				AccessibilityEvent event = AccessibilityEvent.obtain();
				event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
				event.getText().add(text);
				// The announcement needs an accessibility manager; the time text is updated either way.
				if (dialog.accessibilityManager != null)
				{
					dialog.accessibilityManager.sendAccessibilityEvent(event);
				}
				dialog.timeText.setText(text);
				return;
			}
			default:
				return;
		}
	}
}
