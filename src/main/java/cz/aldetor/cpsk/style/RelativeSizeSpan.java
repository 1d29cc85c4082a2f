/*
 * Marks the framework relative-size span with SpanMarker; its behavior is otherwise unchanged.
 */
package cz.aldetor.cpsk.style;

public class RelativeSizeSpan extends android.text.style.RelativeSizeSpan implements SpanMarker {
    public RelativeSizeSpan(float proportion) {
        super(proportion);
    }
}
