/*
 * Marks the framework absolute-size span with SpanMarker; its behavior is unchanged.
 */
package cz.aldetor.cpsk.style;

public class AbsoluteSizeSpan extends android.text.style.AbsoluteSizeSpan implements SpanMarker {
    public AbsoluteSizeSpan(int size) {
        super(size);
    }
}
