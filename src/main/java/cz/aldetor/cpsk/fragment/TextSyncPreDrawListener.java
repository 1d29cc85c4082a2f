/*
 * Fits a label, and optionally its companion, to the space they have just before drawing. Kind 0
 * works on the right and left header texts of FjDetailFragment. Any other kind works on the
 * direction and delay labels of an FjResultJourney. builder holds the full text of the measured
 * label, and originalText holds that of the companion, which is rewritten only when updateBoth is
 * set. Once the measured label has a layout, the check runs one time and the listener removes
 * itself.
 */
package cz.aldetor.cpsk.fragment;

import android.text.SpannedString;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.ui.TimeFormats;
import cz.aldetor.cpsk.view.FjResultJourney;

public final class TextSyncPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final int kind;
    public final Object owner;
    public final StringBuilder builder;
    public final SpannedString originalText;
    public final boolean updateBoth;

    public TextSyncPreDrawListener(Object owner, StringBuilder builder, SpannedString header, boolean updateBoth, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.builder = builder;
        this.originalText = header;
        this.updateBoth = updateBoth;
    }

    // When the layout could not show the full text, shorten it and shorten it further if it still does not fit
    @Override
    public final boolean onPreDraw() {
        switch (kind) {
            case 0: {
                FjDetailFragment fjDetailFragment = (FjDetailFragment) this.owner;
                TextView textView = fjDetailFragment.headerRightText;
                // Without a layout the text cannot be compared, so the listener stays registered
                // and tries again on the next pre-draw.
                if (textView.getLayout() != null) {
                    String shown = textView.getLayout().getText().toString();
                    StringBuilder builder = this.builder;
                    // If the layout's text equals builder (ignoring case), the full text fits and
                    // nothing is changed.
                    if (!shown.equalsIgnoreCase(builder.toString())) {
                        // Both texts are shortened from the stored full versions, not from what is
                        // on screen, so a repeated pass never shortens them twice.
                        String leftText = TimeFormats.abbreviateUnits(this.originalText.toString());
                        String rightText = TimeFormats.abbreviateUnits(builder.toString());
                        boolean updateBoth = this.updateBoth;
                        if (updateBoth) {
                            fjDetailFragment.headerLeftText.setText(leftText);
                        }
                        textView.setText(rightText);
                        // If setText leaves the label without a layout, true is returned without
                        // removing the listener, and the next pass starts again from the full
                        // texts.
                        if (textView.getLayout() == null) {
                            return true;
                        }
                        // This is the second step: if the abbreviated text still differs in the
                        // layout, shortenSpacedUnits is applied on top of the abbreviated forms.
                        if (!textView.getLayout().getText().toString().equalsIgnoreCase(rightText)) {
                            if (updateBoth) {
                                fjDetailFragment.headerLeftText.setText(TimeFormats.shortenSpacedUnits(leftText));
                            }
                            textView.setText(TimeFormats.shortenSpacedUnits(rightText));
                        }
                    }
                    textView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // Returning true lets the current frame draw.
                return true;
            }
            default: {
                FjResultJourney fjResultJourney = (FjResultJourney) this.owner;
                TextView textView2 = fjResultJourney.delayLabel;
                TextView textView3 = fjResultJourney.directionLabel;
                // These are the same steps as kind 0, with directionLabel as the measured label
                // and delayLabel as its companion.
                if (textView3.getLayout() != null) {
                    String shown = textView3.getLayout().getText().toString();
                    StringBuilder builder = this.builder;
                    if (!shown.equalsIgnoreCase(builder.toString())) {
                        String delayText = TimeFormats.abbreviateUnits(this.originalText.toString());
                        String directionText = TimeFormats.abbreviateUnits(builder.toString());
                        boolean updateBoth = this.updateBoth;
                        if (updateBoth) {
                            textView2.setText(delayText);
                        }
                        textView3.setText(directionText);
                        if (textView3.getLayout() == null) {
                            return true;
                        }
                        if (!textView3.getLayout().getText().toString().equalsIgnoreCase(directionText)) {
                            if (updateBoth) {
                                textView2.setText(TimeFormats.shortenSpacedUnits(delayText));
                            }
                            textView3.setText(TimeFormats.shortenSpacedUnits(directionText));
                        }
                    }
                    textView3.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        }
    }
}
