/*
 * Span that draws and measures text in a given Typeface, faking bold or italic that the paint's
 * previous typeface had but the new one lacks.
 */
package cz.aldetor.cpsk.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan implements SpanMarker {
  public final Typeface typeface;

  public CustomTypefaceSpan(final Typeface typeface) {
    // The family name has no effect, because both update methods are overridden without calling
    // the superclass.
    super("sans-serif");
    this.typeface = typeface;
  }

  @Override
  public final void updateDrawState(final TextPaint textPaint) {
    applyTypeface(textPaint, typeface);
  }

  @Override
  public final void updateMeasureState(final TextPaint paint) {
    applyTypeface(paint, typeface);
  }

  /**
   * Sets the typeface and fakes the bold and italic styles of the current typeface
   * that the new one lacks.
   */
  public static void applyTypeface(final TextPaint paint, final Typeface tf) {
    final Typeface oldTypeface = paint.getTypeface();
    // These are the style bits the old face had that the new one lacks. For example, old
    // BOLD_ITALIC (3) and new ITALIC (2) give 3 & ~2 = 1, so only bold is faked. A null old face
    // fakes nothing.
    final int fake = (oldTypeface == null ? 0 : oldTypeface.getStyle()) & ~tf.getStyle();
    if ((fake & Typeface.BOLD) != 0) {
      paint.setFakeBoldText(true);
    }
    if ((fake & Typeface.ITALIC) != 0) {
      paint.setTextSkewX(-0.25f);
    }
    paint.setTypeface(tf);
  }
}
