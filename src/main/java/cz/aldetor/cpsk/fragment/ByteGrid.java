/*
 * Holds one of several layouts, chosen by kind. With kind 3 it owns a height-by-width byte matrix
 * that get, set, setBit and toString read and write. Other kinds keep whatever object was passed
 * in cells, and the no-argument constructor keeps a 256-slot ByteGrid array. As a PositionListener
 * it treats cells as a TtsSelectorFragment, width as a scroll threshold and height as a slide
 * distance. It hides or shows the fragment's root and shadow views with 120 ms animations, and
 * TtsSelectorAnimationListener clears the fragment's animatorSet when each animation ends.
 */
package cz.aldetor.cpsk.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import cz.aldetor.cpsk.lib.view.PositionListener;

public final class ByteGrid implements PositionListener {
    public final int kind;
    public final Object cells;
    public final int width;
    public final int height;

    public ByteGrid(int width, int height, int kind, Object cells) {
        this.kind = kind;
        this.cells = cells;
        this.width = width;
        this.height = height;
    }

    /**
     * For kinds other than 3, cells stays null and height keeps only its low three bits, with 0
     * turned into 8, so it always lands in 1..8: height 10 gives 2, and height 16 gives 0, then 8.
     */
    public ByteGrid(int width, int height, int kind) {
        this.kind = kind;
        switch (kind) {
            default:
                cells = null;
                this.width = width;
                int low = height & 0x7;
                this.height = low == 0 ? 8 : low;
                break;
            case 3:
                // Rows are indexed by y and columns by x, and every cell starts at zero.
                cells = new byte[height][width];
                this.width = width;
                this.height = height;
                break;
        }
    }

    /**
     * Works only when cells is a byte[][], as with kind 3; an index outside the matrix throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte get(int x, int y) {
        return ((byte[][]) cells)[y][x];
    }

    /**
     * The value is cut to its low 8 bits, so 300 is stored as 44.
     */
    public void set(int x, int y, int value) {
        ((byte[][]) cells)[y][x] = (byte) (value);
    }

    @Override
    public void onPositionChanged(int scrollY, int oldScrollY) {
        final TtsSelectorFragment fragment = (TtsSelectorFragment) (cells);
        // Hides only while scrolling down past the threshold, while the panel is visible and while
        // no animation is running, so a burst of scroll events starts one slide and not several
        // overlapping ones.
        if (oldScrollY < scrollY && scrollY > width && fragment.rootView.getVisibility() == View.VISIBLE && fragment.animatorSet == null) {
            final AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(fragment.rootView, View.TRANSLATION_Y, -height),
                    ObjectAnimator.ofFloat(fragment.shadowView, View.TRANSLATION_Y, -height)
            );
            set.setDuration(120);
            // Mode 0 sets the root view to GONE once the slide finishes, and it also clears
            // animatorSet.
            set.addListener(new TtsSelectorAnimationListener(this, 0));
            fragment.animatorSet = set;
            set.start();
        } else if (oldScrollY > scrollY && scrollY < width && fragment.rootView.getVisibility() != View.VISIBLE) {
            if (fragment.animatorSet != null) {
                // Ending a running slide fires its end listener, which may set the root to GONE;
                // the view is made visible only afterwards, so that GONE is overridden.
                fragment.animatorSet.end();
                fragment.animatorSet = null;
            }
            fragment.rootView.setVisibility(View.VISIBLE);
            final AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(fragment.rootView, View.TRANSLATION_Y, 0),
                    ObjectAnimator.ofFloat(fragment.shadowView, View.TRANSLATION_Y, 0)
            );
            set.setDuration(120);
            set.addListener(new TtsSelectorAnimationListener(this, 1));
            fragment.animatorSet = set;
            set.start();
        }
    }

    /**
     * Kind 2 holds 256 empty ByteGrid slots, and width and height are zero.
     */
    public ByteGrid() {
        kind = 2;
        cells = new ByteGrid[256];
        width = 0;
        height = 0;
    }

    /**
     * Stores 1 for true and 0 for false.
     */
    public void setBit(int x, int y, boolean b) {
        ((byte[][]) cells)[y][x] = (byte) (b ? 1 : 0);
    }

    @Override
    public String toString() {
        switch (kind) {
            default:
                return super.toString();
            case 3:
                // The capacity is a size hint: a 3-by-2 grid reserves 14 characters, and its
                // output is 2 rows of 3 two-character cells plus a newline, also 14.
                final StringBuilder sb = new StringBuilder(width * 2 * height + 2);
                for (int y = 0; y < height; y++) {
                    final byte[] row = ((byte[][]) cells)[y];
                    for (int x = 0; x < width; x++) {
                        // Each cell prints as two characters: " 0" or " 1", and two spaces for any
                        // other value.
                        switch (row[x]) {
                            case 0:
                                sb.append(" 0");
                                break;
                            case 1:
                                sb.append(" 1");
                                break;
                            default:
                                sb.append("  ");
                                break;
                        }
                    }
                    sb.append('\n');
                }
                return sb.toString();
        }
    }
}
