/*
 * On every global layout pass, reads the TextView's line count and compares it with a
 * caller-supplied mutable holder. The listener is called only when the count differs, so the
 * holder's starting value decides whether the first pass notifies.
 */
package app.log;

import android.view.ViewTreeObserver;
import android.widget.TextView;

import cz.aldetor.cpsk.lib.base.CommonClasses;

public final class LineCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final TextView textView;
    public final CommonClasses.IntMutableWrp lineCountHolder;

    public final LineCountListener lineCountListener;

    public LineCountLayoutListener(TextView textView, CommonClasses.IntMutableWrp lineCountHolder, LineCountListener lineCountListener) {
        this.textView = textView;
        this.lineCountHolder = lineCountHolder;
        this.lineCountListener = lineCountListener;
    }

    @Override
    public final void onGlobalLayout() {
        int lineCount = textView.getLineCount();
        if (lineCountHolder.value != lineCount) {
            // The holder is updated before the callback, so a new layout pass with the same count
            // does not notify again.
            lineCountHolder.value = lineCount;
            lineCountListener.onLineCountChanged(lineCount);
        }
    }
}
