package app.widget.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import materialres.Attr;
import materialres.Style;
import materialres.Styleable;

import materialresources.ButtonTintHelper;

import themecolor.ThemeColorHelper;

import themeoverlay.ThemeOverlayHelper;

/**
 * A {@link androidx.appcompat.widget.AppCompatRadioButton} that can tint its button with colors
 * taken from the theme.
 *
 * <p>When {@code useMaterialThemeColors} is set, the tint is built from the theme's
 * {@code colorControlActivated}, {@code colorOnSurface} and {@code colorSurface} colors.
 */
public class MaterialRadioButton extends AppCompatRadioButton {

  public static final int defStyleRes = Style.Widget_MaterialComponents_CompoundButton_RadioButton;

  public boolean useMaterialThemeColors;

  /**
   * Order matters: a ColorStateList uses the first row that matches, and row i takes tintColors[i]
   * in getMaterialThemeColorsTintList.
   */
  public static final int[][] TINT_STATES = {
          {android.R.attr.state_enabled, android.R.attr.state_checked},
          {android.R.attr.state_enabled, -android.R.attr.state_checked},
          {-android.R.attr.state_enabled, android.R.attr.state_checked},
          {-android.R.attr.state_enabled, -android.R.attr.state_checked}
  };

  public ColorStateList materialThemeTintList;


  public MaterialRadioButton(Context context) {
    this(context, null);
  }

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.radioButtonStyle);
  }

  public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
    // The theme overlay wraps the context before super runs, so the superclass reads styles
    // through it; getContext() below returns the wrapped context.
    super(ThemeOverlayHelper.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
    Context context2 = getContext();
    TypedArray attributes =
            ThemeEnforcement.obtainStyledAttributes(context2,
                    attrs,
                    Styleable.MaterialRadioButton,
                    defStyleAttr,
                    defStyleRes);

    final int tintName = Styleable.MaterialRadioButton_buttonTint;
    // The tint is set only when buttonTint is given, so without it the inherited tint stays as it
    // is.
    if (attributes.hasValue(tintName)) {
      CompoundButtonCompat.setButtonTintList(
              this,
              ButtonTintHelper.getColorStateList(context2, attributes, tintName));
    }
    useMaterialThemeColors = attributes.getBoolean(Styleable.MaterialRadioButton_useMaterialThemeColors, false);

    attributes.recycle();
  }

  /**
   * The list is built once and cached, so theme colors that change after the first call are not
   * picked up.
   */
  private ColorStateList getMaterialThemeColorsTintList() {
    if (materialThemeTintList == null) {
      int[] tintColors  = new int[TINT_STATES.length];
      int colorControlActivated = ThemeColorHelper.getColor(R.attr.colorControlActivated, this);
      int colorOnSurface = ThemeColorHelper.getColor(Attr.colorOnSurface, this);
      int colorSurface = ThemeColorHelper.getColor(Attr.colorSurface, this);
      // Rows follow TINT_STATES: enabled checked, enabled unchecked, then both disabled rows share
      // the same 0.38 blend.
      tintColors[0] = ThemeColorHelper.blend(1f, colorSurface, colorControlActivated);
      tintColors[1] = ThemeColorHelper.blend(0.54f, colorSurface, colorOnSurface);
      tintColors[2] = ThemeColorHelper.blend(0.38f, colorSurface, colorOnSurface);
      tintColors[3] = ThemeColorHelper.blend(0.38f, colorSurface, colorOnSurface);

      this.materialThemeTintList = new ColorStateList(TINT_STATES, tintColors);
    }
    return materialThemeTintList;
  }

  /**
   * Whether this radio button should be tinted with colors derived from the theme.
   *
   * @param useMaterialThemeColors {@code true} to tint with the theme colors and
   *     {@code false} to clear the button tint.
   */
  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;

    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Passing null removes any button tint, including one set from buttonTint.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

  /**
   * Apply the theme colors as tint if {@code useMaterialThemeColors} is set to {@code true}
   * and no button tint is set.
   */
  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Only when no tint is set, so a buttonTint from XML or code takes precedence over the theme
    // colors.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }
}
