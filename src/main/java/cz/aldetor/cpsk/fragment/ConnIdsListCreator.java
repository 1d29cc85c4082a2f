/*
 * Runs as a Runnable that restores the FjResultFragment journey list scroll in two passes. Kind 0
 * restores with the final argument false, then posts a kind 1 copy to the list 300 ms later, which
 * restores again with it true.
 */
package cz.aldetor.cpsk.fragment;

public final class ConnIdsListCreator implements Runnable {
    public final int kind;
    public final int position;
    public final int index;
    public final FjResultFragment fragment;

    public ConnIdsListCreator(FjResultFragment fjResultFragment, int i, int i2, int i3) {
        this.kind = i3;
        this.fragment = fjResultFragment;
        // Constructor arguments arrive as index then position, the same order restoreScroll takes
        // them.
        this.index = i;
        this.position = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.position;
        int i2 = this.index;
        FjResultFragment fjResultFragment = this.fragment;
        switch (this.kind) {
            case 0:
                int i3 = FjResultFragment.ZERO_VALUE;
                fjResultFragment.restoreScroll(i2, i, false);
                // The follow-up carries the same index and position, so both passes target the
                // same spot.
                fjResultFragment.journeyList.postDelayed(new ConnIdsListCreator(fjResultFragment, i2, i, 1), 300L);
                return;
            default:
                int i4 = FjResultFragment.ZERO_VALUE;
                fjResultFragment.restoreScroll(i2, i, true);
                return;
        }
    }
}
