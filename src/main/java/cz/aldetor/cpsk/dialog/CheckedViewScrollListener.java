/*
 * On each device orientation change, registers a one-shot layout listener that scrolls a
 * PassengerTypeDialog so its checked radio button sits in the middle of the scroll view.
 */
package cz.aldetor.cpsk.dialog;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.View;

public final class CheckedViewScrollListener extends OrientationEventListener {

  public final PassengerTypeDialog dialog;

  public CheckedViewScrollListener(PassengerTypeDialog dialog, Context context) {
    super(context, SensorManager.SENSOR_DELAY_NORMAL);
    this.dialog = dialog;
  }

  @Override
  public final void onOrientationChanged(int i) {
    PassengerTypeDialog dialog = this.dialog;
    // Radio ids equal child positions, so the checked id finds its button; with nothing checked
    // the id is -1 and getChildAt returns null.
    View checkedView = dialog.typeRadioGroup.getChildAt(dialog.typeRadioGroup.getCheckedRadioButtonId());
    if (checkedView != null) {
      checkedView.getViewTreeObserver()
              .addOnGlobalLayoutListener(new ScrollToViewLayoutListener(dialog, checkedView, 0));
    }
  }
}
