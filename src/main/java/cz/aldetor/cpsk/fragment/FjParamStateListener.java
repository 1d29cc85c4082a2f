package cz.aldetor.cpsk.fragment;

import app.log.LineCountListener;

/**
 * Action 0 redraws the date and time, and any other action updates the extended parameters state.
 */
public final class FjParamStateListener
implements LineCountListener {

   public final int action;
   public final FjParamFragment fragment;

   public FjParamStateListener(final FjParamFragment fragment, final int action) {
      this.action = action;
      this.fragment = fragment;
   }

   @Override
   public final void onLineCountChanged(final int lineCount) {
      switch (action) {
      case 0:
         // More than one line of text means the label is ellipsized
         if (lineCount > 1) {
            // Skipped once timeOnly is set, so the redraw is requested only while the flag is
            // false.
            if (!fragment.timeOnly)
               fragment.setDateTime(fragment.departure, fragment.dateTime, true);
         }
         break;
      default:
         // More than one line of text means the label is ellipsized
         if (lineCount > 1) {
            // Skipped once extParamsExpanded is set, so the update is requested only while the
            // flag is false.
            if (!fragment.extParamsExpanded)
               fragment.updateExtParamsState(true);
         }
         break;
      }
   }

}
