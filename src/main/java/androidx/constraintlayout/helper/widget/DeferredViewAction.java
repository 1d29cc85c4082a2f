package androidx.constraintlayout.helper.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import app.adapter.TaggedDelegate;
import cz.aldetor.cpsk.dialog.DateTimePickerDialog;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;
import cz.aldetor.cpsk.ids.ideska.view.IdeskaTicketDetailView;
import cz.aldetor.cpsk.ids.idpk.view.IdpkTicketDetailView;
import cz.aldetor.cpsk.ids.idzk.view.IdzkTicketDetailView;

/**
 * The app's own deferred actions under one name (the name is the app's, not the ConstraintLayout
 * library's); [kind] selects the action run on [target]. Kind 12 announces and shows the time
 * picked in a DateTimePickerDialog, as TaskRunnable kind 17 does for its date. Kind 19 rebuilds a
 * DukTicketDetailView for its new size (setData again, with the QR code and listeners). Kinds 20, 23
 * and 29 start the sliding of the app time line of an ID-ESKA, IDPK and IDZK ticket, once the line
 * is laid out, as IdsOkTicketDetailView slides its own.
 */
public final class DeferredViewAction implements Runnable
{
	public final Object target;
	public final int kind;

	public DeferredViewAction(Object target, int kind)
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
				String text = dialog.hourPicker.getValue() + ":" + (dialog.minutePicker.getValue() * 5 < 10 ? "0" : "") + (dialog.minutePicker.getValue() * 5);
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
			case 19:
			{
				DukTicketDetailView view = (DukTicketDetailView) target;
				view.setData(view.ticket, view.displayedChild, view.clickListener);
				return;
			}
			case 20:
				((IdeskaTicketDetailView) target).blinkAnimator = slide(((IdeskaTicketDetailView) target).appTime);
				return;
			case 23:
				((IdpkTicketDetailView) target).mQrAnimation = slide(((IdpkTicketDetailView) target).animatedTimeView);
				return;
			case 29:
				((IdzkTicketDetailView) target).animator = slide(((IdzkTicketDetailView) target).animatedTimeView);
				return;
			default:
				return;
		}
	}

	/** Slides the time line between -22.5 % and +22.5 % of its parent's width, 3.2 s each way, forever. */
	private static ObjectAnimator slide(View time)
	{
		float offset = ((View) time.getParent()).getWidth() * 0.225f;
		ObjectAnimator animator = ObjectAnimator.ofFloat(time, "translationX", -offset, offset);
		animator.setDuration(3200L);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.start();
		return animator;
	}
}
