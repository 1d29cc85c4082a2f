/*
 * When run, restores the journey list's scroll: it selects the saved item position and places it
 * the saved pixel offset below the top, both read from fjParam.
 */
package cz.aldetor.cpsk.fragment;

public final class FjResultScrollRestorer implements Runnable {
    public final FjResultFragment fragment;

    public FjResultScrollRestorer(FjResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.journeyList.setSelectionFromTop(fragment.activityParam.fjParam.getScrollPosition()[0],
                fragment.activityParam.fjParam.getScrollPosition()[1]);
    }
}
